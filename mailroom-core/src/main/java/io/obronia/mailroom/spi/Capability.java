/*
 * Defines validated string tokens that name optional transport behaviours, with predefined
 * constants and of() for custom ones; TransportCapabilities stores them in sets and tests
 * membership. Because this is a record, two capabilities are equal exactly when their keys are
 * equal, so Capability.of("html") matches HTML.
 */
package io.obronia.mailroom.spi;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * A named transport capability — a stable token describing an optional behavior a transport can
 * honour. Transports declare their {@link TransportCapabilities capabilities}.
 *
 * <p>The keys below are conventions, not a closed registry. Keys are lower-case tokens of letters
 * and digits separated by {@code '.'}, {@code '_'} or {@code '-'}.
 */
public record Capability(String key) {

    /**
     * Upper bound on key length, checked before the pattern, so a 65-character key is rejected
     * even when every character fits.
     */
    private static final int MAX_KEY = 64;

    /**
     * One or more runs of lower-case letters or digits joined by single separators:
     * "inline-images" and "a.b_c" pass, while "Html", "-x", "a--b" and "a." fail, and so does an
     * empty key because the first run needs at least one character.
     */
    private static final Pattern KEY = Pattern.compile("[a-z0-9]+([._-][a-z0-9]+)*");

    /** The message carries an HTML body. */
    public static final Capability HTML = new Capability("html");

    /** The message carries a plain-text body. */
    public static final Capability TEXT = new Capability("text");

    /** The message carries attachments. */
    public static final Capability ATTACHMENTS = new Capability("attachments");

    /** The message carries inline images. */
    public static final Capability INLINE_IMAGES = new Capability("inline-images");

    /** Custom headers survive the transport. */
    public static final Capability CUSTOM_HEADERS = new Capability("custom-headers");

    /** Tags survive the transport. */
    public static final Capability TAGS = new Capability("tags");

    /** Metadata survives the transport. */
    public static final Capability METADATA = new Capability("metadata");

    /** Scheduled sending is honoured. */
    public static final Capability SCHEDULING = new Capability("scheduling");

    /** Idempotency keys deduplicate sends. */
    public static final Capability IDEMPOTENCY = new Capability("idempotency");

    /** {@link MailTransport#sendBatch} offers something better than the one-by-one default. */
    public static final Capability BATCH = new Capability("batch");

    /** The transport reports a message id. */
    public static final Capability MESSAGE_ID = new Capability("message-id");

    /**
     * Creates a capability.
     *
     * @param key the capability's key; must be 1–64 lower-case letters and digits separated by
     *            {@code '.'}, {@code '_'} or {@code '-'}
     * @return the capability
     * @throws NullPointerException     if {@code key} is {@code null}
     * @throws IllegalArgumentException if {@code key} is not a key in that shape
     */
    public static Capability of(String key) {
        // Delegates to the canonical constructor, so validation is the same whichever way a
        // capability is made.
        return new Capability(key);
    }

    /** Validates the key. */
    public Capability {
        Objects.requireNonNull(key, "key");
        // The constants above pass through this check as well, because static initialisation runs
        // the constructor; an invalid constant would fail class initialisation.
        if (key.length() > MAX_KEY || !KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("A capability key must be 1 to " + MAX_KEY
                    + " lower-case letters and digits separated by '.', '_' or '-'");
        }
    }

    @Override
    public String toString() {
        // Returns only the bare key, so a set of capabilities prints as, for example, [html,
        // text].
        return key;
    }
}
