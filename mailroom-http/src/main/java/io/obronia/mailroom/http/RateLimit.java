/*
 * Turns a response's rate-limit headers into an immutable value. of tries the RateLimit- prefixed
 * family through read, and falls back to the X-RateLimit- family only when read finds none of that
 * family's three fields. read pulls each field through number, which accepts a bare integer or
 * decimal with an optional comma- or semicolon-led tail. It then turns the reset number into a
 * delay using the clock. The object reports only what was read, and fields left absent stay
 * absent.
 */
package io.obronia.mailroom.http;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rate-limit state a provider reports on a response, read from either the draft
 * RateLimit-Limit / RateLimit-Remaining / RateLimit-Reset headers or the older
 * {@code X-RateLimit-*} conventions. The draft headers are checked first. Any field the response
 * lacks is reported as absent; a malformed field is ignored rather than reported as a bogus zero.
 */
public final class RateLimit {

  // Below this the reset value is a delta in seconds; at or above it, a Unix epoch timestamp.
  private static final long EPOCH_THRESHOLD = 1_000_000_000L;
  /**
   * Accepts up to 18 integer digits, so the value always fits a long, plus up to 9 fraction
   * digits. Surrounding spaces and anything after a comma or semicolon are ignored: " 100;w=60"
   * reads as 100, while "-5" or "abc" does not match at all.
   */
  private static final Pattern NUMBER =
      Pattern.compile("\\s*(\\d{1,18})(?:\\.(\\d{1,9}))?\\s*(?:[,;].*)?", Pattern.DOTALL);

  private final OptionalLong limit;
  private final OptionalLong remaining;
  /**
   * Null when absent; resetIn() wraps it in an Optional.
   */
  private final Duration resetIn;

  private RateLimit(OptionalLong limit, OptionalLong remaining, Duration resetIn) {
    this.limit = limit;
    this.remaining = remaining;
    this.resetIn = resetIn;
  }

  /**
   * Reads the rate-limit state from a response, or empty when it reports none. A response is taken
   * whole from one family of headers: if any of the draft {@code RateLimit-*} fields is present,
   * {@code X-RateLimit-*} is never consulted.
   *
   * @param response the response to read
   * @param clock    the clock that turns an epoch reset into a delay
   */
  public static Optional<RateLimit> of(HttpResponse response, Clock clock) {
    Objects.requireNonNull(response, "response");
    Objects.requireNonNull(clock, "clock");
    RateLimit draft = read(response, "ratelimit-", clock);
    // A draft family with only some fields present still wins. A response with just
    // RateLimit-Reset yields a RateLimit whose limit and remaining are absent, even if
    // X-RateLimit-Limit is set.
    return Optional.ofNullable(draft != null ? draft : read(response, "x-ratelimit-", clock));
  }

  /** The request quota the provider reports for this window, when present. */
  public OptionalLong limit() {
    return limit;
  }

  /** The requests left in this window, when present. */
  public OptionalLong remaining() {
    return remaining;
  }

  /** How long until the window resets, when present. */
  public Optional<Duration> resetIn() {
    return Optional.ofNullable(resetIn);
  }

  /** Whether a read is present that shows the quota is spent ({@code remaining} of 0). */
  public boolean exhausted() {
    // An absent remaining count yields false.
    return remaining.isPresent() && remaining.getAsLong() == 0L;
  }

  @Override
  public String toString() {
    return "RateLimit[limit " + (limit.isPresent() ? limit.getAsLong() : "?")
        + ", remaining " + (remaining.isPresent() ? remaining.getAsLong() : "?")
        + ", reset in " + (resetIn != null ? resetIn.toString() : "?") + "]";
  }

  // Null when none of the three fields is present in this family.
  private static RateLimit read(HttpResponse response, String prefix, Clock clock) {
    OptionalLong limit = number(response, prefix + "limit");
    OptionalLong remaining = number(response, prefix + "remaining");
    OptionalLong reset = number(response, prefix + "reset");
    if (!limit.isPresent() && !remaining.isPresent() && !reset.isPresent()) {
      return null;
    }
    Duration resetIn = null;
    if (reset.isPresent()) {
      long r = reset.getAsLong();
      // A reset of 30 becomes 30 seconds, while an epoch value 60 seconds ahead of the clock also
      // becomes 60 seconds. An epoch already passed is clamped to zero rather than giving a
      // negative duration.
      resetIn = r < EPOCH_THRESHOLD
          ? Duration.ofSeconds(r)
          : Duration.ofSeconds(Math.max(0, r - clock.instant().getEpochSecond()));
    }
    return new RateLimit(limit, remaining, resetIn);
  }

  private static OptionalLong number(HttpResponse response, String header) {
    Optional<String> value = response.header(header);
    if (!value.isPresent()) {
      return OptionalLong.empty();
    }
    Matcher m = NUMBER.matcher(value.get());
    if (!m.matches()) {
      return OptionalLong.empty();
    }
    if (m.group(2) == null) {
      return OptionalLong.of(Long.parseLong(m.group(1)));
    }
    // Fractional values round up to whole seconds.
    return OptionalLong.of(new BigDecimal(m.group(1) + "." + m.group(2))
        .setScale(0, RoundingMode.CEILING)
        .longValueExact());
  }
}
