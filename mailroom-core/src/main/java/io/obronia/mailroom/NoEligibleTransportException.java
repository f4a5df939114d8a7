/*
 * Reports that every transport declined an email, keeping a reason for each transport. Every
 * reason is passed through Masking.addressesIn before it is stored or put into the message. The
 * public constructor validates and masks the map, then delegates to the private one, which builds
 * the message from the masked map and wraps it as unmodifiable.
 */
package io.obronia.mailroom;

import io.obronia.mailroom.internal.Masking;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * No transport can carry this email. {@link #skipReasons()} tells which transport declined
 * it and why, with the addresses in each reason masked.
 */
public non-sealed class NoEligibleTransportException extends MailroomException {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> skipReasons;

    /** Creates an exception with one non-empty reason per transport; addresses in the reasons are masked. */
    public NoEligibleTransportException(Map<String, String> skipReasons) {
        // masked() runs before the delegated constructor, so the message is built only from masked
        // text, never from the raw reasons.
        this(masked(skipReasons), true);
    }

    /** Takes a map that has already been masked. */
    private NoEligibleTransportException(Map<String, String> masked, boolean alreadyMasked) {
        super(message(masked));
        this.skipReasons = Collections.unmodifiableMap(masked);
    }

    /**
     * Why each transport was not used, by name. Unmodifiable.
     */
    public Map<String, String> skipReasons() {
        return skipReasons;
    }

    /**
     * Copies the reasons with every address in them masked.
     */
    private static Map<String, String> masked(Map<String, String> skipReasons) {
        // Rejects a null or empty map and any null name or reason. The LinkedHashMap keeps the
        // caller's iteration order for both the message and skipReasons().
        Objects.requireNonNull(skipReasons, "skipReasons");
        if (skipReasons.isEmpty()) {
            throw new IllegalArgumentException("skipReasons must not be empty");
        }
        Map<String, String> masked = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : skipReasons.entrySet()) {
            masked.put(
                    Objects.requireNonNull(entry.getKey(), "transport name"),
                    Masking.addressesIn(Objects.requireNonNull(entry.getValue(), "reason")));
        }
        return masked;
    }

    private static String message(Map<String, String> skipReasons) {
        // For example, {smtp=r1, api=r2} gives "No transport can carry this email: smtp: r1; api:
        // r2", with r1 and r2 already masked.
        StringBuilder message = new StringBuilder("No transport can carry this email: ");
        String separator = "";
        for (Map.Entry<String, String> entry : skipReasons.entrySet()) {
            message.append(separator).append(entry.getKey()).append(": ").append(entry.getValue());
            separator = "; ";
        }
        return message.toString();
    }
}
