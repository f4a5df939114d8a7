/*
 * Sends an HttpRequest through java.net.http and turns the result into an HttpResponse, or into a
 * SendFailedException that says whether the provider may already have received the request.
 * Clients are created lazily, one per connect timeout, and all share a proxy selector that defers
 * to the JVM default on every lookup. execute waits on an asynchronous exchange against an overall
 * deadline and sorts any I/O failure by walking its cause chain. close marks the engine closed and
 * closes the cached clients, after which execute refuses to run.
 */
package io.obronia.mailroom.http;

import io.obronia.mailroom.FailureKind;
import io.obronia.mailroom.SendFailedException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.nio.channels.UnresolvedAddressException;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

/**
 * {@link HttpEngine} over {@code java.net.http.HttpClient}: HTTP/1.1 and no automatic
 * redirects. One client is kept per connect timeout.
 *
 * <p>Proxies follow the JVM's default proxy selector, read at each call.</p>
 */
final class HttpClientEngine implements HttpEngine {

    /**
     * The selector the clients are built with. It delegates to whatever selector is the JVM
     * default at the time of the call, and to no proxy when there is none.
     */
    private static final ProxySelector JVM_PROXIES = new ProxySelector() {
        @Override
        public List<Proxy> select(URI uri) {
            // The default is read at every lookup rather than captured, so a
            // ProxySelector.setDefault made after a client was built still applies to that client.
            ProxySelector current = ProxySelector.getDefault();
            return current == null ? List.of(Proxy.NO_PROXY) : current.select(uri);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException iae) {
            ProxySelector current = ProxySelector.getDefault();
            if (current != null) {
                current.connectFailed(uri, sa, iae);
            }
        }
    };

    /**
     * Clients are keyed by connect timeout because HttpClient fixes that timeout per client;
     * requests with equal timeouts share one client and its connections.
     */
    private final ConcurrentHashMap<Duration, HttpClient> clients = new ConcurrentHashMap<>();
    /**
     * The field is volatile so that a close on one thread is seen by execute on another.
     */
    private volatile boolean closed;

    @Override
    public String name() {
        return "httpclient";
    }

    @Override
    public HttpResponse execute(HttpRequest request) {
        Objects.requireNonNull(request, "request");
        if (closed) {
            throw new IllegalStateException("this HttpEngine is closed");
        }
        // computeIfAbsent builds each client once, even when several threads ask for the same
        // timeout at the same time.
        HttpClient client = clients.computeIfAbsent(request.connectTimeout(), HttpClientEngine::newClient);

        // The read timeout becomes the per-request timeout of java.net.http.
        java.net.http.HttpRequest.Builder builder = java.net.http.HttpRequest.newBuilder(request.uri())
                .timeout(request.readTimeout())
                .method(request.method(), request.hasBody()
                        ? java.net.http.HttpRequest.BodyPublishers.ofByteArray(request.body())
                        : java.net.http.HttpRequest.BodyPublishers.noBody());
        // Each value of a multi-valued header is added on its own, so repeated headers are kept.
        request.headers().forEach((name, values) -> values.forEach(value -> builder.header(name, value)));

        CompletableFuture<java.net.http.HttpResponse<byte[]>> exchange =
                client.sendAsync(builder.build(), java.net.http.HttpResponse.BodyHandlers.ofByteArray());
        // the overall deadline: the connect timeout plus twice the read timeout
        long deadlineMillis = request.connectTimeout().toMillis()
                + 2 * request.readTimeout().toMillis();
        // With a 5 s connect timeout and a 10 s read timeout the wait is capped at 25000 ms; past
        // that the exchange is cancelled and reported as an ambiguous failure.
        try {
            java.net.http.HttpResponse<byte[]> response =
                    exchange.get(deadlineMillis, TimeUnit.MILLISECONDS);
            return HttpResponse.of(response.statusCode(), response.headers().map(), response.body());
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // An I/O error counts as ambiguous unless the cause chain shows that no connection was
            // made; a ConnectException gives UNAVAILABLE, and an IOException with no connect-type
            // cause gives UNKNOWN_OUTCOME.
            if (cause instanceof IOException io) {
                throw failure(request, !beforeConnected(io), io);
            }
            // Unchecked causes are unwrapped from the ExecutionException and propagate unchanged
            // rather than as send failures.
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            // Any other cause, such as an Error, is wrapped in an IOException and treated as
            // ambiguous.
            throw failure(request, true, new IOException(cause));
        } catch (TimeoutException e) {
            // Cancelling stops the wait, but the request may already be out, so the outcome is
            // reported as ambiguous.
            exchange.cancel(true);
            throw failure(request, true, new IOException("the response body didn't arrive within the read timeout"));
        } catch (InterruptedException e) {
            exchange.cancel(true);
            // The interrupt flag is restored so that callers further up still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw failure(request, true, new IOException("interrupted while waiting for the response"));
        }
    }

    @Override
    public void close() {
        // The flag is set first so that new execute calls are refused while the cached clients are
        // being closed.
        closed = true;
        clients.values().forEach(HttpClient::close);
        clients.clear();
    }

    private static HttpClient newClient(Duration connectTimeout) {
        // HTTP/1.1 only and no redirects, so a 3xx reaches the caller as a response instead of
        // being followed.
        return HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NEVER)
                .proxy(JVM_PROXIES)
                .connectTimeout(connectTimeout)
                .build();
    }

    /**
     * Whether the failure came before the request could have been sent: anywhere in the cause
     * chain, a refused or timed-out connection, a TLS failure, an unresolved host, or a failed
     * proxy tunnel.
     */
    private static boolean beforeConnected(IOException failure) {
        // The loop walks down to the root cause, because the exception that shows a connect
        // failure can be wrapped in an outer IOException.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof ConnectException
                    || cause instanceof HttpConnectTimeoutException
                    || cause instanceof SSLException
                    || cause instanceof UnresolvedAddressException
                    || cause instanceof UnknownHostException) {
                return true;
            }
            // a failed CONNECT through a proxy arrives as a plain IOException, recognisable only
            // by its message
            String message = cause.getMessage();
            if (message != null && message.startsWith("Tunnel failed")) {
                return true;
            }
        }
        return false;
    }

    private static SendFailedException failure(HttpRequest request, boolean ambiguous, IOException cause) {
        // A refused connection, for example, gives kind UNAVAILABLE and a message of the form
        // summary + " failed before the request was sent: ConnectException: ...".
        String outcome = ambiguous
                ? " failed after the request was sent; the provider may have accepted it: "
                : " failed before the request was sent: ";
        // the exception chain keeps the original; its text travels through log sinks, so a query
        // string (which can carry credentials) is kept out of it
        String causeMessage = cause.getMessage() == null ? "" : ": " + hideQuery(request, cause.getMessage());
        return SendFailedException.builder(
                        ambiguous ? FailureKind.UNKNOWN_OUTCOME : FailureKind.UNAVAILABLE,
                        request.summary() + outcome + cause.getClass().getSimpleName() + causeMessage)
                .cause(cause)
                .build();
    }

    /** Replaces the request's raw query in {@code message} with a placeholder. */
    private static String hideQuery(HttpRequest request, String message) {
        String query = request.uri().getRawQuery();
        // An empty query is skipped because String.replace with an empty target would insert the
        // placeholder between every character; a query a=1&b=2 that appears in the message becomes
        // (query).
        return query == null || query.isEmpty() ? message : message.replace(query, "(query)");
    }
}
