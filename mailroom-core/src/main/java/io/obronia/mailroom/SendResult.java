/*
 * Records the accepted outcome of a send as an immutable record with a builder. The compact
 * constructor enforces non-null components, a message id that is not blank and an unmodifiable
 * attempt list, whichever path creates the record. The Builder collects values, defaults status to
 * ACCEPTED and turns a message id that was never set into Optional.empty(). toBuilder() maps a
 * record back into a builder so that a modified copy can be built.
 */
package io.obronia.mailroom;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The accepted outcome of a send.
 *
 * @param providerMessageId The provider's message id, if known ({@code Optional.empty()} otherwise); never blank
 * @param status            {@link Status#ACCEPTED} or {@link Status#SCHEDULED}.
 * @param attempts          All delivery attempts in order.
 */
public record SendResult(
    String transportName,
    String providerId,
    Optional<String> providerMessageId,
    Status status,
    Instant acceptedAt,
    List<Attempt> attempts) {

    /** Validates and defensively copies the result. */
    public SendResult {
        Objects.requireNonNull(transportName, "transportName");
        Objects.requireNonNull(providerId, "providerId");
        Objects.requireNonNull(providerMessageId, "providerMessageId");
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(acceptedAt, "acceptedAt");
        // Only an id that is present and blank fails; an empty Optional passes the filter
        // untouched. For example, Optional.of(" ") throws, while Optional.of("m-1") and
        // Optional.empty() pass.
        if (providerMessageId.filter(String::isBlank).isPresent()) {
            throw new IllegalArgumentException("providerMessageId must not be blank");
        }
        // Reassigning the parameter in a compact constructor sets the component, so the record
        // holds an unmodifiable copy, and List.copyOf also rejects null elements.
        attempts = List.copyOf(Objects.requireNonNull(attempts, "attempts"));
    }

    /**
     * Starts a builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * A builder pre-filled with these field values.
     */
    public Builder toBuilder() {
        Builder b = new Builder();
        b.transportName = transportName;
        b.providerId = providerId;
        // An empty Optional becomes null, which is the builder's marker for an absent id, so a
        // later build() turns it back into Optional.empty().
        b.providerMessageId = providerMessageId.orElse(null);
        b.status = status;
        b.acceptedAt = acceptedAt;
        b.attempts.addAll(attempts);
        return b;
    }

    /**
     * Builder for the acceptance outcome.
     */
    public static final class Builder {

        private String transportName;
        private String providerId;
        private String providerMessageId;
        /**
         * Because of this default, a builder that never calls status(...) produces an ACCEPTED
         * result.
         */
        private Status status = Status.ACCEPTED;
        private Instant acceptedAt;
        /**
         * The builder's list stays mutable so attempts(...) can replace its contents; the record
         * constructor copies it on build.
         */
        private final List<Attempt> attempts = new ArrayList<>();

        private Builder() {
        }

        /**
         * The name of the transport that accepted the send.
         */
        public Builder transportName(String transportName) {
            this.transportName = Objects.requireNonNull(transportName, "transportName");
            return this;
        }

        /**
         * The provider id of the transport that accepted the send.
         */
        public Builder providerId(String providerId) {
            this.providerId = Objects.requireNonNull(providerId, "providerId");
            return this;
        }

        /**
         * The provider's message id; must not be blank.
         */
        public Builder providerMessageId(String providerMessageId) {
            Objects.requireNonNull(providerMessageId, "providerMessageId");
            // This repeats the record constructor's blank check so that a blank id fails as soon
            // as it is set rather than at build().
            if (providerMessageId.isBlank()) {
                throw new IllegalArgumentException("providerMessageId must not be blank");
            }
            this.providerMessageId = providerMessageId;
            return this;
        }

        /**
         * The outcome status; defaults to {@link Status#ACCEPTED}.
         */
        public Builder status(Status status) {
            this.status = Objects.requireNonNull(status, "status");
            return this;
        }

        /**
         * The timestamp at which the send was accepted.
         */
        public Builder acceptedAt(Instant acceptedAt) {
            this.acceptedAt = Objects.requireNonNull(acceptedAt, "acceptedAt");
            return this;
        }

        /**
         * The delivery attempts completely replace the current set.
         */
        public Builder attempts(List<Attempt> attempts) {
            Objects.requireNonNull(attempts, "attempts");
            this.attempts.clear();
            for (Attempt attempt : attempts) {
                this.attempts.add(Objects.requireNonNull(attempt, "attempt"));
            }
            return this;
        }

        /**
         * Builds the immutable acceptance outcome; transportName, providerId and acceptedAt are required.
         */
        public SendResult build() {
            // These three values have no default, so they are checked here first; a missing one
            // then fails with one IllegalStateException naming all three, rather than a
            // NullPointerException from the record constructor.
            if (transportName == null || providerId == null || acceptedAt == null) {
                throw new IllegalStateException("transportName, providerId and acceptedAt are required");
            }
            // The builder's mutable attempts list is passed as is; the record constructor copies
            // it, so changes made to the builder later do not reach the built result.
            return new SendResult(transportName, providerId, Optional.ofNullable(providerMessageId), status,
                acceptedAt, attempts);
        }
    }

    /**
     * Abbreviated form: only the number of attempts is shown.
     */
    @Override
    public String toString() {
        // Shows only the attempt count, such as attempts=3, and prints "none" when there is no
        // message id.
        return "SendResult[transport=" + transportName + ", provider=" + providerId + ", status=" + status
            + ", messageId=" + providerMessageId.orElse("none") + ", attempts=" + attempts.size() + "]";
    }
}
