/*
 * Tests FailureMapper, which turns an HTTP error response into a SendFailedException, and the
 * parsing done by RetryAfter. A fixed clock makes waits computed from HTTP dates exact. The mapper
 * reads a provider code from the JSON body and lets one code on status 400 override the default
 * kind.
 */
package io.obronia.mailroom.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obronia.mailroom.FailureKind;
import io.obronia.mailroom.SendFailedException;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class FailureMapperTest {

    private static final Instant NOW = Instant.parse("2024-05-31T12:00:00Z");
    private static final Clock CLOCK = Clock.fixed(NOW, ZoneOffset.UTC);

    /**
     * The provider code is read from error.code, and a 400 carrying quota_spent maps to
     * RATE_LIMITED instead of the default kind for 400.
     */
    private static final FailureMapper MAPPER = FailureMapper.builder("mailer")
            .providerCode(body -> body.get("error").get("code").asString())
            .kind(400, "quota_spent", FailureKind.RATE_LIMITED)
            .build();

    private static HttpResponse response(int status, Map<String, List<String>> headers, String body) {
        return HttpResponse.of(status, headers, body.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void aRateLimitCarriesItsRetryAfter() {
        // A Retry-After of 7 becomes a 7-second hint; the empty body shows that no JSON is needed
        // for this.
        SendFailedException e = MAPPER.failure(response(429, Map.of("Retry-After", List.of("7")), ""), CLOCK);
        assertEquals(FailureKind.RATE_LIMITED, e.kind());
        assertEquals(429, e.statusCode().getAsInt());
        assertEquals(Optional.of(Duration.ofSeconds(7)), e.retryAfter());
        assertEquals(Optional.of("mailer"), e.providerId());

        // without Retry-After, an exhausted quota's reset is the hint
        SendFailedException quota = MAPPER.failure(response(429,
                Map.of("X-RateLimit-Remaining", List.of("0"), "X-RateLimit-Reset", List.of("30")), "{}"), CLOCK);
        // With no Retry-After, a remaining count of 0 and a reset of 30 give a 30-second hint.
        assertEquals(Optional.of(Duration.ofSeconds(30)), quota.retryAfter());
    }

    @Test
    void aJsonErrorCodeIsReadAndCanDecideTheKind() {
        // With no code override, a 400 maps to INVALID_MESSAGE, and the message names the kind,
        // the provider, the status and the code.
        SendFailedException bad = MAPPER.failure(response(400, Map.of(), "{\"error\":{\"code\":\"invalid_to\"}}"), CLOCK);
        assertEquals(FailureKind.INVALID_MESSAGE, bad.kind());
        assertEquals(Optional.of("invalid_to"), bad.providerCode());
        assertEquals("INVALID_MESSAGE: mailer answered 400 (invalid_to)", bad.getMessage());

        assertEquals(FailureKind.RATE_LIMITED, MAPPER.failure(
                response(400, Map.of(), "{\"error\":{\"code\":\"quota_spent\"}}"), CLOCK).kind());
        // a code that isn't a plain token is dropped, and a non-JSON body is no error
        assertEquals(Optional.empty(), MAPPER.failure(
                response(400, Map.of(), "{\"error\":{\"code\":\"a b\"}}"), CLOCK).providerCode());
        // For a 502 the kind comes from the status alone, since no code can be read.
        assertEquals(FailureKind.UNAVAILABLE, MAPPER.failure(response(502, Map.of(), "<html>"), CLOCK).kind());
        // defaultKind maps a bare status: 504 to UNKNOWN_OUTCOME and 418 to REJECTED.
        assertEquals(FailureKind.UNKNOWN_OUTCOME, FailureMapper.defaultKind(504));
        assertEquals(FailureKind.REJECTED, FailureMapper.defaultKind(418));
    }

    @Test
    void retryAfterReadsSecondsAndHttpDates() {
        assertEquals(Optional.of(Duration.ofSeconds(120)), RetryAfter.parse("120", NOW));
        // 1.5005 seconds is 1500.5 ms, and the expected 1501 shows the half millisecond rounded
        // up.
        assertEquals(Optional.of(Duration.ofMillis(1501)), RetryAfter.parse("1.5005", NOW));
        // Each of the three HTTP date forms below names a moment 90 seconds after NOW, so each
        // gives 90 seconds.
        assertEquals(Optional.of(Duration.ofSeconds(90)), RetryAfter.parse("Fri, 31 May 2024 12:01:30 GMT", NOW));
        assertEquals(Optional.of(Duration.ofSeconds(90)), RetryAfter.parse("Friday, 31-May-24 12:01:30 GMT", NOW));
        assertEquals(Optional.of(Duration.ofSeconds(90)), RetryAfter.parse("Fri May 31 12:01:30 2024", NOW));
        // A date an hour before NOW gives zero, not a negative wait.
        assertEquals(Optional.of(Duration.ZERO), RetryAfter.parse("Fri, 31 May 2024 11:00:00 GMT", NOW));
        // A negative number of seconds and a day that does not exist in its month both give empty.
        assertTrue(RetryAfter.parse("-5", NOW).isEmpty());
        assertTrue(RetryAfter.parse("Fri, 31 Feb 2024 12:00:00 GMT", NOW).isEmpty());
    }
}
