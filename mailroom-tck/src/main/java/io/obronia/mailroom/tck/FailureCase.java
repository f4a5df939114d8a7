/*
 * Describes one scripted failure for the conformance suites: a display name, a Runnable that
 * enqueues the misbehaviour, the expected FailureKind, optional pins on status and Retry-After,
 * and the email to send. Cases are immutable. of() builds the base, and each of status(),
 * retryAfter() and email() returns a new copy with one field replaced, so a chain such as
 * of(...).status(429).retryAfter(...) never changes a shared case. FailureContract and
 * RedactionContract call prime() before they create a transport, then send email().
 */
package io.obronia.mailroom.tck;

import io.obronia.mailroom.Email;
import io.obronia.mailroom.FailureKind;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * One thing to break: how, and what answer the transport must give.
 *
 * <p>A case has a {@link #name()} for the failure, a way to enqueue the misbehaviour, and the
 * {@link FailureKind} the transport must classify it as. Optionally it pins an exact status code, or
 * the exact {@code Retry-After} hint the exception must carry.
 *
 * @see FailureContract
 */
public final class FailureCase {

    /**
     * Doubles as the display name and the toString() text; of() rejects a null or blank value.
     */
    private final String name;
    private final Runnable prime;
    private final FailureKind kind;
    /**
     * Null means no status is pinned; status() turns that into an empty OptionalInt rather than a
     * sentinel number.
     */
    private final Integer status;
    /**
     * Null means no hint is pinned; a pinned hint is never negative.
     */
    private final Duration retryAfter;
    /**
     * This is TckEmails.minimal() unless email() replaced it, and it is never null.
     */
    private final Email email;

    private FailureCase(String name, Runnable prime, FailureKind kind, Integer status, Duration retryAfter,
                        Email email) {
        this.name = name;
        this.prime = prime;
        this.kind = kind;
        this.status = status;
        this.retryAfter = retryAfter;
        this.email = email;
    }

    /**
     * Breaks the next delivery in one way.
     *
     * @param name readable, used as the test's display name; must not be blank
     * @param prime enqueues the misbehaviour
     * @param kind the classification the transport must produce
     */
    public static FailureCase of(String name, Runnable prime, FailureKind kind) {
        Objects.requireNonNull(name, "name");
        // Trimming first rejects whitespace-only names such as "  ", not just the empty string.
        if (name.trim().isEmpty()) {
            throw new IllegalArgumentException("a failure case needs a name");
        }
        return new FailureCase(name, Objects.requireNonNull(prime, "prime"),
                Objects.requireNonNull(kind, "kind"), null, null, TckEmails.minimal());
    }

    /** Requires that the exception report this HTTP status. */
    public FailureCase status(int status) {
        // Both bounds are inclusive: 100 and 999 pass, while 99 or 1000 throw and leave the case
        // unchanged.
        if (status < 100 || status > 999) {
            throw new IllegalArgumentException("status must be from 100 to 999");
        }
        return new FailureCase(name, prime, kind, status, retryAfter, email);
    }

    /** Requires that the exception carry a {@code Retry-After} of exactly this. */
    public FailureCase retryAfter(Duration retryAfter) {
        Objects.requireNonNull(retryAfter, "retryAfter");
        // Zero is allowed because Duration.ZERO is not negative; only a hint below zero is
        // refused.
        if (retryAfter.isNegative()) {
            throw new IllegalArgumentException("retryAfter must not be negative");
        }
        return new FailureCase(name, prime, kind, status, retryAfter, email);
    }

    /** Sends this email instead of the minimal one; for a refusal that depends on the content. */
    public FailureCase email(Email email) {
        return new FailureCase(name, prime, kind, status, retryAfter, Objects.requireNonNull(email, "email"));
    }

    /** The readable name, which is the test's display name. */
    public String name() {
        return name;
    }

    /** Enqueues this case's misbehaviour. */
    public void prime() {
        prime.run();
    }

    /** The classification the transport must produce. */
    public FailureKind kind() {
        return kind;
    }

    /** The status the exception must report, if one was pinned. */
    public OptionalInt status() {
        // Unboxes the pinned Integer, so a case built with status(503) reads back as
        // OptionalInt.of(503).
        return status == null ? OptionalInt.empty() : OptionalInt.of(status);
    }

    /** The hint the exception must carry, if one was pinned. */
    public Optional<Duration> retryAfter() {
        return Optional.ofNullable(retryAfter);
    }

    /** The email sent in this case. */
    public Email email() {
        return email;
    }

    @Override
    public String toString() {
        return name;
    }
}
