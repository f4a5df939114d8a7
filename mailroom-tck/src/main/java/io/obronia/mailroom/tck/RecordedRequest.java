/*
 * What StubHttpServer records of one request, as the transport put it on the wire: the method, the
 * raw path and query with their percent-escapes, the headers and the whole body. Header names are
 * looked up without regard to case, and the body is copied in and out.
 */
package io.obronia.mailroom.tck;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * One request a {@link StubHttpServer} received.
 *
 * @param method  the HTTP method, such as {@code POST}
 * @param path    the raw path, such as {@code /v3/email/send}
 * @param query   the raw query, or {@code null} when the request had none
 * @param headers the request headers, by name in any case
 * @param body    the whole request body
 */
public record RecordedRequest(String method, String path, String query, Map<String, List<String>> headers,
                              byte[] body) {

    /** Copies the headers into a case-insensitive map and the body into an array of its own. */
    public RecordedRequest {
        Map<String, List<String>> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.forEach((name, values) -> copy.put(name, List.copyOf(values)));
        headers = Collections.unmodifiableMap(copy);
        body = body.clone();
    }

    /** The first value of a header, by its name in any case. */
    public Optional<String> header(String name) {
        List<String> values = headers.get(name);
        return values == null || values.isEmpty() ? Optional.empty() : Optional.of(values.get(0));
    }

    /** A copy of the body. */
    @Override
    public byte[] body() {
        return body.clone();
    }
}
