/*
 * Lists SMTP2GO's four API regions, each with a lowercase key and the base URI its requests go to.
 * The transport builder hands the key and URI to the transport, which appends v3/email/send. of
 * maps a written key back to its region.
 */
package io.obronia.mailroom.smtp2go;

import java.net.URI;
import java.util.Locale;
import java.util.Objects;

/** SMTP2GO's API regions. */
public enum Smtp2GoRegion {

    GLOBAL("global", "https://api.smtp2go.com/"),
    US("us", "https://us-api.smtp2go.com/"),
    EU("eu", "https://eu-api.smtp2go.com/"),
    AU("au", "https://au-api.smtp2go.com/");

    private final String key;
    private final URI baseUri;

    Smtp2GoRegion(String key, String baseUri) {
        this.key = key;
        // Parsed once, when the enum is initialised.
        this.baseUri = URI.create(baseUri);
    }

    /** The key that names this region, such as {@code "eu"}. */
    public String key() {
        return key;
    }

    /** Where this region's API answers. */
    public URI baseUri() {
        return baseUri;
    }

    /** Parses a region key, ignoring case and padding. */
    public static Smtp2GoRegion of(String key) {
        Objects.requireNonNull(key, "key");
        // For example, " EU " becomes "eu" and so EU. Locale.ROOT keeps the lowercasing the same
        // whatever the default locale is.
        return switch (key.strip().toLowerCase(Locale.ROOT)) {
            case "global" -> GLOBAL;
            case "us" -> US;
            case "eu" -> EU;
            case "au" -> AU;
            default -> throw new IllegalArgumentException("not an SMTP2GO region: use global, us, eu or au");
        };
    }

}
