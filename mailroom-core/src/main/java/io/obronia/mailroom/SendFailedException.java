/*
 * Carries the terminal failure of a send as an exception that is only made through its Builder.
 * builder(kind, message) takes the two required values, and the optional setters check and store
 * the rest. build() then hands the builder to the private constructor, which masks the message
 * with Masking.addressesIn and copies every field. toBuilder() reverses this so a caller can
 * derive a changed copy. Optional values left unset stay null inside and come out of the accessors
 * as an empty Optional or OptionalInt.
 */
package io.obronia.mailroom;

import io.obronia.mailroom.internal.Masking;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * A message could not be delivered — the terminal failure of a send.
 *
 * <p>
 * The original exception stays available as the {@linkplain #getCause() cause}.
 *
 * <p>
 * The normalized properties — {@link #transportName()}, {@link #providerId()}, {@link #statusCode()}, {@link #providerCode()} and
 * {@link #retryAfter()} — describe the failure independently of the transport. {@link #attempts()} lists the delivery
 * attempts.
 *
 * <p>
 * The human-readable message of this exception has its addresses masked.
 *
 * <p>
 * The {@link Attempt} list is transient and is empty after deserialization.
 */
public non-sealed class SendFailedException extends MailroomException {

    private static final long serialVersionUID = 1L;

    private final FailureKind kind;
    private final String detail;
    private final String transportName;
    private final String providerId;
    // Boxed so that null can mean absent; when set, the value always lies from 100 to 999, because
    // Builder.statusCode rejects anything else.
    private final Integer statusCode;
    private final String providerCode;
    // Null or a non-negative duration, since Builder.retryAfter rejects negative values.
    private final Duration retryAfter;
    // Transient, so null after deserialization; attempts() maps null back to an empty list.
    private final transient List<Attempt> attempts;

    private SendFailedException(Builder b) {
        super(message(b.kind, b.transportName, Masking.addressesIn(b.message)), b.cause);
        this.kind = b.kind;
        // detail keeps only the masked text, without the kind and transport prefix that the super
        // message adds, so toBuilder can pass it back as a builder message without doubling the
        // prefix.
        this.detail = Masking.addressesIn(b.message);
        this.transportName = b.transportName;
        this.providerId = b.providerId;
        this.statusCode = b.statusCode;
        this.providerCode = b.providerCode;
        this.retryAfter = b.retryAfter;
        // List.copyOf takes an unmodifiable snapshot, so a builder that is changed or reused later
        // cannot alter this exception's attempts.
        this.attempts = List.copyOf(b.attempts);
    }

    /**
     * Starts a builder.
     */
    public static Builder builder(FailureKind kind, String message) {
        return new Builder(kind, message);
    }

    /**
     * A builder pre-filled with these field values.
     */
    public Builder toBuilder() {
        // The builder receives detail, the masked text, because the unmasked original message is
        // not stored anywhere in the exception.
        Builder b = new Builder(kind, detail);
        b.transportName = transportName;
        b.providerId = providerId;
        b.statusCode = statusCode;
        b.providerCode = providerCode;
        b.retryAfter = retryAfter;
        // getCause() is null when no cause was set; the field is assigned directly, which skips
        // the non-null check in Builder.cause.
        b.cause = getCause();
        // Goes through attempts() so that a deserialized exception, whose list is null,
        // contributes an empty list instead of throwing.
        b.attempts.addAll(attempts());
        return b;
    }

    /**
     * Broad classification of the failure.
     */
    public FailureKind kind() {
        return kind;
    }

    /**
     * The name of the failed transport, if known.
     */
    public Optional<String> transportName() {
        return Optional.ofNullable(transportName);
    }

    /**
     * The id of the affected provider, if known.
     */
    public Optional<String> providerId() {
        return Optional.ofNullable(providerId);
    }

    /**
     * The status code of the response (100 to 999), if present.
     */
    public OptionalInt statusCode() {
        // The null check must come first, because unboxing a null statusCode for OptionalInt.of
        // would throw NullPointerException.
        return statusCode == null ? OptionalInt.empty() : OptionalInt.of(statusCode);
    }

    /**
     * The provider-specific code, if present.
     */
    public Optional<String> providerCode() {
        return Optional.ofNullable(providerCode);
    }

    /**
     * How long to wait before a new attempt, if known.
     */
    public Optional<Duration> retryAfter() {
        return Optional.ofNullable(retryAfter);
    }

    /**
     * All delivery attempts in order; empty if none were recorded.
     */
    public List<Attempt> attempts() {
        return attempts == null ? Collections.emptyList() : attempts;
    }

    private static String message(FailureKind kind, String transportName, String detail) {
        // With transport "smtp-main" and detail "refused", the result is kind.name() followed by "
        // via smtp-main: refused"; with no transport, the " via" part is dropped and only ":
        // refused" follows the kind name.
        return kind.name() + (transportName == null ? "" : " via " + transportName) + ": " + detail;
    }

    /**
     * Builder for the terminal send error.
     */
    public static final class Builder {

        /**
         * kind and message are fixed at creation and checked for null; every other field starts as
         * null (attempts starts empty) and stays that way unless its setter is called.
         */
        private final FailureKind kind;
        private final String message;
        private String transportName;
        private String providerId;
        private Integer statusCode;
        private String providerCode;
        private Duration retryAfter;
        private Throwable cause;
        private final List<Attempt> attempts = new ArrayList<>();

        private Builder(FailureKind kind, String message) {
            this.kind = Objects.requireNonNull(kind, "kind");
            this.message = Objects.requireNonNull(message, "message");
        }

        public Builder transportName(String transportName) {
            this.transportName = Objects.requireNonNull(transportName, "transportName");
            return this;
        }

        public Builder providerId(String providerId) {
            this.providerId = Objects.requireNonNull(providerId, "providerId");
            return this;
        }

        /**
         * Both limits are inclusive, so 100 and 999 are accepted while 99 and 1000 throw; because
         * the setter takes a primitive int, a status cannot be cleared once it is set.
         */
        public Builder statusCode(int statusCode) {
            if (statusCode < 100 || statusCode > 999) {
                throw new IllegalArgumentException("statusCode must be from 100 to 999");
            }
            this.statusCode = statusCode;
            return this;
        }

        public Builder providerCode(String providerCode) {
            this.providerCode = Objects.requireNonNull(providerCode, "providerCode");
            return this;
        }

        public Builder retryAfter(Duration retryAfter) {
            Objects.requireNonNull(retryAfter, "retryAfter");
            // Duration.ZERO passes, since isNegative is false for zero.
            if (retryAfter.isNegative()) {
                throw new IllegalArgumentException("retryAfter must not be negative");
            }
            this.retryAfter = retryAfter;
            return this;
        }

        public Builder cause(Throwable cause) {
            this.cause = Objects.requireNonNull(cause, "cause");
            return this;
        }

        /** The delivery attempts completely replace the current set. */
        public Builder attempts(List<Attempt> attempts) {
            // The old attempts are cleared first and each element is checked as it is copied, so a
            // null element throws after the clear, and the builder keeps only the elements that
            // came before it.
            Objects.requireNonNull(attempts, "attempts");
            this.attempts.clear();
            for (Attempt attempt : attempts) {
                this.attempts.add(Objects.requireNonNull(attempt, "attempt"));
            }
            return this;
        }

        /**
         * build can be called more than once; each call produces a separate exception with its own
         * snapshot of the attempts.
         */
        public SendFailedException build() {
            return new SendFailedException(this);
        }
    }
}
