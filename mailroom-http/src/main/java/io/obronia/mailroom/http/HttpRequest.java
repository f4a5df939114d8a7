/*
 * An immutable outgoing request, assembled through a method-specific Builder and read by an
 * HttpEngine. The factory methods fix the method and URI, and the Builder constructor validates
 * the address with checkUri, which allows plain http only to literals accepted by
 * isLoopbackLiteral. header() filters names and values, then add() merges names that differ only
 * in case. The body methods replace the Content-Type and the bytes together. build() copies the
 * header lists into unmodifiable ones. summary() and toString() describe the request without
 * header values, query or body.
 */
package io.obronia.mailroom.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * An outgoing HTTP request: method, address, headers, body and timeouts.
 *
 * <p>Requests are assembled through one of the factories, which fix the method
 * and the address:
 *
 * <pre>
 * {@code
 * HttpRequest request = HttpRequest.post(URI.create("https://mail.example.com/send"))
 *     .header("Authorization", "Bearer " + token)
 *     .json("{\"to\":[\"person@example.net\"]}")
 *   .build();
 * }
 * </pre>
 *
 * <p>Credentials go in {@linkplain Builder#header headers}, never in the URI;
 * an address with user info or a fragment is rejected. Only {@code https} is
 * accepted, or {@code http} to a loopback literal.
 *
 * <p>{@link #summary()} and {@link #toString()} mask path segments holding an
 * {@code @} and never show header values, the query or the body.
 *
 * <h2>Thread safety</h2>
 * <p>Immutable once built; safe to share between threads.
 *
 * @see HttpResponse
 */
public final class HttpRequest {

    /** The connection timeout applied when the builder is not given one. */
    public static final Duration DEFAULT_CONNECT_TIMEOUT = Duration.ofSeconds(10);

    /** The read timeout applied when the builder is not given one. */
    public static final Duration DEFAULT_READ_TIMEOUT = Duration.ofSeconds(30);

    /** The JSON content type, with its charset declared. */
    private static final String JSON = "application/json; charset=utf-8";

    /** Headers the engine sets itself; {@link Builder#header} rejects them. */
    private static final Set<String> OWNED_HEADERS = new HashSet<String>(Arrays.asList(
        "access-control-request-headers", "access-control-request-method", "connection",
        "content-length", "content-transfer-encoding", "expect", "host", "keep-alive",
        "origin", "te", "trailer", "transfer-encoding", "upgrade", "via"));

    /** Dotted {@code 127.x.x.x} literals; the octets are range-checked separately. */
    private static final Pattern IPV4_LOOPBACK =
        Pattern.compile("127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");

    /**
     * One of POST, PUT, GET or DELETE, fixed by the factory that created the builder.
     */
    private final String method;
    private final URI uri;
    private final Map<String, List<String>> headers;
    /**
     * Null means the method sends no body (GET, DELETE). POST and PUT hold at least an empty
     * array, which is how hasBody() and the builder tell the two apart.
     */
    private final byte[] body;
    private final Duration connectTimeout;
    private final Duration readTimeout;

    private HttpRequest(Builder builder) {
        method = builder.method;
        uri = builder.uri;
        // Each value list is copied, so a builder reused after build() cannot change this request.
        // LinkedHashMap keeps first-added order.
        Map<String, List<String>> copy = new LinkedHashMap<String, List<String>>();
        for (Map.Entry<String, List<String>> entry : builder.headers.entrySet()) {
            copy.put(entry.getKey(), Collections.unmodifiableList(
                new ArrayList<String>(entry.getValue())));
        }
        headers = Collections.unmodifiableMap(copy);
        // Stored without another copy. The builder already cloned the caller's array and only ever
        // replaces it, never writes into it.
        body = builder.body;
        connectTimeout = builder.connectTimeout;
        readTimeout = builder.readTimeout;
    }

    /**
     * Starts a {@code POST} request.
     *
     * @param uri the absolute address: {@code https}, or {@code http} only
     *     on a loopback host
     * @return a builder
     * @throws NullPointerException if {@code uri} is {@code null}
     * @throws IllegalArgumentException if the address is not absolute, has a
     *     scheme other than https (http to a loopback host excepted), has no
     *     host, or carries user info or a fragment
     * @see #get
     */
    public static Builder post(URI uri) {
        // Validation runs in the Builder constructor, so a bad address throws here rather than at
        // build().
        return new Builder("POST", uri);
    }

    /**
     * Starts a {@code PUT} request.
     *
     * @param uri the absolute address: {@code https}, or {@code http} only
     *     on a loopback host
     * @return a builder
     * @throws NullPointerException if {@code uri} is {@code null}
     * @throws IllegalArgumentException if the address is not absolute, has a
     *     scheme other than https (http to a loopback host excepted), has no
     *     host, or carries user info or a fragment
     */
    public static Builder put(URI uri) {
        return new Builder("PUT", uri);
    }

    /**
     * Starts a {@code GET} request.
     *
     * @param uri the absolute address: {@code https}, or {@code http} only
     *     on a loopback host
     * @return a builder
     * @throws NullPointerException if {@code uri} is {@code null}
     * @throws IllegalArgumentException if the address is not absolute, has a
     *     scheme other than https (http to a loopback host excepted), has no
     *     host, or carries user info or a fragment
     */
    public static Builder get(URI uri) {
        return new Builder("GET", uri);
    }

    /**
     * Starts a {@code DELETE} request.
     *
     * @param uri the absolute address: {@code https}, or {@code http} only
     *     on a loopback host
     * @return a builder
     * @throws NullPointerException if {@code uri} is {@code null}
     * @throws IllegalArgumentException if the address is not absolute, has a
     *     scheme other than https (http to a loopback host excepted), has no
     *     host, or carries user info or a fragment
     */
    public static Builder delete(URI uri) {
        return new Builder("DELETE", uri);
    }

    /**
     * The HTTP method, e.g. {@code POST}.
     *
     * @return the method, never {@code null}
     */
    public String method() {
        return method;
    }

    /**
     * The absolute address.
     *
     * @return the URI, never {@code null}
     */
    public URI uri() {
        return uri;
    }

    /**
     * The request headers, in the order first added, each name with its
     * values in order.
     *
     * @return an unmodifiable map from header name to values, never
     *     {@code null}
     */
    public Map<String, List<String>> headers() {
        return headers;
    }

    /**
     * The first value of one header, matched case-insensitively.
     *
     * @param name the header name, compared ignoring case
     * @return the first value, or empty; never {@code null}
     */
    public Optional<String> header(String name) {
        Objects.requireNonNull(name, "name");
        // A linear scan, because keys keep their first spelling. The builder keeps one entry per
        // name ignoring case and adds a value whenever it creates a list, so the first match is
        // the only one and get(0) always exists.
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return Optional.of(entry.getValue().get(0));
            }
        }
        return Optional.empty();
    }

    /**
     * {@code true} when this request has a body. {@code POST} and {@code PUT}
     * requests always have one, possibly empty; {@code GET} and {@code DELETE}
     * have none.
     *
     * @return {@code true} when a body will be sent
     */
    public boolean hasBody() {
        return body != null;
    }

    /**
     * The body length in bytes: {@code 0} without a body.
     *
     * @return the length
     */
    public int bodyLength() {
        return body == null ? 0 : body.length;
    }

    /**
     * A copy of the body bytes, or an empty array without a body.
     *
     * @return the body bytes, never {@code null}
     */
    public byte[] body() {
        // Cloned so callers cannot alter the request's bytes; writeBody() avoids this copy.
        return body == null ? new byte[0] : body.clone();
    }

    /**
     * Writes the body to {@code out} without copying it. Does nothing for a
     * request without a body or with an empty one.
     *
     * @param out the destination, never {@code null}; not closed here
     * @throws NullPointerException if {@code out} is {@code null}
     * @throws IOException if writing fails
     */
    public void writeBody(OutputStream out) throws IOException {
        Objects.requireNonNull(out, "out");
        // An empty POST or PUT body writes nothing, while hasBody() still reports true for it.
        if (body != null && body.length > 0) {
            out.write(body);
        }
    }

    /**
     * The connection timeout — applied per request by the engine.
     *
     * @return the timeout
     */
    public Duration connectTimeout() {
        return connectTimeout;
    }

    /**
     * The read timeout — applied per request by the engine.
     *
     * @return the timeout
     */
    public Duration readTimeout() {
        return readTimeout;
    }

    /**
     * A one-line, header-free description:
     * {@code METHOD scheme://host[:port]/path}, with path segments holding an
     * {@code @} masked.
     *
     * @return the summary
     */
    public String summary() {
        String path = (uri.getPath() == null || uri.getPath().isEmpty()) ? "/" : uri.getPath();
        // checkUri guarantees a host and no user info
        String host = uri.getHost();
        return method + ' ' + uri.getScheme().toLowerCase(Locale.ROOT) + "://" + host
            + (uri.getPort() < 0 ? "" : ":" + uri.getPort())
            + maskAddresses(path);
    }

    /**
     * The request described safely: {@link #summary()} masks addresses
     * inside the path, the query is reduced to a flag, the body to its length,
     * and only header names are shown.
     *
     * @return the description
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(summary());
        if (uri.getRawQuery() != null) {
            s.append("?(query)");
        }
        s.append(" (");
        // A null body prints "no body", while an empty POST body prints "0 bytes", so the two
        // cases stay distinguishable.
        if (body != null) {
            s.append(body.length).append(body.length == 1 ? " byte" : " bytes");
        } else {
            s.append("no body");
        }
        if (!headers.isEmpty()) {
            s.append(", headers: ");
            boolean first = true;
            for (String name : headers.keySet()) {
                s.append(first ? "" : ", ").append(name);
                first = false;
            }
        }
        return s.append(')').toString();
    }

    /**
     * Replaces any path segment holding an {@code @} with {@code ***}.
     *
     * @param path the request target path
     * @return the masked path
     */
    static String maskAddresses(String path) {
        // nothing to mask
        if (path.indexOf('@') < 0) {
            return path;
        }
        String[] segments = path.split("/", -1);
        StringBuilder masked = new StringBuilder();
        for (int s = 0; s < segments.length; s++) {
            masked.append(s == 0 ? "" : "/")
                .append(segments[s].indexOf('@') >= 0 ? "***" : segments[s]);
        }
        return masked.toString();
    }

    private static URI checkUri(URI uri) {
        Objects.requireNonNull(uri, "uri");
        String scheme = uri.getScheme() == null ? null : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!"https".equals(scheme) && !"http".equals(scheme)) {
            throw new IllegalArgumentException("the address must be absolute https (or http "
                + "to a loopback host), not " + (scheme == null ? "a relative address" : scheme + ":"));
        }
        String host = uri.getHost();
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("the address has no valid host");
        }
        // The raw form is checked, so percent-encoded credentials are refused as well.
        if (uri.getRawUserInfo() != null) {
            throw new IllegalArgumentException(
                "the address must not hold user info; send credentials in a header");
        }
        if (uri.getRawFragment() != null) {
            throw new IllegalArgumentException("the address must not have a fragment");
        }
        // plain http only to a loopback literal, so nothing leaves the machine unencrypted
        if ("http".equals(scheme) && !isLoopbackLiteral(host)) {
            throw new IllegalArgumentException(
                "plain http is only allowed to a loopback host (localhost, 127.x.x.x, [::1]); use https for "
                    + host);
        }
        return uri;
    }

    /**
     * Recognises loopback literals as {@link URI#getHost()} gives them:
     * {@code localhost}, the IPv4 {@code 127.0.0.0/8} block and a bracketed
     * IPv6 loopback, compared on its real value so {@code [::0:1]} counts too.
     *
     * <p>A hostname that merely resolves to loopback does not qualify.
     *
     * @param host the host as exposed by {@link URI#getHost()}
     * @return {@code true} for a loopback literal
     */
    static boolean isLoopbackLiteral(String host) {
        // Lower-casing lets LOCALHOST match.
        String h = host.toLowerCase(Locale.ROOT);
        if (h.equals("localhost")) {
            return true;
        }
        if (IPV4_LOOPBACK.matcher(h).matches()) {
            for (String part : h.split("\\.")) {
                if (Integer.parseInt(part) > 255) {
                    return false; // e.g. 127.999.0.1
                }
            }
            return true;
        }
        // a bracketed IPv6 literal; InetAddress parses literals without a DNS query
        if (h.startsWith("[") && h.endsWith("]") && h.indexOf(':') > 0) {
            try {
                // The brackets are stripped first. Requiring a colon keeps bracketed text that is
                // not IPv6 from being handed to getByName as a hostname to resolve.
                return InetAddress
                    .getByName(h.substring(1, h.length() - 1)).isLoopbackAddress();
            } catch (UnknownHostException ignored) {
                // A malformed literal is treated as not loopback, so checkUri refuses plain http
                // to it.
                return false;
            }
        }
        return false;
    }

    /** An RFC 9110 token (header name, HTTP method, scheme). */
    private static boolean isToken(String name) {
        if (name.isEmpty()) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Letters, digits and the listed punctuation only. Spaces, colons, control characters
            // and non-ASCII letters fail, so a name cannot end the header line early.
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                || (c >= '0' && c <= '9') || "!#$%&'*+-.^_`|~".indexOf(c) >= 0;
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** {@code true} if the value has a control character other than tab. */
    private static boolean hasControl(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Tab is allowed as whitespace inside a value. CR, LF and the other C0 and C1 controls
            // are refused, so a value cannot start a new header line.
            if (c != '\t' && Character.isISOControl(c)) {
                return true;
            }
        }
        return false;
    }

    private static Duration checkTimeout(String what, Duration timeout) {
        Objects.requireNonNull(timeout, what);
        // The range keeps the timeout within int milliseconds. Duration.ofNanos(500) has toMillis
        // 0 and is refused, and so is a negative duration.
        if (timeout.isNegative() || timeout.toMillis() < 1 || timeout.toMillis() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(what + " must be from 1 ms to "
                + Integer.MAX_VALUE + " ms");
        }
        return timeout;
    }

    /**
     * Builds one {@link HttpRequest}.
     *
     * <p>Builders are not thread-safe.
     */
    public static final class Builder {

        private final String method;
        private final URI uri;
        private final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
        /**
         * Lets add() and body() find an existing header whatever its case.
         */
        private final Map<String, String> names = new TreeMap<String, String>(); // lower-cased name to first-seen spelling
        /**
         * Null for GET and DELETE. The constructor gives POST and PUT an empty array, so body()
         * tests this field to decide whether the method accepts a body at all.
         */
        private byte[] body;
        /**
         * Defaults apply unless connectTimeout or readTimeout replaces them; both are validated by
         * checkTimeout.
         */
        private Duration connectTimeout = DEFAULT_CONNECT_TIMEOUT;
        private Duration readTimeout = DEFAULT_READ_TIMEOUT;

        private Builder(String method, URI uri) {
            this.method = method;
            this.uri = checkUri(uri);
            // Exact uppercase comparison is enough because only the factories supply the method.
            if (method.equals("POST") || method.equals("PUT")) {
                body = new byte[0];
            }
        }

        /**
         * Adds a header value.
         *
         * <p>{@code Host}, {@code Content-Length}, framing fields and CORS
         * preflight headers are owned by the HTTP engine and rejected here;
         * {@code Content-Type} is set through the body methods. Calling this
         * twice with the same name (compared ignoring case) keeps <em>both</em>
         * values, in order, under the first spelling of the name.
         *
         * @param name the header name, never {@code null}
         * @param value the header value, never {@code null}
         * @return this builder
         * @throws NullPointerException if any argument is {@code null}
         * @throws IllegalArgumentException if the name is not a token, is owned
         *     by the engine or is {@code Content-Type}, or the value carries a
         *     control character
         */
        public Builder header(String name, String value) {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(value, "value");
            if (!isToken(name)) {
                throw new IllegalArgumentException("the header name is not an HTTP token");
            }
            String lower = name.toLowerCase(Locale.ROOT);
            // The check uses the lower-cased name, so Host, HOST and host are all refused.
            if (OWNED_HEADERS.contains(lower)) {
                throw new IllegalArgumentException(
                    "the engine sets the " + name + " header itself");
            }
            // Content-Type is refused here so it only ever arrives with a body, and body() can
            // then replace it as a single entry.
            if (lower.equals("content-type")) {
                throw new IllegalArgumentException(
                    "set Content-Type with body(contentType, bytes) or json(text)");
            }
            if (hasControl(value)) {
                throw new IllegalArgumentException("the value of the " + name
                    + " header has a control character (CR, LF or similar)");
            }
            add(name, value);
            return this;
        }

        /**
         * Sets the raw body and its {@code Content-Type}, replacing any earlier
         * one. The array is copied.
         *
         * @param contentType the {@code Content-Type} value
         * @param body the body bytes, never {@code null}
         * @return this builder
         * @throws NullPointerException if any argument is {@code null}
         * @throws IllegalArgumentException if the method has no body, or the
         *     content type is empty or carries a control character
         */
        public Builder body(String contentType, byte[] body) {
            Objects.requireNonNull(contentType, "contentType");
            Objects.requireNonNull(body, "body");
            // this.body is null only for GET and DELETE, so this is where the method is checked.
            if (this.body == null) {
                throw new IllegalArgumentException(method + " requests have no body");
            }
            // trim() lets a value made only of spaces count as empty.
            if (contentType.trim().isEmpty() || hasControl(contentType)) {
                throw new IllegalArgumentException(
                    "the content type must be non-empty, without control characters");
            }
            // Removes an earlier Content-Type from both maps, so a second body() or json() call
            // replaces it. Otherwise add() would append a second value under the old spelling.
            String existing = names.remove("content-type");
            if (existing != null) {
                headers.remove(existing);
            }
            // Always stored under the spelling Content-Type, since the previous entry was removed
            // above.
            add("Content-Type", contentType);
            this.body = body.clone();
            return this;
        }

        /**
         * Sends the given text as {@code application/json; charset=utf-8}.
         *
         * @param json the JSON text, never {@code null}
         * @return this builder
         * @throws NullPointerException if {@code json} is {@code null}
         */
        public Builder json(String json) {
            Objects.requireNonNull(json, "json");
            // Encoded as UTF-8 to match the charset declared in JSON.
            return body(JSON, json.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Sends the given bytes as {@code application/json; charset=utf-8}.
         * The array is copied.
         *
         * @param utf8Json the JSON text encoded in UTF-8, never {@code null}
         * @return this builder
         * @throws NullPointerException if {@code utf8Json} is {@code null}
         */
        public Builder json(byte[] utf8Json) {
            Objects.requireNonNull(utf8Json, "utf8Json");
            return body(JSON, utf8Json);
        }

        /**
         * Overrides the connection timeout.
         *
         * @param timeout the timeout, from 1 to {@link Integer#MAX_VALUE}
         *     milliseconds, never {@code null}
         * @return this builder
         * @throws NullPointerException if {@code timeout} is {@code null}
         * @throws IllegalArgumentException if the timeout is below 1 ms or
         *     beyond {@code int} milliseconds
         */
        public Builder connectTimeout(Duration timeout) {
            connectTimeout = checkTimeout("connectTimeout", timeout);
            return this;
        }

        /**
         * Overrides the read timeout.
         *
         * @param timeout the timeout, from 1 to {@link Integer#MAX_VALUE}
         *     milliseconds, never {@code null}
         * @return this builder
         * @throws NullPointerException if {@code timeout} is {@code null}
         * @throws IllegalArgumentException if the timeout is below 1 ms or
         *     beyond {@code int} milliseconds
         */
        public Builder readTimeout(Duration timeout) {
            readTimeout = checkTimeout("readTimeout", timeout);
            return this;
        }

        /**
         * Creates an immutable request.
         *
         * @return a request
         */
        public HttpRequest build() {
            return new HttpRequest(this);
        }

        private void add(String name, String value) {
            String lower = name.toLowerCase(Locale.ROOT);
            // Example: header("X-Tag", "a") then header("x-tag", "b") leaves one entry, X-Tag,
            // holding [a, b].
            String canonical = names.get(lower);
            if (canonical == null) {
                canonical = name;
                names.put(lower, canonical);
                // A list is created only here and filled on the next line, so every list in
                // headers holds at least one value.
                headers.put(canonical, new ArrayList<String>());
            }
            headers.get(canonical).add(value);
        }
    }
}
