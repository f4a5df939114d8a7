/*
 * Performs one HTTP exchange per execute call on a fresh HttpURLConnection. It configures the
 * connection from the request, streams any body, then reads status, headers and the full body into
 * an HttpResponse. Two flags track progress: sent marks when the request counts as out, and done
 * marks a clean finish. failure maps any IOException according to sent, and the finally block
 * disconnects whenever done was not reached. headers, checkLength and readAll serve only the
 * reading phase.
 */
package io.obronia.mailroom.http;

import io.obronia.mailroom.FailureKind;
import io.obronia.mailroom.SendFailedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

// An HttpEngine on the JDK's java.net.HttpURLConnection. A connection is disconnected only when
// the exchange did not complete cleanly.
final class UrlConnectionEngine implements HttpEngine {

  UrlConnectionEngine() {
    JdkHttpLogging.guard();
  }

  @Override
  public String name() {
    return "urlconnection";
  }

  @Override
  public HttpResponse execute(HttpRequest request) {
    Objects.requireNonNull(request, "request");
    JdkHttpLogging.guard();
    HttpURLConnection conn = null;
    boolean sent = false;
    boolean done = false;
    try {
      URLConnection opened = request.uri().toURL().openConnection();
      if (!(opened instanceof HttpURLConnection)) { // a custom handler for the scheme; not our kind
        throw new IOException("not an HTTP connection: " + opened.getClass().getName());
      }
      conn = (HttpURLConnection) opened;
      conn.setRequestMethod(request.method());
      // Redirects are not followed, so a 3xx comes back to the caller as the response.
      conn.setInstanceFollowRedirects(false);
      conn.setUseCaches(false);
      // HttpURLConnection takes timeouts as int milliseconds.
      conn.setConnectTimeout((int) request.connectTimeout().toMillis());
      conn.setReadTimeout((int) request.readTimeout().toMillis());
      for (Map.Entry<String, List<String>> header : request.headers().entrySet()) {
        for (String value : header.getValue()) {
          conn.addRequestProperty(header.getKey(), value);
        }
      }
      if (request.hasBody()) {
        conn.setDoOutput(true);
        // The length is declared up front, so the body streams without being buffered, and the
        // bytes writeBody produces must match bodyLength.
        conn.setFixedLengthStreamingMode(request.bodyLength());
      }
      conn.connect();
      if (request.hasBody()) {
        OutputStream out = conn.getOutputStream();
        request.writeBody(out);
        // Set before close, so a failure while closing counts as an unknown outcome; a failure
        // inside writeBody itself still leaves sent false.
        sent = true; // the body is on the wire
        out.close(); // flush before listening for the response
      } else {
        sent = true; // the request is on the wire
      }
      int status = conn.getResponseCode();
      if (status < 0) {
        // -1 means the response could not be read as HTTP.
        throw new IOException("the response had no valid HTTP status line");
      }
      Map<String, List<String>> headers = headers(conn);
      // Error statuses deliver their body through getErrorStream, which can be null, giving an
      // empty body.
      InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
      byte[] body;
      if (in == null) {
        body = new byte[0];
      } else {
        body = readAll(in);
        // Checked only after the whole stream is read, so a truncated body surfaces as an
        // IOException after sending and maps to UNKNOWN_OUTCOME.
        checkLength(conn, status, body.length);
      }
      HttpResponse response = HttpResponse.of(status, headers, body);
      done = true; // everything was consumed to a clean end; the connection is left open
      return response;
    } catch (IOException e) {
      // Only IOException is mapped here; other exceptions propagate unchanged, though the finally
      // block still disconnects.
      throw failure(request, sent, e);
    } finally {
      if (!done && conn != null) {
        // the exchange failed part way, so the connection is not kept
        conn.disconnect();
      }
    }
  }

  // Once the request is on the wire the provider may have accepted it, so the outcome is unknown;
  // before that, the provider is treated as unavailable.
  private static SendFailedException failure(HttpRequest request, boolean sent, IOException e) {
    String what = sent
        ? " failed after the request was sent; the provider may have accepted it: "
        : " failed before the request was sent: ";
    String message = request.summary() + what + e.getClass().getSimpleName()
        + (e.getMessage() == null ? "" : ": " + e.getMessage());
    // A refused connect produces UNAVAILABLE, with the summary, the before-sending phrase and the
    // exception's simple name and message joined into the message.
    return SendFailedException.builder(sent
            ? FailureKind.UNKNOWN_OUTCOME
            : FailureKind.UNAVAILABLE, message)
        .cause(e).build();
  }

  // Every response header in wire order, including repeats; entries without a key (the status
  // line) are skipped. Values stay raw.
  private static Map<String, List<String>> headers(HttpURLConnection conn) {
    Map<String, List<String>> headers = new LinkedHashMap<>();
    // The status line comes back with a null key and is skipped, and the loop ends at the first
    // index with no value. Keys keep their exact case, so differently cased names become separate
    // entries.
    for (int i = 0; ; i++) {
      String value = conn.getHeaderField(i);
      if (value == null) {
        return headers;
      }
      String name = conn.getHeaderFieldKey(i);
      if (name == null) {
        continue;
      }
      List<String> values = headers.get(name);
      if (values == null) {
        values = new ArrayList<>();
        headers.put(name, values);
      }
      values.add(value);
    }
  }

  // A body shorter than its Content-Length means the response was cut off.
  private static void checkLength(HttpURLConnection conn, int status, int read) throws IOException {
    // Statuses 1xx, 204 and 304 and responses to HEAD are skipped, as is a missing or non-numeric
    // Content-Length, and a body longer than declared is accepted. Content-Length 500 with 320
    // bytes read throws.
    if (status == 204 || status == 304 || status < 200 || "HEAD".equals(conn.getRequestMethod())) {
      return; // no body by definition
    }
    String header = conn.getHeaderField("Content-Length");
    if (header == null) {
      return;
    }
    long expected;
    try {
      expected = Long.parseLong(header.trim());
    } catch (NumberFormatException e) {
      return;
    }
    if (read < expected) {
      throw new IOException("the response body ended after " + read + " of " + expected + " bytes");
    }
  }

  // Reads the stream to its end with an 8 KB buffer and closes it.
  private static byte[] readAll(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8 * 1024];
      for (int n; (n = in.read(buffer)) != -1; ) {
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    } finally {
      // The stream is closed even when a read fails.
      in.close();
    }
  }
}
