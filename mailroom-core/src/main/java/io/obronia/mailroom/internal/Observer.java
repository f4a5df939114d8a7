/*
 * Acts as the single event sink for a send. Each of skipped, attempted, succeeded and failed first
 * logs a line, then calls the matching callback on every listener in list order, catching a
 * RuntimeException from each listener separately. Log text is built inside suppliers and rendered
 * only when its level is enabled. The listener list is copied at construction, so later changes to
 * the caller's list have no effect here.
 */
package io.obronia.mailroom.internal;

import io.obronia.mailroom.Attempt;
import io.obronia.mailroom.Email;
import io.obronia.mailroom.MailroomException;
import io.obronia.mailroom.MailroomListener;
import io.obronia.mailroom.NoEligibleTransportException;
import io.obronia.mailroom.SendFailedException;
import io.obronia.mailroom.SendResult;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shields the send flow from observers and owns the Mailroom's diagnostic logger.
 *
 * <h2>Diagnostics</h2>
 *
 * <p>The Mailroom logs through {@code java.util.logging} under {@value #LOGGER_NAME}. Levels:
 *
 * <ul>
 *   <li>{@code INFO} — a successful send (transport, provider, attempts, message id).
 *   <li>{@code WARNING} — a send that ended with no success (the summarized attempt chain), and listener
 *       failures.
 *   <li>{@code FINE} — each attempt with durations and error text, and skipped transports
 *       with their causes. Enable {@value #LOGGER_NAME} at FINE to trace delivery.
 * </ul>
 *
 * <h2>Message redaction</h2>
 *
 * <p>Addresses in provider error messages and provider codes are masked (see {@link Masking}) before they are
 * logged.
 *
 * <h2>Listener shielding</h2>
 *
 * <p>Listeners are called synchronously in registration order. A throwing
 * listener is logged at {@code WARNING} and ignored, so later listeners and the send's own outcome are unaffected.
 */
public final class Observer {

  /** The logger name; enable it at FINE to trace delivery. */
  public static final String LOGGER_NAME = "io.obronia.mailroom";

  private static final Logger LOG = Logger.getLogger(LOGGER_NAME);

  private final List<MailroomListener> listeners;

  public Observer(List<MailroomListener> listeners) {
    // List.copyOf throws NullPointerException if the list or any listener in it is null.
    this.listeners = List.copyOf(listeners);
  }

  void skipped(Email email, String transportName, String reason) {
    // Logged at FINE before any listener runs, so the log line appears even when a listener
    // throws.
    log(Level.FINE, () -> "skipped " + transportName + ": " + reason);
    for (MailroomListener l : listeners) {
      try {
        l.onSkip(email, transportName, reason);
      } catch (RuntimeException e) {
        listenerFailed(l, "onSkip", e);
      }
    }
  }

  /**
   * The caller supplies number, the attempt's ordinal, and next, which is appended only to failure
   * lines.
   */
  void attempted(Email email, int number, Attempt attempt, SendFailedException failure, String next) {
    log(
        Level.FINE,
        () -> {
          StringBuilder line =
              new StringBuilder("attempt ")
                  .append(number)
                  .append(" on ")
                  .append(attempt.transportName())
                  .append(" (")
                  .append(attempt.providerId())
                  .append(") ");
          if (failure == null) {
            line.append("succeeded in ").append(attempt.duration().toMillis()).append(" ms");
          } else {
            // Example line: "attempt 2 on smtp (p) failed after 120 ms: timeout (status 503); "
            // followed by next.
            line.append("failed after ")
                .append(attempt.duration().toMillis())
                .append(" ms: ")
                .append(Masking.addressesIn(failure.getMessage()));
            if (failure.statusCode().isPresent()) {
              line.append(" (status ").append(failure.statusCode().getAsInt()).append(')');
            }
            if (failure.providerCode().isPresent()) {
              line.append(" (code ")
                  .append(Masking.addressesIn(failure.providerCode().get()))
                  .append(')');
            }
            line.append("; ").append(next);
          }
          return line.toString();
        });
    for (MailroomListener l : listeners) {
      try {
        l.onAttempt(email, attempt);
      } catch (RuntimeException e) {
        listenerFailed(l, "onAttempt", e);
      }
    }
  }

  void succeeded(Email email, SendResult result) {
    log(
        Level.INFO,
        () -> {
          // Uses singular or plural by count, and prints "none" when the provider returned no
          // message id.
          int attempts = result.attempts().size();
          return "sent via " + result.transportName() + " (" + result.providerId() + ") after "
              + attempts + (attempts == 1 ? " attempt" : " attempts")
              + ", messageId " + result.providerMessageId().orElse("none");
        });
    for (MailroomListener l : listeners) {
      try {
        l.onSuccess(email, result);
      } catch (RuntimeException e) {
        listenerFailed(l, "onSuccess", e);
      }
    }
  }

  void failed(Email email, MailroomException failure) {
    // describe runs only when WARNING is loggable, because it is inside the supplier.
    log(Level.WARNING, () -> describe(failure));
    for (MailroomListener l : listeners) {
      try {
        l.onFailure(email, failure);
      } catch (RuntimeException e) {
        listenerFailed(l, "onFailure", e);
      }
    }
  }

  private static String describe(MailroomException failure) {
    // Skip reasons are joined in the map's iteration order, for example "no eligible transport: a
    // reason; b reason".
    if (failure instanceof NoEligibleTransportException nete) {
      StringBuilder line = new StringBuilder("no eligible transport: ");
      String sep = "";
      for (Map.Entry<String, String> skip : nete.skipReasons().entrySet()) {
        line.append(sep).append(skip.getKey()).append(' ').append(skip.getValue());
        sep = "; ";
      }
      return line.toString();
    }
    // Every failure that is not a NoEligibleTransportException is handled here as a
    // SendFailedException.
    SendFailedException sfe = (SendFailedException) failure;
    List<Attempt> attempts = sfe.attempts();
    // The LinkedHashSet collapses repeated names and keeps the order of first use: attempts on a,
    // a, b give "after 3 attempts (a, b)".
    Set<String> transports = new LinkedHashSet<>();
    for (Attempt a : attempts) {
      transports.add(a.transportName());
    }
    StringBuilder line = new StringBuilder("send failed: ")
        .append(sfe.kind().name())
        .append(" after ")
        .append(attempts.size())
        .append(attempts.size() == 1 ? " attempt" : " attempts");
    // When there were no attempts, the parenthesised list is left out.
    if (!transports.isEmpty()) {
      line.append(" (");
      String sep = "";
      for (String t : transports) {
        line.append(sep).append(t);
        sep = ", ";
      }
      line.append(')');
    }
    return line.toString();
  }

  private static void listenerFailed(MailroomListener listener, String event, RuntimeException e) {
    log(
        Level.WARNING,
        () -> "listener " + listener.getClass().getName() + " threw " + e.getClass().getName()
            + " in " + event + "; ignored");
  }

  /** Renders and logs {@code message} only when {@code level} is enabled. */
  private static void log(Level level, java.util.function.Supplier<String> message) {
    // When the level is disabled the supplier is never called, so no log text is built.
    if (LOG.isLoggable(level)) {
      LOG.log(level, message.get());
    }
  }
}
