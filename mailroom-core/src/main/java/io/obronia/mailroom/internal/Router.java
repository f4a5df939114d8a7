/*
 * Routes one email through an ordered list of named transports and reports every step to an
 * observer built from the builder's listeners. route first filters the list with skipReason,
 * keeping a reason for each skipped name, and throws NoEligibleTransportException if no transport
 * is left. It then tries each eligible transport in turn, and decide chooses whether to retry,
 * move on or stop after each failure. Success returns the transport's SendResult carrying every
 * Attempt made. Failure throws the deciding SendFailedException rebuilt with those attempts.
 * Builder collects transports and settings, and build checks the default route with the same
 * checkRoute used for explicit routes.
 */
package io.obronia.mailroom.internal;

import io.obronia.mailroom.Attachment;
import io.obronia.mailroom.Attempt;
import io.obronia.mailroom.Email;
import io.obronia.mailroom.EmailExtension;
import io.obronia.mailroom.FailureKind;
import io.obronia.mailroom.MailroomListener;
import io.obronia.mailroom.NoEligibleTransportException;
import io.obronia.mailroom.SendFailedException;
import io.obronia.mailroom.SendResult;
import io.obronia.mailroom.spi.Capability;
import io.obronia.mailroom.spi.MailTransport;
import io.obronia.mailroom.spi.Precheck;
import io.obronia.mailroom.spi.SendContext;
import io.obronia.mailroom.spi.TransportCapabilities;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Routes an email across an ordered chain of transports: checks which are eligible, retries the
 * recoverable failures, fails over on the rest, and records everything. It also emits one {@code
 * skipped} observation per transport that was not eligible.
 */
public final class Router {

    /**
     * Sleeps out a backoff. {@link #sleep(Duration)} may throw {@link InterruptedException}, which
     * stops the send.
     */
    public interface Sleeper {
        /**
         * Receives either the transport's retry-after or the jittered backoff. An
         * InterruptedException ends the send with the failure that led to the retry.
         */
        void sleep(Duration duration) throws InterruptedException;
    }

    /** The default {@link Sleeper}. */
    private static final Sleeper THREAD_SLEEP = duration -> Thread.sleep(duration.toMillis());

    /** The default executor runs work in the calling thread. */
    private static final Executor CALLING_THREAD = Runnable::run;

    /**
     * Insertion order matters here because it becomes the default route when none is set.
     */
    private final Map<String, MailTransport> transports;
    /**
     * Already passed checkRoute in build, which is why send(Email) does not check it again.
     */
    private final List<String> defaultRoute;
    private final Duration retryBackoff;
    private final Duration maxInlineWait;
    /**
     * Also governs any RuntimeException a transport throws, since route wraps those as
     * UNKNOWN_OUTCOME.
     */
    private final boolean failoverOnUnknownOutcome;
    private final Executor executor;
    private final Clock clock;
    private final Sleeper sleeper;
    private final Observer observer;

    private Router(Builder b, List<String> defaultRoute) {
        // Copied here so later calls on a reused Builder do not change this Router.
        this.transports = Collections.unmodifiableMap(new LinkedHashMap<>(b.transports));
        this.defaultRoute = Collections.unmodifiableList(defaultRoute);
        this.retryBackoff = b.retryBackoff;
        this.maxInlineWait = b.maxInlineWait;
        this.failoverOnUnknownOutcome = b.failoverOnUnknownOutcome;
        this.executor = b.executor;
        this.clock = b.clock;
        this.sleeper = b.sleeper;
        this.observer = new Observer(b.listeners);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The configured transports, keyed by their unique names, in the order they were registered. */
    public Map<String, MailTransport> transports() {
        return transports;
    }

    /** The names used when {@link #send(Email)} is called without an explicit route. */
    public List<String> defaultRoute() {
        return defaultRoute;
    }

    /** Routes with the default {@link #defaultRoute()}. */
    public SendResult send(Email email) {
        return route(Objects.requireNonNull(email, "email"), defaultRoute);
    }

    /** Routes with an explicit route. The names must be transports, and none may repeat. */
    public SendResult send(Email email, List<String> route) {
        Objects.requireNonNull(email, "email");
        // Validation runs before any precheck, so a bad route throws IllegalArgumentException and
        // the observer hears nothing.
        checkRoute(route, transports);
        return route(email, route);
    }

    // ---- the loop ---------------------------------------------------------

    private SendResult route(Email email, List<String> route) {
        // Keeps route order in the reasons handed to NoEligibleTransportException.
        Map<String, String> skipped = new LinkedHashMap<>();
        List<MailTransport> eligible = new ArrayList<>();
        for (String name : route) {
            MailTransport transport = transports.get(name);
            // Eligibility is settled for every name up front, so each precheck runs once per send,
            // even for transports after one that succeeds.
            String reason = skipReason(transport, email);
            if (reason == null) {
                eligible.add(transport);
            } else {
                String masked = Masking.addressesIn(reason);
                skipped.put(name, masked);
                observer.skipped(email, name, masked);
            }
        }
        // Here the observer sees failed with no attempted events before it.
        if (eligible.isEmpty()) {
            NoEligibleTransportException none = new NoEligibleTransportException(skipped);
            observer.failed(email, none);
            throw none;
        }

        // One list spans all transports, so the final result or exception records every try in
        // order.
        List<Attempt> attempts = new ArrayList<>();
        SendFailedException last = null;
        for (int t = 0; t < eligible.size(); t++) {
            MailTransport transport = eligible.get(t);
            // Used only to word the observer note.
            boolean lastTransport = t == eligible.size() - 1;
            // Restarts at 1 for each transport, so the retry limits in decide apply per transport.
            int attemptNo = 1;
            while (true) {
                // startedAt comes from the configured clock for the record. The duration uses
                // nanoTime so it is measured apart from that clock.
                Instant startedAt = clock.instant();
                long start = System.nanoTime();
                SendFailedException failure;
                try {
                    SendResult result = transport.send(email, context(attemptNo));
                    Attempt succeeded = Attempt.succeeded(
                            transport.name(), transport.providerId(), startedAt, elapsed(start));
                    attempts.add(succeeded);
                    observer.attempted(email, attemptNo, succeeded, null, null);
                    SendResult withAttempts = result.toBuilder().attempts(attempts).build();
                    observer.succeeded(email, withAttempts);
                    return withAttempts;
                } catch (SendFailedException e) {
                    failure = e;
                } catch (RuntimeException e) {
                    failure = SendFailedException.builder(FailureKind.UNKNOWN_OUTCOME,
                                    e.getClass().getSimpleName() + " from transport")
                            .transportName(transport.name())
                            .providerId(transport.providerId())
                            .cause(e)
                            .build();
                }

                Attempt failed = Attempt.failed(transport.name(), transport.providerId(),
                        startedAt, elapsed(start), failure);
                attempts.add(failed);
                last = failure;
                // Example: UNAVAILABLE on attempt 1 gives RETRY, and UNAVAILABLE again on attempt
                // 2 gives NEXT_TRANSPORT, so a transport gets at most two tries.
                Next next = decide(failure, attemptNo);
                // decide returns RETRY for RATE_LIMITED only when retryAfter is present and within
                // maxInlineWait, so get() has a value. Example: a retry-after of 2 s with
                // maxInlineWait of 5 s waits exactly 2 s, with no jitter.
                Duration wait = next != Next.RETRY ? null
                        : failure.kind() == FailureKind.RATE_LIMITED
                                ? failure.retryAfter().get()
                                : jittered(retryBackoff);
                // Listeners hear the decision before the sleep, the failover or the throw.
                observer.attempted(email, attemptNo, failed, failure,
                        next == Next.RETRY ? "retrying in " + wait.toMillis() + " ms"
                                : next == Next.NEXT_TRANSPORT && !lastTransport ? "trying the next transport"
                                : next == Next.NEXT_TRANSPORT ? "no transports left"
                                : "stopping");

                if (next == Next.STOP) {
                    // INVALID_MESSAGE, and UNKNOWN_OUTCOME with failover off, end the send even
                    // when other transports remain.
                    throw fail(email, failure, attempts);
                }
                if (next == Next.NEXT_TRANSPORT) {
                    // Leaves only the retry loop. The for loop moves to the next transport, or
                    // falls through below after the last one.
                    break;
                }
                try {
                    sleeper.sleep(wait);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the caller can still see it.
                    Thread.currentThread().interrupt();
                    throw fail(email, failure, attempts);
                }
                attemptNo++;
            }
        }

        // Reached only when the last transport's decision was NEXT_TRANSPORT. eligible is
        // non-empty and every pass records a failure, so last is set.
        throw fail(email, last, attempts);
    }

    private SendFailedException fail(Email email, SendFailedException failure, List<Attempt> attempts) {
        // The exception is rebuilt, not thrown as is, so it carries the attempts from every
        // transport.
        SendFailedException withAttempts = failure.toBuilder().attempts(attempts).build();
        observer.failed(email, withAttempts);
        return withAttempts;
    }

    private Next decide(SendFailedException failure, int attemptNo) {
        return switch (failure.kind()) {
            // Neither kind is retried on the same transport.
            case REJECTED, AUTHENTICATION -> Next.NEXT_TRANSPORT;
            case INVALID_MESSAGE -> Next.STOP;
            case UNAVAILABLE -> attemptNo == 1 ? Next.RETRY : Next.NEXT_TRANSPORT;
            case UNKNOWN_OUTCOME -> failoverOnUnknownOutcome ? Next.NEXT_TRANSPORT : Next.STOP;
            // The bound is inclusive, and only a first attempt may wait. With the default
            // maxInlineWait of zero, only a retry-after of zero is retried.
            case RATE_LIMITED -> attemptNo == 1
                            && failure.retryAfter().filter(wait -> wait.compareTo(maxInlineWait) <= 0).isPresent()
                    ? Next.RETRY : Next.NEXT_TRANSPORT;
        };
    }

    private enum Next {
        RETRY,
        NEXT_TRANSPORT,
        STOP
    }

    // ---- the precheck -----------------------------------------------------

    /**
     * Why a transport cannot carry the email, or {@code null} if it can. Cheapest checks first: the
     * transport's own precheck only runs once the capability and limit checks have passed.
     */
    static String skipReason(MailTransport transport, Email email) {
        // Capability checks come first and collect every gap before returning, so the reason lists
        // them all.
        TransportCapabilities caps = transport.capabilities();

        List<String> missing = new ArrayList<>();
        need(caps, Capability.HTML, email.html().isPresent(), missing);
        need(caps, Capability.TEXT, email.text().isPresent(), missing);
        boolean regular = false;
        boolean inline = false;
        // An estimate: UTF-8 bytes of both bodies plus attachment sizes, with headers not counted,
        // hence "about" in the message. Example: 1,000 text + 2,000 html + 50,000 attachment bytes
        // gives 53,000.
        long size = bytes(email.text().orElse(null)) + bytes(email.html().orElse(null));
        for (Attachment attachment : email.attachments()) {
            // One message can have both kinds of attachment and so need both capabilities.
            regular |= !attachment.isInline();
            inline |= attachment.isInline();
            size += attachment.size();
        }
        need(caps, Capability.ATTACHMENTS, regular, missing);
        need(caps, Capability.INLINE_IMAGES, inline, missing);
        need(caps, Capability.CUSTOM_HEADERS, !email.headers().isEmpty(), missing);
        need(caps, Capability.SCHEDULING, email.sendAt().isPresent(), missing);
        if (!missing.isEmpty()) {
            return "doesn't support " + join(missing);
        }

        List<String> notUnderstood = new ArrayList<>();
        for (EmailExtension extension : email.extensions()) {
            // Only essential extensions can disqualify a transport, matched by their runtime
            // class.
            if (extension.essential() && !caps.understands(extension.getClass())) {
                notUnderstood.add(extension.getClass().getSimpleName());
            }
        }
        if (!notUnderstood.isEmpty()) {
            return "doesn't understand " + join(notUnderstood) + " (essential)";
        }

        int recipients = email.recipients().size();
        // Both limits are exceeded only strictly, so a count equal to the limit passes.
        if (caps.maxRecipientsPerMessage().isPresent() && recipients > caps.maxRecipientsPerMessage().getAsInt()) {
            return "has " + recipients + " recipients, over its limit of " + caps.maxRecipientsPerMessage().getAsInt();
        }
        if (caps.maxMessageSize().isPresent() && size > caps.maxMessageSize().getAsLong()) {
            return "is about " + size + " bytes, over its limit of " + caps.maxMessageSize().getAsLong();
        }

        Precheck precheck;
        try {
            // Runs last, so its cost is paid only once the cheaper checks pass.
            precheck = transport.precheck(email);
        } catch (RuntimeException e) {
            // A broken precheck is a reason to skip, not a reason to blow up a send for every
            // transport in the chain.
            return "precheck failed with " + e.getClass().getSimpleName();
        }
        // A rejection without a reason still gets non-null text, so the transport counts as
        // skipped.
        return precheck.passed() ? null : precheck.reason().orElse("precheck rejected the email");
    }

    private static void need(TransportCapabilities caps, Capability capability, boolean needed, List<String> missing) {
        if (needed && !caps.supports(capability)) {
            // The capability key is what appears in the skip reason.
            missing.add(capability.key());
        }
    }

    // ---- small helpers ----------------------------------------------------

    private SendContext context(int attemptNo) {
        // A fresh context per attempt tells the transport which try this is within its own
        // retries.
        return SendContext.builder().attempt(attemptNo).executor(executor).clock(clock).build();
    }

    private static Duration elapsed(long startNanos) {
        // Clamped so a negative reading from nanoTime cannot make a negative Duration.
        return Duration.ofNanos(Math.max(0, System.nanoTime() - startNanos));
    }

    /** Spreads the retries of concurrent senders out so they do not all come back at once. */
    private static Duration jittered(Duration backoff) {
        // The factor lies in [0.5, 1.5). The default 250 ms becomes 125 ms up to just under 375
        // ms, and a zero backoff stays zero.
        double factor = 0.5 + ThreadLocalRandom.current().nextDouble();
        return Duration.ofNanos((long) (backoff.toNanos() * factor));
    }

    private static long bytes(String text) {
        return text == null ? 0 : text.getBytes(StandardCharsets.UTF_8).length;
    }

    private static String join(List<String> parts) {
        StringBuilder s = new StringBuilder();
        for (String part : parts) {
            // A comma goes only between parts. An empty list gives an empty string.
            s.append(s.isEmpty() ? "" : ", ").append(part);
        }
        return s.toString();
    }

    /** Validates a route: not empty, only configured transports, and no name twice. */
    private static void checkRoute(List<String> route, Map<String, MailTransport> transports) {
        Objects.requireNonNull(route, "route");
        if (route.isEmpty()) {
            throw new IllegalArgumentException("a route needs at least one transport");
        }
        Set<String> seen = new HashSet<>();
        for (String name : route) {
            // A null name throws NullPointerException before the lookup.
            if (!transports.containsKey(Objects.requireNonNull(name, "transport name"))) {
                throw new IllegalArgumentException("no transport named '" + name + "' (configured: "
                        + join(new ArrayList<>(transports.keySet())) + ")");
            }
            // HashSet.add returns false on a second occurrence.
            if (!seen.add(name)) {
                throw new IllegalArgumentException("the route names '" + name + "' twice");
            }
        }
    }

    // ---- configuration ----------------------------------------------------

    /**
     * Builder for {@link Router}. Every setting defaults, so {@code builder().transport(t).build()}
     * is one working transport.
     */
    public static final class Builder {
        private final Map<String, MailTransport> transports = new LinkedHashMap<>();
        /**
         * null means unset. build then falls back to registration order.
         */
        private List<String> defaultRoute;
        // Jitter spreads this out, so it is a starting point rather than an exact wait.
        private Duration retryBackoff = Duration.ofMillis(250);
        /**
         * Zero means only a zero retry-after is waited out.
         */
        private Duration maxInlineWait = Duration.ZERO;
        /**
         * By default an unknown outcome stops the send.
         */
        private boolean failoverOnUnknownOutcome = false;
        private Executor executor = CALLING_THREAD;
        private Clock clock = Clock.systemUTC();
        private Sleeper sleeper = THREAD_SLEEP;
        private final List<MailroomListener> listeners = new ArrayList<>();

        private Builder() {
        }

        /**
         * Subscribes a listener. Several accumulate, in order. There is no {@code removeListener}.
         */
        public Builder listener(MailroomListener listener) {
            listeners.add(Objects.requireNonNull(listener, "listener"));
            return this;
        }

        /** Adds a transport, under its {@link MailTransport#name() name}, which must be unique. */
        public Builder transport(MailTransport transport) {
            Objects.requireNonNull(transport, "transport");
            String name = Objects.requireNonNull(transport.name(), "transport name");
            if (transports.containsKey(name)) {
                throw new IllegalArgumentException("a transport named '" + name + "' was already added");
            }
            transports.put(name, transport);
            return this;
        }

        /** The order {@link Router#send(Email)} tries transports in. Defaults to the order added. */
        public Builder defaultRoute(String... names) {
            // The names are copied out of the caller's array. Unknown or repeated names are
            // reported only at build.
            this.defaultRoute = new ArrayList<>(Arrays.asList(Objects.requireNonNull(names, "names")));
            return this;
        }

        /** The starting point for jittered backoff between retries. */
        public Builder retryBackoff(Duration retryBackoff) {
            this.retryBackoff = nonNegative(retryBackoff, "retryBackoff");
            return this;
        }

        /**
         * The longest a transport's suggested retry-after wait is worth honouring inline. Anything
         * longer fails over instead. Defaults to zero: do not wait.
         */
        public Builder maxInlineWait(Duration maxInlineWait) {
            this.maxInlineWait = nonNegative(maxInlineWait, "maxInlineWait");
            return this;
        }

        /**
         * Whether {@link FailureKind#UNKNOWN_OUTCOME} fails over to the next transport instead of
         * stopping. Defaults to {@code false}.
         */
        public Builder failoverOnUnknownOutcome(boolean failover) {
            this.failoverOnUnknownOutcome = failover;
            return this;
        }

        /** Executor handed to transports through their send context. Defaults to the caller's thread. */
        public Builder executor(Executor executor) {
            this.executor = Objects.requireNonNull(executor, "executor");
            return this;
        }

        /** Clock for timestamps and the attempt log. Defaults to {@link Clock#systemUTC()}. */
        public Builder clock(Clock clock) {
            this.clock = Objects.requireNonNull(clock, "clock");
            return this;
        }

        /** Replaces the real sleep between retries. */
        public Builder sleeper(Sleeper sleeper) {
            this.sleeper = Objects.requireNonNull(sleeper, "sleeper");
            return this;
        }

        public Router build() {
            // Checked before the route, since an empty route could never pass.
            if (transports.isEmpty()) {
                throw new IllegalStateException("a router needs at least one transport");
            }
            // The fallback lists every transport in the order it was added.
            List<String> route = defaultRoute != null ? defaultRoute : new ArrayList<>(transports.keySet());
            checkRoute(route, transports);
            // Copied again so this Router's route is not shared with the Builder's list.
            return new Router(this, new ArrayList<>(route));
        }

        private static Duration nonNegative(Duration duration, String name) {
            Objects.requireNonNull(duration, name);
            // Zero is allowed: a zero retryBackoff retries at once.
            if (duration.isNegative()) {
                throw new IllegalArgumentException(name + " must not be negative");
            }
            return duration;
        }
    }
}
