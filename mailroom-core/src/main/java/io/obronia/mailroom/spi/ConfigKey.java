/*
 * Describes one configuration key as an immutable value: of() validates the name and starts from
 * an optional, non-secret key with no description or default, and each modifier returns a new copy
 * with one field changed, so calls such as of("api-key").required().secret() chain in any order.
 * TransportConfig.of checks properties against these declarations and applies their defaults.
 * Identity rests on the name alone.
 */
package io.obronia.mailroom.spi;

import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Declares one configuration key a transport reads: its name, whether it is required, whether its
 * value is a {@linkplain io.obronia.mailroom.Secret secret}, and optionally a default.
 *
 * <p>Names are lower-case kebab-case.
 */
public final class ConfigKey {

    /**
     * Same token shape as capability keys, but only '.' and '-' separate the runs: "api-key" and
     * "smtp.host" pass, while "api_key" and "ApiKey" fail. Unlike Capability, there is no length
     * cap.
     */
    private static final Pattern NAME = Pattern.compile("[a-z0-9]+([.-][a-z0-9]+)*");

    private final String name;
    private final String description;
    private final boolean required;
    private final boolean secret;
    /**
     * Null when no default was set; defaultValue() wraps it in an Optional.
     */
    private final String defaultValue;

    /**
     * Private, so every instance starts from of(), the only place where the name is validated.
     */
    private ConfigKey(String name, String description, boolean required, boolean secret, String defaultValue) {
        this.name = name;
        this.description = description;
        this.required = required;
        this.secret = secret;
        this.defaultValue = defaultValue;
    }

    /**
     * An optional, non-secret key with no default.
     *
     * @param name the key's name, lower-case kebab-case
     * @return the key declaration
     * @throws NullPointerException     if {@code name} is {@code null}
     * @throws IllegalArgumentException if {@code name} is not a key in that shape
     */
    public static ConfigKey of(String name) {
        Objects.requireNonNull(name, "name");
        if (!NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("A config key must be lower-case kebab-case, such as api-key");
        }
        return new ConfigKey(name, null, false, false, null);
    }

    /** Marks the key as required — missing or blank values fail validation. */
    public ConfigKey required() {
        return new ConfigKey(name, description, true, secret, defaultValue);
    }

    /** Marks the key as secret. */
    public ConfigKey secret() {
        return new ConfigKey(name, description, required, true, defaultValue);
    }

    /** Sets the human-readable description. */
    public ConfigKey description(String description) {
        // Null descriptions are refused, so description() is empty only when this method was never
        // called.
        return new ConfigKey(name, Objects.requireNonNull(description, "description"), required, secret, defaultValue);
    }

    /**
     * Sets a default used when the key is absent. A required key with a default never fails as missing.
     *
     * @param defaultValue the default value
     */
    public ConfigKey withDefault(String defaultValue) {
        return new ConfigKey(name, description, required, secret,
                Objects.requireNonNull(defaultValue, "defaultValue"));
    }

    /** @return the lower-case kebab-case name */
    public String name() {
        return name;
    }

    /** @return the description, if one was set */
    public Optional<String> description() {
        return Optional.ofNullable(description);
    }

    /** @return whether a value is required */
    public boolean isRequired() {
        return required;
    }

    /** @return whether the value is a secret */
    public boolean isSecret() {
        return secret;
    }

    /** @return the default used when the key is absent */
    public Optional<String> defaultValue() {
        return Optional.ofNullable(defaultValue);
    }

    @Override
    public boolean equals(Object other) {
        // Only the name is compared: of("port") and of("port").required() are equal, so a hash set
        // of keys keeps whichever was added first and treats the other as a duplicate.
        return this == other || other instanceof ConfigKey && name.equals(((ConfigKey) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
