/*
 * Reads the durations that configuration values hold: a whole number with a unit (250ms, 30s, 5m,
 * 1h) or ISO-8601 text such as PT30S. Anything else, a negative duration included, gives null.
 */
package io.obronia.mailroom.internal;

import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses configured durations. */
public final class Durations {

    private static final Pattern WITH_UNIT = Pattern.compile("(\\d+)(ms|s|m|h)");

    private Durations() {
    }

    /**
     * The duration the text names, or {@code null} when it is blank, unreadable or negative.
     * Zero is accepted.
     */
    public static Duration parse(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        String s = text.trim();
        try {
            Matcher m = WITH_UNIT.matcher(s);
            Duration d;
            if (m.matches()) {
                long n = Long.parseLong(m.group(1));
                d = switch (m.group(2)) {
                    case "ms" -> Duration.ofMillis(n);
                    case "s" -> Duration.ofSeconds(n);
                    case "m" -> Duration.ofMinutes(n);
                    default -> Duration.ofHours(n);
                };
            } else {
                d = Duration.parse(s);
            }
            return d.isNegative() ? null : d;
        } catch (NumberFormatException | ArithmeticException | DateTimeParseException e) {
            return null;
        }
    }
}
