/*
 * Carries a transport's verdict on an email before sending: ok() returns one shared accepting
 * instance, reject stores a trimmed, non-blank reason after masking the addresses in it, and
 * passed() reports acceptance.
 */
package io.obronia.mailroom.spi;

import io.obronia.mailroom.internal.Masking;

import java.util.Objects;
import java.util.Optional;

/**
 * The outcome of {@linkplain MailTransport#precheck prechecking} an email against a transport.
 * A present reason means the email was rejected.
 *
 * @param reason why the email cannot be delivered as-is; empty when it can
 */
public record Precheck(Optional<String> reason) {

    private static final Precheck OK = new Precheck(Optional.empty());

    /**
     * Validates the reason.
     *
     * @param reason why the email cannot be delivered as-is, or empty when it can
     */
    public Precheck {
        Objects.requireNonNull(reason, "reason");
        if (reason.isPresent()) {
            // Trimming first means a reason made only of spaces is refused, and a stored reason
            // never has surrounding whitespace.
            String text = reason.get().trim();
            if (text.isEmpty()) {
                throw new IllegalArgumentException("a precheck rejection needs a reason");
            }
            // Addresses in the reason are masked before it is stored.
            reason = Optional.of(Masking.addressesIn(text));
        }
    }

    /** @return the shared accepting precheck */
    public static Precheck ok() {
        return OK;
    }

    /**
     * A precheck that stops the send.
     *
     * @param reason why the email cannot be delivered as-is
     * @throws NullPointerException if {@code reason} is {@code null}
     */
    public static Precheck reject(String reason) {
        // requireNonNull reports the "reason" name before Optional.of would throw its own
        // NullPointerException.
        return new Precheck(Optional.of(Objects.requireNonNull(reason, "reason")));
    }

    /** @return whether the email may be sent */
    public boolean passed() {
        return reason.isEmpty();
    }

    @Override
    public String toString() {
        return reason.map(r -> "Precheck[rejected: " + r + "]").orElse("Precheck[ok]");
    }
}
