/*
 * Runs a real HTTP server on the loopback interface that answers each incoming request with the
 * next scripted StubResponse, or with a fallback once the script is empty, and records every
 * request. The test thread queues responses with enqueue and otherwise and reads results through
 * requests and lastRequest. Handler threads from a private cached pool poll the shared queue and
 * append to the shared request list, so both collections are concurrent and the fallback is
 * volatile. A response can wait, send headers and a body, cut the body short, or close the
 * connection without sending anything. close stops the server and its threads once, however often
 * it is called.
 */
package io.obronia.mailroom.tck;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A stub HTTP server for tests of HTTP mail transports, bound to the loopback address on
 * a free port.
 *
 * <p>It serves a queue of scripted {@link StubResponse}s (one request takes the next one)
 * and records every request it receives, so a test can check what a transport put on the
 * wire.
 *
 * <p>{@link #refusedUri()} supplies an address that refuses connections, for the tests
 * that need a host with no web server behind it.
 */
public final class StubHttpServer implements AutoCloseable {

    /**
     * Shared by every server in the JVM, so handler thread names stay distinct across servers.
     */
    private static final AtomicInteger THREADS = new AtomicInteger();

    private final HttpServer server;
    private final ExecutorService executor;
    private final URI baseUri;
    /**
     * Handler threads take from this with poll, so each scripted response goes to exactly one
     * request even when requests arrive at the same time.
     */
    private final Queue<StubResponse> script = new ConcurrentLinkedQueue<>();
    /**
     * Appended to by handler threads while the test thread reads, so it is a copy-on-write list.
     */
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Volatile because the test thread sets it and handler threads read it.
     */
    private volatile StubResponse otherwise = StubResponse.status(200);

    private StubHttpServer() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 asks the kernel for a free one; the chosen port is what baseUri reports.
        this.server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        // A cached pool adds a thread per concurrent exchange, so one delayed response does not
        // hold up the others; the threads are daemons, so a server left unclosed does not keep the
        // JVM running.
        this.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, "mailroom-stub-http-" + THREADS.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        // The root context matches every request path, so all requests reach handle whatever path
        // they use.
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                StubHttpServer.this.handle(exchange);
            }
        });
        server.start();
        // The port is read back from the bound address because port 0 was requested.
        this.baseUri = uriFor(loopback, server.getAddress().getPort());
    }

    /**
     * Starts a stub server on a free loopback port.
     *
     * @return the running server
     */
    public static StubHttpServer start() {
        try {
            return new StubHttpServer();
        } catch (IOException e) {
            // A bind failure surfaces as an UncheckedIOException, so callers need not declare
            // IOException.
            throw new UncheckedIOException("could not start the stub HTTP server", e);
        }
    }

    /**
     * A URI that refuses connections: nothing listens at it.
     *
     * <p>A listener is bound to find a free port and then closed, so a connection to the
     * address is refused rather than timed out.
     *
     * @return a refused loopback address
     */
    public static URI refusedUri() {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // try-with-resources closes the socket before the method returns, so the port is unbound
        // when the URI reaches the caller.
        try (ServerSocket socket = new ServerSocket(0, 1, loopback)) {
            return uriFor(loopback, socket.getLocalPort());
        } catch (IOException e) {
            throw new UncheckedIOException("could not find a free port", e);
        }
    }

    /**
     * The root of the server, to hand to the transport as its endpoint.
     *
     * @return <code>http://127.0.0.1:port</code> for an IPv4 address, and
     *         <code>http://[::1]:port</code> for an IPv6 one
     */
    public URI baseUri() {
        return baseUri;
    }

    /**
     * The endpoint for a path of the server.
     *
     * <p>The query is part of the path: <code>uri("/send?account=1")</code>.
     *
     * @param pathAndQuery the part of the endpoint after the host and port; starts with <code>/</code>
     * @return that path on this server
     */
    public URI uri(String pathAndQuery) {
        Objects.requireNonNull(pathAndQuery, "pathAndQuery");
        if (!pathAndQuery.startsWith("/")) {
            throw new IllegalArgumentException("the path must start with /: " + pathAndQuery);
        }
        return URI.create(baseUri + pathAndQuery);
    }

    /**
     * Queues responses. Each request takes the next one, in the order they were queued.
     *
     * @param responses what to answer, in order
     * @return this server
     */
    public StubHttpServer enqueue(StubResponse... responses) {
        // A null array or a null element throws NullPointerException; the elements before a null
        // one are already queued by then.
        for (StubResponse response : Objects.requireNonNull(responses, "responses")) {
            script.add(Objects.requireNonNull(response, "response"));
        }
        return this;
    }

    /**
     * What to answer when the queued responses are used up.
     *
     * <p>By default, a <code>200</code> with an empty body.
     *
     * @param response what the spare requests are answered with
     * @return this server
     */
    public StubHttpServer otherwise(StubResponse response) {
        this.otherwise = Objects.requireNonNull(response, "response");
        return this;
    }

    /**
     * The requests received so far, oldest first.
     *
     * @return a copy of them
     */
    public List<RecordedRequest> requests() {
        // A copy, so requests arriving later do not change the list the caller holds.
        return new ArrayList<>(requests);
    }

    /**
     * How many requests have been received.
     *
     * @return the count
     */
    public int requestCount() {
        return requests.size();
    }

    /**
     * The most recent request, for the common case of a client that sends one.
     *
     * @return the last request
     * @throws IllegalStateException when none has been received
     */
    public RecordedRequest lastRequest() {
        // Works on one copy, so the emptiness check and the get see the same list while handler
        // threads keep appending.
        List<RecordedRequest> copy = requests();
        if (copy.isEmpty()) {
            throw new IllegalStateException("the stub server has received no request");
        }
        return copy.get(copy.size() - 1);
    }

    /**
     * Forgets the recorded requests and the queued responses, and restores the default
     * fallback response.
     *
     * @return this server
     */
    public StubHttpServer reset() {
        script.clear();
        requests.clear();
        otherwise = StubResponse.status(200);
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public void close() {
        // compareAndSet lets only the first call stop anything. stop(0) does not wait for
        // exchanges in progress, and shutdownNow interrupts handler threads, such as one sleeping
        // in a delay.
        if (closed.compareAndSet(false, true)) {
            server.stop(0);
            executor.shutdownNow();
        }
    }

    @Override
    public String toString() {
        int count = requests.size();
        return "StubHttpServer[" + baseUri + ", " + count + (count == 1 ? " request, " : " requests, ")
                + script.size() + " scripted left" + (closed.get() ? ", closed" : "") + "]";
    }

    /**
     * Reads and records the request first, then picks the response, waits, and then either closes
     * without answering or sends the headers and body. The exchange is closed on every path.
     */
    private void handle(HttpExchange exchange) {
        try {
            // The whole body is read before the request is recorded, so a recorded request always
            // carries its complete body.
            byte[] body = readAll(exchange.getRequestBody());
            URI uri = exchange.getRequestURI();
            // The raw path and query keep their percent-escapes, so a test sees them as the
            // transport sent them.
            requests.add(new RecordedRequest(exchange.getRequestMethod(), uri.getRawPath(),
                    uri.getRawQuery(), exchange.getRequestHeaders(), body));

            // The script takes precedence; the fallback answers only once the script is empty.
            StubResponse response = script.poll();
            if (response == null) {
                response = otherwise;
            }
            // The delay also applies to a drop, so a delayed drop closes the connection only after
            // waiting.
            if (!response.delayBefore().isZero()) {
                Thread.sleep(response.delayBefore().toMillis());
            }
            // Returning before sendResponseHeaders means no status line is sent; the finally block
            // then closes the connection.
            if (response.drops()) {
                return;                               // close without a response
            }
            for (String[] header : response.headerList()) {
                exchange.getResponseHeaders().add(header[0], header[1]);
            }
            byte[] bytes = response.bodyBytes();
            // A length of -1 sends the response without a body.
            exchange.sendResponseHeaders(response.statusCode(), bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                OutputStream out = exchange.getResponseBody();
                // -1 means the whole body. For a 10-byte body with dropAfter(4), the declared
                // length is 10 but only 4 bytes are written before the close, so the client is 6
                // bytes short.
                int length = response.bytesBeforeDrop() < 0 ? bytes.length : response.bytesBeforeDrop();
                out.write(bytes, 0, length);
                out.flush();
            }
        } catch (IOException e) {
            // The connection failed; the exchange is over.
        } catch (InterruptedException e) {
            // Restores the interrupt flag (set by shutdownNow during a delay); no response is sent
            // and finally still closes the exchange.
            Thread.currentThread().interrupt();
        } finally {
            exchange.close();
        }
    }

    /**
     * Reads until end of stream, so the request body is never truncated.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * getHostAddress gives the numeric literal, so the URI never depends on a name lookup.
     */
    private static URI uriFor(InetAddress address, int port) {
        String host = address.getHostAddress();
        // An IPv6 literal has to be bracketed to take a port.
        return URI.create("http://" + (address instanceof Inet6Address ? "[" + host + "]" : host)
                + ":" + port);
    }
}
