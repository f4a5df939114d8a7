/*
 * Describes one scripted answer for StubHttpServer as an immutable value: a status, ordered
 * headers, a body, a delay, and whether to drop the connection entirely or after some body bytes.
 * status and drop create the base values, and every other method returns a modified copy and
 * leaves the receiver unchanged, so one base response can be reused for several variants. The
 * package-private accessors are what the server's handler reads when it sends the response.
 */
package io.obronia.mailroom.tck;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * One response of a {@link StubHttpServer}.
 *
 * <p>Immutable, and built with {@link #status(int)} or {@link #drop()}. By default a
 * response has no headers and no body.
 *
 * <p>A {@link #drop()} sends nothing at all and closes the connection instead: it stands
 * for a connection lost between the request and the response. {@link #dropAfter(int)}
 * cuts the body short but keeps its declared length.
 */
public final class StubResponse {

    private final int status;
    private final List<String[]> headers;
    private final byte[] body;
    private final Duration delay;
    private final boolean drop;
    /**
     * -1 sends the whole body; any other value is the number of body bytes written before the
     * connection closes.
     */
    private final int dropAfter;

    private StubResponse(int status, List<String[]> headers, byte[] body, Duration delay, boolean drop, int dropAfter) {
        this.status = status;
        this.headers = headers;
        this.body = body;
        this.delay = delay;
        this.drop = drop;
        this.dropAfter = dropAfter;
    }

    /**
     * A response with the given status code.
     *
     * @param status the HTTP status, from 100 to 599
     * @return the response
     */
    public static StubResponse status(int status) {
        if (status < 100 || status > 599) {
            throw new IllegalArgumentException("status must be from 100 to 599: " + status);
        }
        // Starts with an immutable empty header list; header and body build new lists rather than
        // changing this one.
        return new StubResponse(status, Collections.emptyList(), new byte[0], Duration.ZERO, false, -1);
    }

    /**
     * The connection is closed without anything being sent: no status line, no headers.
     *
     * @return the response
     */
    public static StubResponse drop() {
        // The status 0 is never sent: the handler returns before sendResponseHeaders whenever drop
        // is true.
        return new StubResponse(0, Collections.emptyList(), new byte[0], Duration.ZERO, true, -1);
    }

    /**
     * Adds a response header.
     *
     * <p>Headers with the same name are all sent.
     *
     * @param name  the header name
     * @param value the header value
     * @return a copy of this response with the header added
     */
    public StubResponse header(String name, String value) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(value, "value");
        // Copies the list, so the original response keeps its headers. A repeated name is added
        // again rather than replaced.
        List<String[]> copy = new ArrayList<>(headers);
        copy.add(new String[] { name, value });
        // The body array is passed on without a copy; body() clones whatever is set, and the shown
        // code only reads it afterwards.
        return new StubResponse(status, Collections.unmodifiableList(copy), body, delay, drop, dropAfter);
    }

    /**
     * Sets the body, as text, and the <code>Content-Type</code> header to go with it.
     *
     * @param text the body
     * @param contentType the value of the <code>Content-Type</code> header
     * @return a copy of this response with the body
     */
    public StubResponse body(String text, String contentType) {
        return body(Objects.requireNonNull(text, "text").getBytes(StandardCharsets.UTF_8), contentType);
    }

    /**
     * Sets the body, as bytes, and the <code>Content-Type</code> header to go with it.
     *
     * @param bytes the body
     * @param contentType the value of the <code>Content-Type</code> header
     * @return a copy of this response with the body
     */
    public StubResponse body(byte[] bytes, String contentType) {
        Objects.requireNonNull(bytes, "bytes");
        Objects.requireNonNull(contentType, "contentType");
        // Replaces any Content-Type set earlier through header().
        List<String[]> withoutType = new ArrayList<>();
        for (String[] header : headers) {
            if (!"Content-Type".equalsIgnoreCase(header[0])) {
                withoutType.add(header);
            }
        }
        // The clone keeps the caller's later changes to the array out of the response. dropAfter
        // is reset to -1 because an old cut point may not fit the new body, so dropAfter has to be
        // called after body.
        return new StubResponse(status, withoutType, bytes.clone(), delay, drop, -1).header("Content-Type", contentType);
    }

    /**
     * Sets a JSON body: the <code>Content-Type</code> header and the text both.
     *
     * @param json the body
     * @return a copy of this response with the body
     */
    public StubResponse json(String json) {
        return body(json, "application/json; charset=utf-8");
    }

    /**
     * Waits this long before the response starts, for testing a transport's timeout.
     *
     * @param delay the wait; not negative
     * @return a copy of this response with the delay
     */
    public StubResponse delay(Duration delay) {
        Objects.requireNonNull(delay, "delay");
        if (delay.isNegative()) {
            throw new IllegalArgumentException("delay must not be negative");
        }
        return new StubResponse(status, headers, body, delay, drop, dropAfter);
    }

    /**
     * Sends only this many bytes of the body, and then closes the connection.
     *
     * <p>The headers still declare the full length of the body.
     *
     * @param bytes how much of the body to send, from 0 to the body's length minus 1
     * @return a copy of this response that is cut short
     */
    public StubResponse dropAfter(int bytes) {
        // A drop response has an empty body, so the range check would reject every value anyway;
        // this gives a clearer message.
        if (drop) {
            throw new IllegalStateException("drop() sends no response to cut off");
        }
        // For a 5-byte body only 0 to 4 are accepted; 5 would send the whole body, and an empty
        // body accepts no value at all.
        if (bytes < 0 || bytes >= body.length) {
            throw new IllegalArgumentException(
                    "dropAfter needs 0 to " + (body.length - 1) + " bytes of a " + body.length + "-byte body: " + bytes);
        }
        return new StubResponse(status, headers, body, delay, drop, bytes);
    }

    int statusCode() {
        return status;
    }

    List<String[]> headerList() {
        return headers;
    }

    byte[] bodyBytes() {
        return body;
    }

    Duration delayBefore() {
        return delay;
    }

    boolean drops() {
        return drop;
    }

    int bytesBeforeDrop() {
        return dropAfter;
    }

    @Override
    public String toString() {
        if (drop) {
            // A drop shows only its delay, because its status, headers and body are never sent.
            return "StubResponse[drop" + (delay.isZero() ? "" : " after " + delay.toMillis() + " ms") + "]";
        }
        return "StubResponse[" + status + ", " + headers.size() + (headers.size() == 1 ? " header, " : " headers, ")
                + body.length + " bytes" + (delay.isZero() ? "" : ", delay " + delay.toMillis() + " ms")
                + (dropAfter < 0 ? "" : ", drop after " + dropAfter + " bytes") + "]";
    }
}
