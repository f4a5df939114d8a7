/*
 * Checks that both HTTP engines post a JSON request and read back status, headers and a JSON body.
 * It also checks that a refused connection counts as UNAVAILABLE for both engines, and it checks
 * HttpRequest's checks on URI, header names and header values. Before each test a loopback
 * HttpServer starts on a free port and echoes the request as JSON. The shared check method then
 * compares that echo against the request it sent. The server stops after each test.
 */
package io.obronia.mailroom.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import io.obronia.mailroom.FailureKind;
import io.obronia.mailroom.SendFailedException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HttpEnginesTest {

    private HttpServer server;
    private URI uri;

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the system pick a free port on loopback, and a backlog of 0 takes the system
        // default; the real port is read back below for the URI.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // Echoes the method, the API key and the body back, as a 202 with a JSON body.
        server.createContext("/send", exchange -> {
            byte[] request = exchange.getRequestBody().readAllBytes();
            // The echo splices the raw request body in as the value of "got", so the answer is
            // valid JSON only because check always sends a JSON object.
            String answer = "{\"method\":\"" + exchange.getRequestMethod() + "\",\"key\":\""
                    + exchange.getRequestHeaders().getFirst("X-Api-Key") + "\",\"type\":\""
                    + exchange.getRequestHeaders().getFirst("Content-Type") + "\",\"got\":"
                    + new String(request, StandardCharsets.UTF_8) + "}";
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Request-Id", "r-1");
            // Passing body.length fixes the Content-Length, so the engine reads exactly this many
            // bytes after the headers.
            exchange.sendResponseHeaders(202, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The URI is built from the port the server actually bound, since port 0 was only a
        // request for any free one.
        uri = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/send");
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void theDefaultEnginePostsJson() {
        try (HttpEngine engine = HttpEngines.load()) {
            assertEquals("httpclient", engine.name());
            check(engine);
        }
    }

    @Test
    void theUrlConnectionEnginePostsJson() {
        try (HttpEngine engine = HttpEngines.urlConnection()) {
            assertEquals("urlconnection", engine.name());
            check(engine);
        }
    }

    private void check(HttpEngine engine) {
        HttpResponse response = engine.execute(HttpRequest.post(uri)
                .header("X-Api-Key", "k-1")
                .json("{\"to\":[\"a@example.com\"]}")
                .build());
        assertEquals(202, response.statusCode());
        // The server set X-Request-Id but the lookup uses lowercase, so this also checks that
        // response header names match without regard to case.
        assertEquals("r-1", response.header("x-request-id").orElseThrow());
        JsonValue body = response.json();
        assertEquals("POST", body.get("method").asString().orElseThrow());
        assertEquals("k-1", body.get("key").asString().orElseThrow());
        // json() set the Content-Type, charset included, and the echo hands back exactly what the
        // engine put on the wire.
        assertEquals("application/json; charset=utf-8", body.get("type").asString().orElseThrow());
        assertEquals("a@example.com", body.get("got").get("to").get(0).asString().orElseThrow());
    }

    @Test
    void aRefusedConnectionIsUnavailable() throws IOException {
        URI refused;
        // The socket claims a free port and is closed as the try ends, so nothing listens there
        // when the engines connect and the connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            refused = URI.create("http://127.0.0.1:" + socket.getLocalPort() + "/send");
        }
        for (HttpEngine engine : new HttpEngine[] {HttpEngines.load(), HttpEngines.urlConnection()}) {
            try (engine) {
                SendFailedException e = assertThrows(SendFailedException.class, () -> engine.execute(
                        HttpRequest.post(refused).json("{}").connectTimeout(Duration.ofSeconds(2)).build()));
                assertEquals(FailureKind.UNAVAILABLE, e.kind(), engine.name() + ": " + e.getMessage());
            }
        }
    }

    @Test
    void plainHttpIsOnlyForLoopback() {
        // Plain http to a host other than loopback is refused as soon as post() is called, before
        // any header or body is given.
        assertThrows(IllegalArgumentException.class, () -> HttpRequest.post(URI.create("http://mail.example.com/send")));
        assertThrows(IllegalArgumentException.class, () -> HttpRequest.post(uri).header("Host", "x"));
        assertThrows(IllegalArgumentException.class, () -> HttpRequest.post(uri).header("X-A", "a\r\nB: c"));
        // The summary keeps the method, scheme, host and first path segment, masks the segment
        // holding the address with *** and drops the query with its key.
        assertEquals("POST https://mail.example.com/v1/***", HttpRequest.post(
                URI.create("https://mail.example.com/v1/ada@example.com?key=s")).build().summary());
    }
}
