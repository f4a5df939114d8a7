package io.obronia.mailroom.http;

/**
 * Executes HTTP requests, hiding the choice of transport behind one call.
 *
 * <h2>The contract</h2>
 * <ul>
 *   <li>{@link #execute(HttpRequest)} does not throw for an HTTP error status —
 *       a {@code 401}, a {@code 429} and a {@code 500} all come back as an
 *       {@link HttpResponse}, because the caller decides what a response
 *       means. It throws only when no response was read.</li>
 *   <li>Every request carries its own timeouts ({@link HttpRequest#connectTimeout},
 *       {@link HttpRequest#readTimeout}); an engine applies them per
 *       request.</li>
 * </ul>
 *
 * <h2>Writing an engine</h2>
 * <p>Register the implementation through
 * {@code META-INF/services/io.obronia.mailroom.http.HttpEngine}; see
 * {@link HttpEngines}.
 *
 * <h2>Thread safety</h2>
 * <p>{@link #execute(HttpRequest)} may be called concurrently and must be thread-safe.
 *
 * @see UrlConnectionEngine
 */
public interface HttpEngine extends AutoCloseable {

    /**
     * A short identifier for diagnostics.
     *
     * @return the engine's name, never {@code null}
     */
    String name();

    /**
     * Executes one request, returning the response for any HTTP status and
     * throwing only when no response was read.
     *
     * @param request the request to execute
     * @return the response, for success and failure statuses alike
     */
    HttpResponse execute(HttpRequest request);

    /**
     * Releases the engine's resources. The default implementation does nothing.
     */
    @Override
    default void close() {
    }
}
