/*
 * Names the three ways to secure an SMTP connection, each with its configuration key, default port
 * and Jakarta Mail protocol. STARTTLS and NONE share the protocol smtp, so code that must tell
 * them apart, such as SmtpProperties, compares the constants themselves.
 */
package io.obronia.mailroom.smtp;

import java.util.Locale;
import java.util.Objects;

/**
 * Transport security for an SMTP connection; the {@code protocol} is the Jakarta Mail transport
 * name.
 */
public enum SmtpSecurity {

    /** Upgrades a plain connection with {@code STARTTLS} and refuses to continue if it isn't offered. */
    STARTTLS("starttls", 587, "smtp"),

    /** Connects over TLS from the first byte, as on an SMTPS (implicit TLS) port such as 465. */
    SMTPS("smtps", 465, "smtps"),

    /**
     * Plain text, for development and internal relays only.
     *
     * <p><strong>This exchanges messages and credentials in clear</strong> and is unsafe on any
     * network with an untrusted attacker.
     */
    NONE("none", 25, "smtp");

    private final String key;
    private final int defaultPort;
    private final String protocol;

    SmtpSecurity(String key, int defaultPort, String protocol) {
        this.key = key;
        this.defaultPort = defaultPort;
        this.protocol = protocol;
    }

    /** Lowercase name usable in configuration: {@code starttls}, {@code smtps} or {@code none}. */
    public String key() {
        return key;
    }

    /** Port used when none is given. */
    public int defaultPort() {
        return defaultPort;
    }

    /** Jakarta Mail transport protocol name. */
    String protocol() {
        return protocol;
    }

    /** Parses a configuration name, case-insensitively: {@code starttls}, {@code smtps} or {@code none}. */
    public static SmtpSecurity of(String key) {
        Objects.requireNonNull(key, "key");
        // Trimming and lowercasing accept input such as " STARTTLS "; null throws
        // NullPointerException naming key.
        String wanted = key.trim().toLowerCase(Locale.ROOT);
        for (SmtpSecurity security : values()) {
            // Compares against each constant's key rather than its enum name; text that matches no
            // key falls through to IllegalArgumentException.
            if (security.key.equals(wanted)) {
                return security;
            }
        }
        throw new IllegalArgumentException("security must be starttls, smtps or none");
    }
}
