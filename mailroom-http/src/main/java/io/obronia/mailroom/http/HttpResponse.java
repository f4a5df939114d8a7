/*
 * An immutable status, headers and body from one HTTP exchange, created through of() by engines
 * and test doubles. of() folds header names to lower case into a TreeMap, merging names that
 * differ only in case, and copies the body. Header lookups can therefore just lower-case their
 * argument. Accessors hand out copies or unmodifiable views. json() turns a malformed body into a
 * SendFailedException, while tryJson() returns empty, for callers such as FailureMapper that treat
 * the body as optional.
 */
package io.obronia.mailroom.http;

import io.obronia.mailroom.FailureKind;
import io.obronia.mailroom.SendFailedException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * The result of one HTTP request: status, headers and body.
 *
 * <p>A response is returned for every status, including failures — a
 * {@code 401} or a {@code 500} is an {@code HttpResponse} like any other. What
 * a status means for a mail provider is decided by {@link FailureMapper} (or by
 * the provider). {@link #json()} throws when the body is not JSON.
 *
 * <p>The body is fully buffered in memory.
 *
 * <h2>Thread safety</h2>
 * <p>Immutable once built; {@link #body()} hands out a fresh copy.
 */
public final class HttpResponse {

    private final int statusCode;
    private final Map<String, List<String>> headers;
    private final byte[] body;

    /**
     * Takes its arguments as given; only of() calls it, after checking, normalising and copying
     * them.
     */
    private HttpResponse(int statusCode, Map<String, List<String>> headers, byte[] body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }

    /**
     * Builds a response — for {@link HttpEngine} implementations and test
     * doubles. Header names are normalised to lower case (HTTP names are
     * case-insensitive), values are kept in the order given, and the body is
     * defensively copied.
     *
     * @param statusCode the HTTP status code, from 100 to 999
     * @param headers the response headers, never {@code null}; one or several
     *     values per name
     * @param body the body bytes, never {@code null}
     * @return the response
     * @throws NullPointerException if any argument is {@code null}, or a
     *     header name or value is {@code null}
     * @throws IllegalArgumentException if the status code is out of range
     */
    public static HttpResponse of(int statusCode, Map<String, List<String>> headers, byte[] body) {
        // The same 100..999 range FailureMapper.defaultKind accepts, so any response built here
        // can be mapped.
        if (statusCode < 100 || statusCode > 999) {
            throw new IllegalArgumentException("statusCode must be from 100 to 999: " + statusCode);
        }
        Objects.requireNonNull(headers, "headers");
        Objects.requireNonNull(body, "body");
        // Example: Retry-After: [5] and RETRY-AFTER: [7] merge into retry-after: [5, 7], in the
        // order the input map iterates. A null name, value list or value throws
        // NullPointerException.
        Map<String, List<String>> lower = new TreeMap<String, List<String>>();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String name = Objects.requireNonNull(entry.getKey(), "header name").toLowerCase(Locale.ROOT);
            List<String> values = lower.get(name);
            if (values == null) {
                values = new ArrayList<String>();
                lower.put(name, values);
            }
            for (String value : Objects.requireNonNull(entry.getValue(), "header values")) {
                values.add(Objects.requireNonNull(value, "header value"));
            }
        }
        // The lists are wrapped only after the merge, since the loop above still appends to them.
        for (Map.Entry<String, List<String>> entry : lower.entrySet()) {
            entry.setValue(Collections.unmodifiableList(entry.getValue()));
        }
        return new HttpResponse(statusCode, Collections.unmodifiableMap(lower), body.clone());
    }

    /**
     * The HTTP status code.
     *
     * @return the status code
     */
    public int statusCode() {
        return statusCode;
    }

    /**
     * {@code true} for a 2xx status.
     *
     * @return whether the status is 2xx
     */
    public boolean isSuccessful() {
        // 1xx and 3xx are not successful, so FailureMapper maps them like errors.
        return statusCode >= 200 && statusCode < 300;
    }

    /**
     * The first value of a header, matched case-insensitively.
     *
     * @param name the header name
     * @return the first value, or empty; never {@code null}
     */
    public Optional<String> header(String name) {
        List<String> values = headers(name);
        return values.isEmpty() ? Optional.<String>empty() : Optional.of(values.get(0));
    }

    /**
     * All values of a header, matched case-insensitively — empty when
     * absent, in the order given.
     *
     * @param name the header name
     * @return an unmodifiable list, never {@code null}
     */
    public List<String> headers(String name) {
        // Lower-cases the query to match the keys stored by of(). An absent name gives an empty
        // list, never null.
        List<String> values = headers.get(Objects.requireNonNull(name, "name").toLowerCase(Locale.ROOT));
        return values == null ? Collections.<String>emptyList() : values;
    }

    /**
     * All headers, names lower-cased, values in the order given.
     *
     * @return an unmodifiable map from header name to values, never {@code null}
     */
    public Map<String, List<String>> headers() {
        return headers;
    }

    /**
     * A copy of the body bytes, possibly empty.
     *
     * @return the bytes, never {@code null}
     */
    public byte[] body() {
        return body.clone();
    }

    /**
     * The body decoded as UTF-8 text.
     *
     * @return the text, never {@code null}
     */
    public String bodyAsString() {
        // Decoded as UTF-8 whatever Content-Type declares; malformed byte sequences become
        // replacement characters rather than an error.
        return new String(body, StandardCharsets.UTF_8);
    }

    /**
     * The body parsed as JSON.
     *
     * @return the parsed value, never {@code null}
     * @throws SendFailedException with {@link FailureKind#UNKNOWN_OUTCOME} and
     *     the status code when the body is not valid JSON
     * @see JsonValue#parse(byte[], String)
     */
    public JsonValue json() {
        try {
            // The description names the status for the parse error, for example "the 502 response
            // body".
            return JsonValue.parse(body, "the " + statusCode + " response body");
        } catch (IllegalArgumentException noJson) {
            // Only an IllegalArgumentException from the parser is converted. The parser's message
            // becomes the failure message, with the status attached but no provider id.
            throw SendFailedException.builder(FailureKind.UNKNOWN_OUTCOME, noJson.getMessage())
                .statusCode(statusCode)
                .build();
        }
    }

    /**
     * The body parsed as JSON when possible — for callers that treat a
     * non-JSON body as data, not as an error.
     *
     * @return the parsed value, or empty for an empty or non-JSON body, never
     *     {@code null}
     */
    public Optional<JsonValue> tryJson() {
        // An empty body returns empty without calling the parser.
        if (body.length == 0) {
            return Optional.empty();
        }
        try {
            return Optional.of(JsonValue.parse(body, "the response body"));
        } catch (IllegalArgumentException nonJson) {
            // Any body the parser rejects is reported as empty, the same as an empty body.
            return Optional.empty();
        }
    }

    /**
     * The response summarised: status and size, never the body or headers.
     *
     * @return {@code HttpResponse[status, bytes]}
     */
    @Override
    public String toString() {
        // Prints the status and the byte count only, for example "HttpResponse[503, 1 byte]".
        return "HttpResponse[" + statusCode + ", " + body.length
            + (body.length == 1 ? " byte]" : " bytes]");
    }
}
