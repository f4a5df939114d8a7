/*
 * Turns a Retry-After value into a wait. parse first tries plain delay-seconds, then hands
 * anything else to date, which tries the JDK's RFC 1123 formatter and then the RFC 850 and asctime
 * patterns; at assembles the latter two into a UTC instant. A date becomes its distance from the
 * supplied now, so of and parse agree when given the same instant. Every unparseable or impossible
 * input becomes an empty Optional rather than an exception.
 */
package io.obronia.mailroom.http;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the {@code Retry-After} response header: either a non-negative number of delay-seconds
 * ({@code 120}, {@code 1.5}) or an HTTP-date ({@code Fri, 31 May 2024 12:00:00 GMT}). An
 * HTTP-date already in the past yields a zero delay. Two older date families are accepted too:
 * the RFC 850 form ({@code Friday, 31-May-24 12:00:00 GMT}) and the ANSI C asctime form
 * ({@code Fri May 31 12:00:00 2024}); both are read as GMT, and RFC 850's two-digit year resolves
 * to a year at most 50 years after the reference time.
 */
public final class RetryAfter {

  private static final Pattern SECONDS = Pattern.compile("(\\d{1,18})(?:\\.(\\d{1,9}))?");
  private static final Pattern RFC_850 = Pattern.compile(
      "[A-Za-z]+, (\\d{2})-([A-Za-z]{3})-(\\d{2}) (\\d{2}):(\\d{2}):(\\d{2}) GMT");
  private static final Pattern ASCTIME = Pattern.compile(
      "[A-Za-z]{3} ([A-Za-z]{3}) ( \\d|\\d{2}) (\\d{2}):(\\d{2}):(\\d{2}) (\\d{4})");
  /**
   * Month abbreviations packed three letters apiece; at maps an abbreviation's offset to its month
   * number.
   */
  private static final String MONTHS = "janfebmaraprmayjunjulaugsepoctnovdec";

  private RetryAfter() {
  }

  /**
   * The delay the response asks to wait, or empty when the header is absent or malformed.
   * Fractional seconds are rounded up to a whole millisecond.
   *
   * @param response the response to read
   * @param clock    the clock anchoring an HTTP-date
   */
  public static Optional<Duration> of(HttpResponse response, Clock clock) {
    Objects.requireNonNull(response, "response");
    Objects.requireNonNull(clock, "clock");
    Optional<String> value = response.header("Retry-After");
    return value.isPresent() ? parse(value.get(), clock.instant()) : Optional.empty();
  }

  public static Optional<Duration> parse(String value, Instant now) {
    Objects.requireNonNull(value, "value");
    Objects.requireNonNull(now, "now");
    String v = value.trim();
    Matcher seconds = SECONDS.matcher(v);
    // A sign is not matched, so "-5" falls through to the date parsers and ends up empty.
    if (seconds.matches()) {
      return seconds(seconds.group(1), seconds.group(2));
    }
    Instant date = date(v, now);
    if (date == null) {
      return Optional.empty();
    }
    return Optional.of(date.isAfter(now) ? Duration.between(now, date) : Duration.ZERO);
  }

  private static Optional<Duration> seconds(String whole, String fraction) {
    if (fraction == null) {
      return Optional.of(Duration.ofSeconds(Long.parseLong(whole)));
    }
    // 1.0005 seconds is 1000.5 ms, rounded up to 1001 ms. With 18 integer digits the millisecond
    // count exceeds a long and the result is empty, whereas an integral value of the same size
    // goes through ofSeconds without overflow.
    BigDecimal millis = new BigDecimal(whole + "." + fraction)
        .movePointRight(3)
        .setScale(0, RoundingMode.CEILING);
    try {
      return Optional.of(Duration.ofMillis(millis.longValueExact()));
    } catch (ArithmeticException tooLarge) {
      return Optional.empty();
    }
  }

  // The preferred IMF-fixdate first; the two older date families below are a fallback.
  private static Instant date(String v, Instant now) {
    try {
      return Instant.from(DateTimeFormatter.RFC_1123_DATE_TIME.parse(v));
    } catch (DateTimeException notRfc1123) {
      //fall through to the older date families
    }
    try {
      Matcher m = RFC_850.matcher(v); // "Friday, 31-May-24 12:00:00 GMT"
      if (m.matches()) {
        // The capture groups come in day, month, year order here, hence the reordering for at.
        int year = twoDigitYear(Integer.parseInt(m.group(3)), now);
        return at(year, m.group(2), m.group(1), m.group(4), m.group(5), m.group(6));
      }
      m = ASCTIME.matcher(v); // "Fri May 31 12:00:00 2024"
      if (!m.matches()) {
        return null;
      }
      // The day group carries a leading space for single-digit days, which trim removes before
      // parseInt.
      return at(Integer.parseInt(m.group(6)), m.group(1), m.group(2).trim(),
          m.group(3), m.group(4), m.group(5));
    } catch (DateTimeException impossible) {
      return null; // a date or time that does not exist on the calendar
    }
  }

  // Places the two-digit year in the current century, or the previous one when that would put it
  // more than 50 years after the current year.
  private static int twoDigitYear(int yy, Instant now) {
    int current = now.atZone(ZoneOffset.UTC).getYear();
    int year = current - current % 100 + yy;
    // With now in 2024, yy 24 gives 2024. yy 80 gives 2080, which exceeds 2074 and so becomes
    // 1980.
    return year > current + 50 ? year - 100 : year;
  }

  private static Instant at(int year, String month, String day,
      String hour, String minute, String second) {
    int index = MONTHS.indexOf(month.toLowerCase(Locale.ROOT));
    // indexOf could land inside neighbouring abbreviations, such as "anf" at offset 1, so only
    // offsets on a three-letter boundary count. "may" at offset 12 becomes month 5.
    if (index < 0 || index % 3 != 0) {
      return null;
    }
    // LocalDateTime.of throws DateTimeException for a day like 31 in a 30-day month, which date
    // catches and turns into null.
    return LocalDateTime.of(year, index / 3 + 1, Integer.parseInt(day),
        Integer.parseInt(hour), Integer.parseInt(minute), Integer.parseInt(second))
        .toInstant(ZoneOffset.UTC);
  }
}
