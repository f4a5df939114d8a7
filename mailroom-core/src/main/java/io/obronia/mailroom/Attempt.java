/*
 * Records the outcome of one delivery try by one transport as an immutable value. The compact
 * constructor rejects nulls and negative durations. succeeded and failed are the two factories;
 * failed copies the kind, status code and provider code out of a SendFailedException. Success is
 * not stored as a field but derived from failureKind being empty, and toString prints SUCCEEDED in
 * that case.
 */
package io.obronia.mailroom;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * One transport's try to deliver an envelope: which transport and provider were tried, when, how long
 * it took, and how it ended.
 *
 * @param transportName the transport's name, such as {@code smtp}
 * @param providerId the provider id
 * @param startedAt when the attempt was initiated
 * @param duration how long the attempt took; never negative
 * @param failureKind empty for a delivery that was accepted, otherwise how the attempt failed
 * @param statusCode the status code the provider returned, if it returned one
 * @param providerCode the provider's own error code, if any
 */
public record Attempt(
        String transportName,
        String providerId,
        Instant startedAt,
        Duration duration,
        Optional<FailureKind> failureKind,
        OptionalInt statusCode,
        Optional<String> providerCode) {

    /**
     * Optional fields must be empty holders, never null. A zero duration is accepted, because
     * isNegative is false for it.
     */
    public Attempt {
        Objects.requireNonNull(transportName, "transportName");
        Objects.requireNonNull(providerId, "providerId");
        Objects.requireNonNull(startedAt, "startedAt");
        Objects.requireNonNull(duration, "duration");
        Objects.requireNonNull(failureKind, "failureKind");
        Objects.requireNonNull(statusCode, "statusCode");
        Objects.requireNonNull(providerCode, "providerCode");
        if (duration.isNegative()) {
            throw new IllegalArgumentException("duration must not be negative");
        }
    }

    /**
     * All three failure fields are left empty, so succeeded() returns true on the result.
     */
    public static Attempt succeeded(String transportName, String providerId, Instant startedAt, Duration duration) {
        return new Attempt(transportName, providerId, startedAt, duration, Optional.empty(), OptionalInt.empty(),
                Optional.empty());
    }

    public static Attempt failed(
            String transportName, String providerId, Instant startedAt, Duration duration, SendFailedException failure) {
        // The failure is checked here because its accessors are called while the arguments are
        // built, before the constructor's own null checks run.
        Objects.requireNonNull(failure, "failure");
        return new Attempt(
                transportName,
                providerId,
                startedAt,
                duration,
                Optional.of(failure.kind()),
                failure.statusCode(),
                failure.providerCode());
    }

    /**
     * {@code true} when the provider accepted the delivery.
     *
     * @return whether the attempt delivered
     */
    public boolean succeeded() {
        return failureKind.isEmpty();
    }

    @Override
    public String toString() {
        // A failure with status code 550 that took 1.2 seconds prints as Attempt[smtp/ followed by
        // the provider id, the FailureKind constant name, then status=550 in PT1.2S], since
        // Duration prints in ISO-8601 form.
        var s = new StringBuilder("Attempt[")
                .append(transportName)
                .append('/')
                .append(providerId)
                .append(' ')
                .append(failureKind.map(Enum::name).orElse("SUCCEEDED"));
        statusCode.ifPresent(code -> s.append(" status=").append(code));
        providerCode.ifPresent(code -> s.append(" code=").append(code));
        return s.append(" in ").append(duration).append(']').toString();
    }
}
