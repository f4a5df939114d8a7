/*
 * Holds what JsonValue and JsonWriter share: one Jackson factory, whose generators refuse to nest
 * deeper than 100 levels while its parsers keep Jackson's default limits, and the check for a
 * string that is not valid UTF-16.
 */
package io.obronia.mailroom.http;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.StreamWriteConstraints;

/** The Jackson set-up behind {@link JsonValue} and {@link JsonWriter}. */
final class JsonSupport {

    /** The deepest nesting a generator writes; JsonWriter names this number in its message. */
    private static final int MAX_WRITE_DEPTH = 100;

    /**
     * Thread-safe and shared. Duplicate names are not detected, so a parsed object keeps the later
     * value.
     */
    static final JsonFactory FACTORY = JsonFactory.builder()
            .streamWriteConstraints(StreamWriteConstraints.builder().maxNestingDepth(MAX_WRITE_DEPTH).build())
            .build();

    private JsonSupport() {
    }

    /** Whether the text holds a high surrogate without a low one after it, or a low one alone. */
    static boolean hasBrokenSurrogate(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isHighSurrogate(c)) {
                if (i + 1 >= s.length() || !Character.isLowSurrogate(s.charAt(i + 1))) {
                    return true;
                }
                i++;
            } else if (Character.isLowSurrogate(c)) {
                return true;
            }
        }
        return false;
    }
}
