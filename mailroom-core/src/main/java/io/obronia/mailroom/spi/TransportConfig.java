/*
 * Turns a transport's raw string properties into a checked configuration. of() matches each
 * property against the provider's ConfigKey declarations, gathers every unknown key and every
 * missing required key into one InvalidConfigException, and keeps the trimmed non-blank values.
 * Every typed accessor goes through get, which resolves the key against the declarations and
 * returns the stored value or else the declared default. The accessors parse on demand and throw
 * InvalidConfigException when a value has the wrong shape.
 */
package io.obronia.mailroom.spi;

import io.obronia.mailroom.InvalidConfigException;
import io.obronia.mailroom.Secret;
import io.obronia.mailroom.internal.Durations;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeSet;

/**
 * One transport's validated configuration, handed to its {@link TransportProvider} factory. Values
 * are read through typed accessors; secrets are returned as a {@link Secret}.
 */
public final class TransportConfig {

    private final String name;
    /**
     * Holds only declared keys with non-blank trimmed values; defaults are never stored here but
     * are supplied by get.
     */
    private final Map<String, String> values;
    /**
     * Declarations by name, used by get to reject undeclared keys and to find defaults.
     */
    private final Map<String, ConfigKey> keys;

    private TransportConfig(String name, Map<String, String> values, Map<String, ConfigKey> keys) {
        this.name = name;
        this.values = values;
        this.keys = keys;
    }

    /**
     * Validates and freezes a transport's configuration.
     *
     * <p>Every property is checked against {@code keys}: unknown keys and missing required keys
     * each produce one message naming the exact key, and all of them are reported together in one
     * {@link InvalidConfigException}. Values are trimmed; blanks count as absent.
     *
     * @param transportName the transport name, for diagnostics
     * @param properties    the raw property values
     * @param keys          the provider's declared keys
     * @throws InvalidConfigException listing every unknown or missing key
     */
    public static TransportConfig of(String transportName, Map<String, String> properties, Set<ConfigKey> keys) {
        Objects.requireNonNull(transportName, "transportName");
        Objects.requireNonNull(properties, "properties");
        Objects.requireNonNull(keys, "keys");
        // Indexed by name; because ConfigKey equality is by name, the input set cannot hold two
        // declarations with the same name.
        Map<String, ConfigKey> declared = new LinkedHashMap<>();
        for (ConfigKey key : keys) {
            declared.put(key.name(), key);
        }
        Map<String, String> values = new LinkedHashMap<>();
        List<String> problems = new ArrayList<>();
        // Example: with "timeout" declared and "host" declared required, the properties {timeout:
        // " 30s ", extra: "x"} store timeout as "30s", report "extra" as unknown, and then report
        // "host" as required, both in one exception.
        for (Map.Entry<String, String> property : properties.entrySet()) {
            String key = Objects.requireNonNull(property.getKey(), "property name");
            if (!declared.containsKey(key)) {
                problems.add("transport '" + transportName + "': unknown key '" + key
                        + "' (known keys: " + known(declared) + ")");
                continue;
            }
            // A null value is treated like an empty one, so it is skipped rather than stored.
            String value = property.getValue() == null ? "" : property.getValue().trim();
            if (!value.isEmpty()) {
                values.put(key, value);
            }
        }
        for (ConfigKey key : declared.values()) {
            // A blank value for a required key was not stored, so it counts as missing unless a
            // default exists.
            if (key.isRequired() && key.defaultValue().isEmpty() && !values.containsKey(key.name())) {
                problems.add("transport '" + transportName + "': '" + key.name() + "' is required");
            }
        }
        if (!problems.isEmpty()) {
            throw new InvalidConfigException(problems);
        }
        return new TransportConfig(transportName, Collections.unmodifiableMap(values),
                Collections.unmodifiableMap(declared));
    }

    /** @return the transport name, for diagnostics */
    public String name() {
        return name;
    }

    /** @return the provider's declared keys */
    public Set<ConfigKey> keys() {
        // Returns a fresh copy on each call.
        return Collections.unmodifiableSet(new LinkedHashSet<>(keys.values()));
    }

    /**
     * The value of a key, falling back to its declared default.
     *
     * @param key the declared key name
     * @return the value, possibly {@linkplain ConfigKey#secret() secret} — mask it before display
     * @throws IllegalArgumentException if {@code key} was not declared
     */
    public Optional<String> get(String key) {
        ConfigKey declared = declared(key);
        String value = values.get(key);
        // A stored value wins over the default, and a default is returned as declared, without
        // trimming.
        return value != null ? Optional.of(value) : declared.defaultValue();
    }

    /**
     * The value of a key that must be present.
     *
     * @param key the declared key name
     * @return the (possibly defaulted) value
     * @throws InvalidConfigException if the key has no value and no default
     * @throws IllegalArgumentException if {@code key} was not declared
     */
    public String require(String key) {
        Optional<String> value = get(key);
        // Reached for optional keys that have no default; a required key cannot get here, because
        // of() lets one through only when it has a value or a default.
        if (value.isEmpty()) {
            throw new InvalidConfigException("transport '" + name + "': '" + key + "' is required");
        }
        return value.get();
    }

    /** A value wrapped as a {@link Secret}. */
    public Optional<Secret> secret(String key) {
        Optional<String> value = get(key);
        return value.isPresent() ? Optional.of(Secret.of(value.get())) : Optional.empty();
    }

    /**
     * A value read as a duration with unit suffixes ({@code 250ms}, {@code 30s}, {@code 5m},
     * {@code 1h}) or ISO-8601.
     */
    public Optional<Duration> duration(String key) {
        Optional<String> value = get(key);
        if (value.isEmpty()) {
            return Optional.empty();
        }
        Duration duration = Durations.parse(value.get());
        // A null from Durations.parse is taken to mean the value could not be parsed, and the
        // error lists the accepted forms.
        if (duration == null) {
            throw new InvalidConfigException("transport '" + name + "': '" + key
                    + "' must be a duration such as 250ms, 30s, 5m, 1h or PT30S");
        }
        return Optional.of(duration);
    }

    /** A value read as an {@code int}. */
    public OptionalInt integer(String key) {
        Optional<String> value = get(key);
        if (value.isEmpty()) {
            return OptionalInt.empty();
        }
        try {
            // Values such as "3.5", "1e3" or "3000000000", which is past the int range, make
            // parseInt throw and are reported as not a whole number.
            return OptionalInt.of(Integer.parseInt(value.get()));
        } catch (NumberFormatException e) {
            throw new InvalidConfigException("transport '" + name + "': '" + key + "' must be a whole number");
        }
    }

    /** A value read as a boolean: {@code true} or {@code false}, ignoring case. */
    public Optional<Boolean> bool(String key) {
        Optional<String> value = get(key);
        if (value.isEmpty()) {
            return Optional.empty();
        }
        // Only the words true and false, in any case, are accepted; "yes" or "1" throws.
        if ("true".equalsIgnoreCase(value.get())) {
            return Optional.of(Boolean.TRUE);
        }
        if ("false".equalsIgnoreCase(value.get())) {
            return Optional.of(Boolean.FALSE);
        }
        throw new InvalidConfigException("transport '" + name + "': '" + key + "' must be true or false");
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("TransportConfig[").append(name).append(':');
        String separator = " ";
        // Only key names are printed, never values, so secret values do not appear in the text.
        for (String key : values.keySet()) {
            s.append(separator).append(key);
            separator = ", ";
        }
        return s.append(']').toString();
    }

    private ConfigKey declared(String key) {
        // A null name throws NullPointerException before the lookup.
        Objects.requireNonNull(key, "key");
        ConfigKey declared = keys.get(key);
        if (declared == null) {
            throw new IllegalArgumentException(
                    "'" + key + "' is not one of this provider's config keys");
        }
        return declared;
    }

    private static String known(Map<String, ConfigKey> declared) {
        if (declared.isEmpty()) {
            return "none";
        }
        StringBuilder s = new StringBuilder();
        // A TreeSet sorts the names alphabetically, so the message lists the known keys in a
        // stable order whatever the declaration order.
        for (String key : new TreeSet<>(declared.keySet())) {
            s.append(s.length() == 0 ? "" : ", ").append(key);
        }
        return s.toString();
    }
}
