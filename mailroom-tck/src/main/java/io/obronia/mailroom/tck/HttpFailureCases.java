/*
 * Builds ready-made FailureCase values for transports that talk HTTP to a StubHttpServer. Each
 * factory wraps a Runnable that enqueues one StubResponse on the given server. Building a case
 * therefore touches nothing; the server changes only when a contract calls prime(). standard()
 * gathers the usual statuses, a 429 with a two-second hint and a dropped connection into one
 * unmodifiable list. readTimeout() is not part of that list, because its delay must be chosen to
 * exceed the transport's read timeout.
 */
package io.obronia.mailroom.tck;

import io.obronia.mailroom.FailureKind;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The failures worth checking against an HTTP provider: the statuses, a read timeout, and a connection
 * closed after the request.
 *
 * <p>Pass the result to {@link FailureContract#failureCases()}.
 *
 * @see StubHttpServer
 * @see FailureContract
 */
public final class HttpFailureCases {

    /**
     * This class has only static factories and is never instantiated.
     */
    private HttpFailureCases() {
    }

    /**
     * One case each for 400, 401, 403, 409, 429, 500, 503 and 504, plus a connection closed after the
     * request.
     */
    public static List<FailureCase> standard(StubHttpServer server) {
        List<FailureCase> cases = new ArrayList<>();
        cases.add(status(server, 400, FailureKind.INVALID_MESSAGE));
        cases.add(status(server, 401, FailureKind.AUTHENTICATION));
        cases.add(status(server, 403, FailureKind.AUTHENTICATION));
        // A 409 by code alone does not tell whether the message was accepted.
        cases.add(status(server, 409, FailureKind.UNKNOWN_OUTCOME));
        // rateLimited(server, 2) enqueues "Retry-After: 2" and pins both status 429 and
        // Duration.ofSeconds(2).
        cases.add(rateLimited(server, 2));
        cases.add(status(server, 500, FailureKind.UNAVAILABLE));
        cases.add(status(server, 503, FailureKind.UNAVAILABLE));
        // A gateway timeout may or may not have been delivered upstream, so UNKNOWN_OUTCOME is the safe default.
        cases.add(status(server, 504, FailureKind.UNKNOWN_OUTCOME));
        cases.add(droppedAfterRequest(server));
        // The list is read-only, so a contract cannot add cases to it or drop cases from it.
        return Collections.unmodifiableList(cases);
    }

    /**
     * A case for one status.
     *
     * @param status the status to enqueue
     * @param kind what it must be classified as
     */
    public static FailureCase status(final StubHttpServer server, final int status, FailureKind kind) {
        Objects.requireNonNull(server, "server");
        // The case is named "HTTP " plus the code, for example "HTTP 503", and pins that same
        // code, so the exception's statusCode() must echo what the stub sent.
        return FailureCase.of("HTTP " + status, new Runnable() {
            @Override
            public void run() {
                server.enqueue(StubResponse.status(status).json("{}"));
            }
        }, kind).status(status);
    }

    /** The 429 case, with the {@code Retry-After} hint the exception must carry. */
    public static FailureCase rateLimited(final StubHttpServer server, final int retryAfterSeconds) {
        Objects.requireNonNull(server, "server");
        // Zero passes, giving "Retry-After: 0" and Duration.ZERO, which FailureCase.retryAfter
        // also accepts.
        if (retryAfterSeconds < 0) {
            throw new IllegalArgumentException("retryAfterSeconds must not be negative");
        }
        return FailureCase.of("HTTP 429, Retry-After " + retryAfterSeconds, new Runnable() {
            @Override
            public void run() {
                // The header holds whole seconds as text, so the transport must turn "2" into
                // exactly two seconds for the pinned hint to match.
                server.enqueue(StubResponse.status(429)
                        .header("Retry-After", String.valueOf(retryAfterSeconds)).json("{}"));
            }
        }, FailureKind.RATE_LIMITED).status(429).retryAfter(Duration.ofSeconds(retryAfterSeconds));
    }

    /** The connection is closed after the request, before any reply: the outcome is unknown. */
    public static FailureCase droppedAfterRequest(StubHttpServer server) {
        Objects.requireNonNull(server, "server");
        // No status is pinned, because no reply arrives and so no status is ever received.
        return FailureCase.of("connection closed after the request", new Runnable() {
            @Override
            public void run() {
                server.enqueue(StubResponse.drop());
            }
        }, FailureKind.UNKNOWN_OUTCOME);
    }

    /**
     * A success answered only after {@code delay}, which must be longer than the transport's read
     * timeout, or this is not a timeout at all.
     */
    public static FailureCase readTimeout(final StubHttpServer server, final Duration delay) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(delay, "delay");
        return FailureCase.of("read timeout (answer after " + delay.toMillis() + " ms)", new Runnable() {
            @Override
            public void run() {
                // The reply itself is a 200; only the delay makes it a failure. With a delay
                // shorter than the read timeout the send succeeds, and FailureContract then
                // reports a failed test.
                server.enqueue(StubResponse.status(200).json("{}").delay(delay));
            }
        }, FailureKind.UNKNOWN_OUTCOME);
    }
}
