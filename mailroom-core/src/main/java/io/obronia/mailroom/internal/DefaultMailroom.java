/*
 * Wraps a Router as the public Mailroom: it fills in the default sender, then routes through
 * either the router's default route or a pinned list of names, running async sends on an executor.
 * create builds the router and the root instance. via derives views that share the router,
 * executor and closed flag but pin a route. Closing the root sets the shared flag, so every view
 * then refuses new sends; it also stops an owned executor and closes the transports.
 */
package io.obronia.mailroom.internal;

import io.obronia.mailroom.Address;
import io.obronia.mailroom.Email;
import io.obronia.mailroom.InvalidEmailException;
import io.obronia.mailroom.Mailroom;
import io.obronia.mailroom.MailroomException;
import io.obronia.mailroom.MailroomListener;
import io.obronia.mailroom.SendResult;
import io.obronia.mailroom.spi.MailTransport;

import java.time.Clock;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The built {@link Mailroom}: a configured {@link Router}, the default sender, and the optional pinned route.
 *
 * <p>Async sends run on the executor handed in by the caller or, when none was given, on an owned
 * virtual-thread-per-task executor; closing a default mailroom shuts an owned executor
 * down (waiting briefly for in-flight jobs) and then closes every transport, while closing a {@code via}
 * view closes nothing shared.
 */
public final class DefaultMailroom implements Mailroom {
  /** How long close waits for in-flight async jobs before forcing shutdown. */
  private static final Duration CLOSE_WAIT = Duration.ofSeconds(10);

  private final Router router;
  private final Address defaultFrom;
  private final Executor executor;
  private final ExecutorService ownedExecutor; // non-null only when this mailroom created its executor
  /**
   * Shared by the root and every via view, so closing the root also closes its views.
   */
  private final AtomicBoolean closed;
  private final List<String> pinnedRoute; // null = default routing

  private DefaultMailroom(
      Router router,
      Address defaultFrom,
      Executor executor,
      ExecutorService ownedExecutor,
      AtomicBoolean closed,
      List<String> pinnedRoute) {
    this.router = router;
    this.defaultFrom = defaultFrom;
    this.executor = executor;
    this.ownedExecutor = ownedExecutor;
    this.closed = closed;
    this.pinnedRoute = pinnedRoute;
  }

  /**
   * Assembles the mailroom from {@code transports} and the optional settings. When no {@code executor} is given an
   * owned one is created; if building the router fails, that owned executor is shut down before the failure
   * propagates.
   */
  public static Mailroom create(
      List<MailTransport> transports,
      String[] defaultRoute,
      Duration retryBackoff,
      Duration maxInlineWait,
      boolean failoverOnUnknownOutcome,
      Executor executor,
      Clock clock,
      Address defaultFrom,
      List<MailroomListener> listeners) {
    // The owned executor is remembered so that a failed build can stop it here and close can stop
    // it later.
    ExecutorService owned = null;
    Executor effective = executor;
    if (effective == null) {
      owned = defaultExecutor();
      effective = owned;
    }
    var b =
        Router.builder()
            .failoverOnUnknownOutcome(failoverOnUnknownOutcome)
            .executor(effective);
    for (MailTransport t : transports) {
      b.transport(t);
    }
    for (MailroomListener l : listeners) {
      b.listener(l);
    }
    // A null setting is never passed on, so the router builder keeps its own default for it.
    if (defaultRoute != null) {
      b.defaultRoute(defaultRoute);
    }
    if (retryBackoff != null) {
      b.retryBackoff(retryBackoff);
    }
    if (maxInlineWait != null) {
      b.maxInlineWait(maxInlineWait);
    }
    if (clock != null) {
      b.clock(clock);
    }
    Router router;
    try {
      router = b.build();
    } catch (RuntimeException e) {
      if (owned != null) {
        owned.shutdownNow();
      }
      throw e;
    }
    // The root instance gets a fresh closed flag and no pinned route.
    return new DefaultMailroom(router, defaultFrom, effective, owned, new AtomicBoolean(), null);
  }

  /**
   * The default async executor: a virtual-thread-per-task executor (Java 21+), so
   * blocking I/O stays cheap without configuration.
   */
  static ExecutorService defaultExecutor() {
    return Executors.newVirtualThreadPerTaskExecutor();
  }

  @Override
  public SendResult send(Email email) {
    Objects.requireNonNull(email, "email");
    checkOpen();
    Email withSender = withSender(email);
    // A pinned route is passed with each call rather than changing the router, so views and the
    // root can send at the same time with different routes.
    return pinnedRoute == null ? router.send(withSender) : router.send(withSender, pinnedRoute);
  }

  @Override
  public CompletableFuture<SendResult> sendAsync(Email email) {
    Objects.requireNonNull(email, "email");
    // Checking here fails fast on the caller's thread; the queued send checks again, so a job that
    // runs after close completes the future exceptionally.
    checkOpen();
    return CompletableFuture.supplyAsync(() -> send(email), executor);
  }

  @Override
  public Mailroom via(String... transportNames) {
    Objects.requireNonNull(transportNames, "transportNames");
    if (transportNames.length == 0) {
      throw new IllegalArgumentException("via needs at least one transport name");
    }
    // The set catches repeats. For example, via("a", "b", "a") accepts the first two names and
    // throws on the third.
    Set<String> seen = new HashSet<>();
    for (String name : transportNames) {
      Objects.requireNonNull(name, "transport name");
      if (!router.transports().containsKey(name)) {
        throw new IllegalArgumentException(
            "no transport named '" + name + "' (configured: " + router.transports().keySet() + ')');
      }
      if (!seen.add(name)) {
        throw new IllegalArgumentException("via names '" + name + "' twice");
      }
    }
    // The view has no owned executor and shares the closed flag, so it can neither stop the
    // executor nor reopen the mailroom.
    return new DefaultMailroom(
        router, defaultFrom, executor, null, closed, List.of(transportNames));
  }

  /** Shuts the owned executor down and closes every transport; a {@code via} view closes nothing shared. */
  @Override
  public void close() {
    // Views return at once. compareAndSet makes close idempotent and lets only one caller run the
    // shutdown, even when calls race.
    if (pinnedRoute != null || !closed.compareAndSet(false, true)) {
      return;
    }
    if (ownedExecutor != null) {
      // shutdown lets queued jobs finish for up to CLOSE_WAIT; anything still running then is
      // interrupted by shutdownNow.
      ownedExecutor.shutdown();
      try {
        if (!ownedExecutor.awaitTermination(CLOSE_WAIT.toMillis(), TimeUnit.MILLISECONDS)) {
          ownedExecutor.shutdownNow();
        }
      } catch (InterruptedException e) {
        ownedExecutor.shutdownNow();
        // The interrupt flag is restored, and the transports are still closed after this.
        Thread.currentThread().interrupt();
      }
    }
    // Every transport is closed even when one throws. The first failure is wrapped in a
    // MailroomException, and later ones are added to it as suppressed.
    RuntimeException first = null;
    for (MailTransport t : router.transports().values()) {
      try {
        t.close();
      } catch (RuntimeException e) {
        if (first == null) {
          first = new MailroomException("Closing a transport failed", e);
        } else {
          first.addSuppressed(e);
        }
      }
    }
    if (first != null) {
      throw first;
    }
  }

  @Override
  public String toString() {
    // A view shows its pinned route, and also shows the closed state, because it shares the flag
    // with the root.
    return "Mailroom"
        + (pinnedRoute == null ? router.defaultRoute() : pinnedRoute)
        + (closed.get() ? " (closed)" : "");
  }

  private Email withSender(Email email) {
    // A sender set on the email always takes precedence over defaultFrom.
    if (email.from().isPresent()) {
      return email;
    }
    if (defaultFrom == null) {
      throw new InvalidEmailException(
          "no sender: set from on the email or defaultFrom on the Mailroom");
    }
    // The email is rebuilt with the default sender; the router receives this rebuilt instance.
    return email.toBuilder().from(defaultFrom).build();
  }

  private void checkOpen() {
    // Reads the shared flag, so a view fails here once the root has been closed.
    if (closed.get()) {
      throw new IllegalStateException("This Mailroom is closed");
    }
  }
}
