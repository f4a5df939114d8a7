/*
 * Wraps a Supplier that produces the secret when reveal() is called; reveal() calls the Supplier
 * every time. of(String) captures a fixed value, of(Supplier) uses the caller's supplier, and env
 * reads an environment variable through a lookup function on each reveal. The variable name is
 * kept only to word the error thrown when the source yields null, and toString() always prints the
 * same mask.
 */
package io.obronia.mailroom;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A secret such as an API key or SMTP password, kept so that it is not written to logs
 * or stack traces by accident.
 *
 * <p>The value can come from a fixed string, from an environment variable read at the
 * point of use, or from any {@code Supplier<String>}, such as one that reads a secret
 * store.</p>
 */
public final class Secret {

    private final Supplier<String> source;
    /**
     * Set only by env and null for the other factories; reveal() uses it to choose its error
     * message.
     */
    private final String variable;

    private Secret(Supplier<String> source, String variable) {
        this.source = source;
        this.variable = variable;
    }

    /** Wraps a value already obtained by the caller. */
    public static Secret of(String value) {
        Objects.requireNonNull(value, "value");
        return new Secret(new Supplier<String>() {

            @Override
            public String get() {
                return value;
            }
        }, null);
    }

    /** Wraps a {@code Supplier<String>} that obtains the value, for example from a secret store. */
    public static Secret of(Supplier<String> supplier) {
        return new Secret(Objects.requireNonNull(supplier, "supplier"), null);
    }

    /** Reads the secret from the named environment variable, only at the point of use. */
    public static Secret env(String variable) {
        return env(variable, new Function<String, String>() {

            @Override
            public String apply(String name) {
                // Called on each reveal() rather than when the Secret is created, so an unset
                // variable fails only at the point of use.
                return System.getenv(name);
            }
        });
    }

    /** As {@link #env(String)}, with the lookup injectable so that tests do not touch the environment. */
    static Secret env(String variable, Function<String, String> lookup) {
        Objects.requireNonNull(variable, "variable");
        Objects.requireNonNull(lookup, "lookup");
        return new Secret(new Supplier<String>() {

            @Override
            public String get() {
                return lookup.apply(variable);
            }
        }, variable);
    }

    /**
     * Returns the secret value. {@code null} is never returned; an exception is thrown if
     * there is no value.
     */
    public String reveal() {
        // Nothing is cached, so each call may return a different value if the supplier does.
        String value = source.get();
        if (value == null) {
            // The message names the variable for env secrets and never includes a value.
            throw new IllegalStateException(variable != null
                    ? "The environment variable " + variable + " is not set"
                    : "The secret's supplier returned no value");
        }
        return value;
    }

    /**
     * Never reveals the value, so a mistaken log line or exception cannot leak a secret.
     * Use {@link #reveal()} when you actually need the value.
     */
    @Override
    public String toString() {
        return "Secret[******]";
    }
}
