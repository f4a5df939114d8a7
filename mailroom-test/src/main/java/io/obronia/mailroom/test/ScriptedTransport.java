/*
 * Implements a mail transport whose every send follows a prepared list of steps, each optionally
 * sleeping and then either throwing a SendFailedException or returning a success result. The
 * builder appends steps in call order, sets the fallback step used once the list is spent and sets
 * a fixed precheck answer; the constructor freezes all of it. An atomic position counter picks the
 * step for each call. Thread-safe lists record every email and context handed in, whether the step
 * failed or not. reset rewinds the position, the message ids and both lists, so the same script
 * replays from its first step.
 */
package io.obronia.mailroom.test;

import io.obronia.mailroom.Email;
import io.obronia.mailroom.EmailExtension;
import io.obronia.mailroom.FailureKind;
import io.obronia.mailroom.SendFailedException;
import io.obronia.mailroom.SendResult;
import io.obronia.mailroom.spi.MailTransport;
import io.obronia.mailroom.spi.Precheck;
import io.obronia.mailroom.spi.SendContext;
import io.obronia.mailroom.spi.TransportCapabilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The failure-simulating fake: each {@link #send} call consumes the next step in a predefined
 * script, so a test can choreograph exactly "fail twice, then succeed" or "hang, then refuse",
 * deterministically. For a fake that merely remembers what was sent rather than one that
 * misbehaves, see {@link InMemoryTransport}.
 *
 * <pre>{@code
 * ScriptedTransport flaky = ScriptedTransport.builder("primary")
 *         .fail(FailureKind.TRANSIENT)
 *         .fail(FailureKind.TRANSIENT)
 *         .succeed()
 *         .build();
 *
 * // ... send through flaky ...
 *
 * flaky.assertCalls(3);
 * }</pre>
 *
 * <p>When the script runs out, the {@link Builder#thenAlwaysSucceed() fallback} (accept every
 * further call) or {@link Builder#thenAlwaysFail(FailureKind) fallback} (reject every further
 * call) applies — by default the fallback is to succeed.
 *
 * <p>All recorded state lives in concurrency-safe collections, so {@link #send} may be called
 * from any thread — though the failure sequence itself is only as deterministic as the
 * caller's own ordering of calls would make it. Assertions throw {@link AssertionError}, so
 * they read naturally in any test framework.
 */
public final class ScriptedTransport implements MailTransport {

    private final String name;
    private final String providerId;
    private final TransportCapabilities capabilities;
    /**
     * Frozen copy of the builder's steps; index i serves the (i+1)-th send since construction or
     * the last reset.
     */
    private final List<Step> script;
    private final Step afterScript;
    private final Precheck precheck;

    /**
     * Next script index; getAndIncrement hands each call a distinct index even under concurrent
     * sends, and once the index passes script.size() every call gets afterScript.
     */
    private final AtomicInteger position = new AtomicInteger();
    private final AtomicInteger messageIds = new AtomicInteger();
    private final List<Email> received = new CopyOnWriteArrayList<>();
    private final List<SendContext> contexts = new CopyOnWriteArrayList<>();

    private ScriptedTransport(Builder b) {
        this.name = b.name;
        this.providerId = b.providerId;
        // Capabilities are resolved once at construction by the same Defaults logic
        // InMemoryTransport uses.
        this.capabilities = Defaults.build(b.capabilities, b.understood);
        // Copied, so steps added to the builder after build do not reach this fake.
        this.script = Collections.unmodifiableList(new ArrayList<>(b.script));
        this.afterScript = b.afterScript;
        this.precheck = b.precheck;
    }

    /** A builder for a fake with the given name; the script is empty and the fallback is to always succeed. */
    public static Builder builder(String name) {
        return new Builder(name);
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String providerId() {
        return providerId;
    }

    @Override
    public TransportCapabilities capabilities() {
        return capabilities;
    }

    /** The precheck outcome the fake was configured with; by default {@link Precheck#ok()}. */
    @Override
    public Precheck precheck(Email email) {
        // The email is not consulted: every email gets the same configured answer.
        return precheck;
    }

    /**
     * Records the call and runs the next step in the script — possibly sleeping first, then
     * throwing a failure or returning a result. Once the script is exhausted, the fallback
     * step applies for every further call.
     */
    @Override
    public SendResult send(Email email, SendContext context) {
        Objects.requireNonNull(email, "email");
        Objects.requireNonNull(context, "context");
        // Email and context are recorded before the step runs, so failed, delayed and interrupted
        // calls all count toward calls() and assertCalls.
        received.add(email);
        contexts.add(context);
        int index = position.getAndIncrement();
        // With a script of fail, fail, succeed, indexes 0 and 1 throw, index 2 succeeds, and index
        // 3 onward runs afterScript, which succeeds by default.
        Step step = index < script.size() ? script.get(index) : afterScript;
        return step.run(this, context);
    }

    // ---- Inspection -----------------------------------------------------------------------

    /** How many times {@link #send} has been called, including calls that failed. */
    public int calls() {
        return received.size();
    }

    /** Every email received, in call order — accepted or not. */
    public List<Email> received() {
        return Collections.unmodifiableList(new ArrayList<>(received));
    }

    /** Every {@link SendContext} received, in call order. */
    public List<SendContext> contexts() {
        return Collections.unmodifiableList(new ArrayList<>(contexts));
    }

    // ---- Assertions -----------------------------------------------------------------------

    /** Asserts that {@link #send} was called {@code expected} times — a cheap way to pin "retried enough, but not too much". */
    public void assertCalls(int expected) {
        int actual = received.size();
        if (actual != expected) {
            throw new AssertionError("Expected " + expected + " call(s) to '" + name
                    + "' but there were " + actual);
        }
    }

    /** Resets the script position and recorded state, leaving the fake ready to be replayed from the top. */
    public void reset() {
        // Each field is reset separately rather than as one atomic step, so reset should run while
        // no send is in progress.
        position.set(0);
        // Resetting messageIds as well makes a replay hand out the same "scripted-1", "scripted-2"
        // ids as the first run.
        messageIds.set(0);
        received.clear();
        contexts.clear();
    }

    /** A short summary of the fake: name, count of scripted steps, and how many times it has been called. */
    @Override
    public String toString() {
        return "ScriptedTransport[" + name + ", steps=" + script.size() + ", calls=" + received.size() + "]";
    }

    // ---- Steps ----------------------------------------------------------------------------

    /**
     * One entry in the script: optionally a delay, then exactly one of throwing a chosen
     * failure kind (optionally with a status code / retry-after hint), throwing a fully
     * specified failure, or returning a success result.
     */
    private static final class Step {
        /**
         * Null or zero means the step does not sleep.
         */
        private final Duration delay;
        private final FailureKind kind;
        /**
         * Boxed so that null can mean no status code.
         */
        private final Integer statusCode;
        private final Duration retryAfter;
        /**
         * When set, this very instance is thrown, ahead of any kind.
         */
        private final SendFailedException exception;

        Step(Duration delay, FailureKind kind, Integer statusCode, Duration retryAfter, SendFailedException exception) {
            this.delay = delay;
            this.kind = kind;
            this.statusCode = statusCode;
            this.retryAfter = retryAfter;
            this.exception = exception;
        }

        static Step success(Duration delay) {
            return new Step(delay, null, null, null, null);
        }

        SendResult run(ScriptedTransport t, SendContext context) {
            // The sleep uses whole milliseconds from toMillis, so a delay under one millisecond
            // becomes sleep(0).
            if (delay != null && !delay.isZero()) {
                try {
                    Thread.sleep(delay.toMillis());
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before turning the interruption into an
                    // UNKNOWN_OUTCOME failure, so the calling thread can still see it was
                    // interrupted.
                    Thread.currentThread().interrupt();
                    throw SendFailedException.builder(FailureKind.UNKNOWN_OUTCOME,
                            "scripted delay interrupted")
                            .transportName(t.name)
                            .providerId(t.providerId)
                            .cause(e)
                            .build();
                }
            }
            // Order of precedence: a preset exception first, then a kind; only a step with neither
            // returns success.
            if (exception != null) {
                throw exception;
            }
            if (kind != null) {
                // The message is "scripted " followed by the kind name, for example "scripted
                // TRANSIENT".
                SendFailedException.Builder failure = SendFailedException.builder(kind, "scripted " + kind.name())
                        .transportName(t.name)
                        .providerId(t.providerId);
                if (statusCode != null) {
                    failure.statusCode(statusCode);
                }
                if (retryAfter != null) {
                    failure.retryAfter(retryAfter);
                }
                throw failure.build();
            }
            // No status is set here, so whatever SendResult's builder uses by default applies; ids
            // advance only on successful steps, so after fail then succeed the first id is
            // "scripted-1".
            return SendResult.builder()
                    .transportName(t.name)
                    .providerId(t.providerId)
                    .providerMessageId("scripted-" + t.messageIds.incrementAndGet())
                    .acceptedAt(context.clock().instant())
                    .build();
        }
    }

    /** Builder for {@link ScriptedTransport}. Not thread-safe; use from one thread. */
    public static final class Builder {

        private final String name;
        private String providerId = "scripted";
        private TransportCapabilities capabilities;
        private final List<Class<? extends EmailExtension>> understood = new ArrayList<>();
        private final List<Step> script = new ArrayList<>();
        /**
         * Default fallback: a plain success with no delay.
         */
        private Step afterScript = Step.success(null);
        private Precheck precheck = Precheck.ok();

        private Builder(String name) {
            this.name = Objects.requireNonNull(name, "name");
        }

        /** The {@link MailTransport#providerId() provider id} to report; defaults to {@code "scripted"}. */
        public Builder providerId(String providerId) {
            this.providerId = Objects.requireNonNull(providerId, "providerId");
            return this;
        }

        /** Fixes the capabilities instead of supporting everything by default. */
        public Builder capabilities(TransportCapabilities capabilities) {
            this.capabilities = Objects.requireNonNull(capabilities, "capabilities");
            return this;
        }

        /** Adds extension types to whatever {@link #capabilities(TransportCapabilities)} claims. */
        @SafeVarargs
        public final Builder understands(Class<? extends EmailExtension>... extensionTypes) {
            for (Class<? extends EmailExtension> type : Objects.requireNonNull(extensionTypes, "extensionTypes")) {
                understood.add(Objects.requireNonNull(type, "extensionType"));
            }
            return this;
        }

        /** Makes {@link #precheck(Email)} reject every email with {@code reason} ({@link #send} is untouched). */
        public Builder rejectPrecheck(String reason) {
            // A later call replaces the earlier reason; nothing in this builder sets the precheck
            // back to ok.
            this.precheck = Precheck.reject(reason);
            return this;
        }

        /** The next call succeeds. */
        public Builder succeed() {
            script.add(Step.success(null));
            return this;
        }

        /** The next call takes {@code delay} to begin responding, then succeeds. */
        public Builder succeedAfter(Duration delay) {
            script.add(Step.success(nonNegative(delay)));
            return this;
        }

        /** The next call fails with {@code kind}. */
        public Builder fail(FailureKind kind) {
            script.add(new Step(null, Objects.requireNonNull(kind, "kind"), null, null, null));
            return this;
        }

        /** The next call fails with {@code kind} and {@code statusCode}. */
        public Builder fail(FailureKind kind, int statusCode) {
            // Accepts any three-digit code: 503 passes, while 99 or 1000 throw before anything is
            // added to the script.
            if (statusCode < 100 || statusCode > 999) {
                throw new IllegalArgumentException("statusCode must be from 100 to 999");
            }
            script.add(new Step(null, Objects.requireNonNull(kind, "kind"), statusCode, null, null));
            return this;
        }

        /** The next call fails with {@link FailureKind#RATE_LIMITED}, 429, and the given {@code retryAfter}. */
        public Builder rateLimited(Duration retryAfter) {
            // retryAfter may be zero, since nonNegative allows it, but null throws.
            script.add(new Step(null, FailureKind.RATE_LIMITED, 429, nonNegative(retryAfter), null));
            return this;
        }

        /** The next call takes {@code delay} to begin responding, then fails with {@code kind}. */
        public Builder failAfter(Duration delay, FailureKind kind) {
            script.add(new Step(nonNegative(delay), Objects.requireNonNull(kind, "kind"), null, null, null));
            return this;
        }

        /** The next call fails with the given fully specified exception — for scripting an exact kind, status, cause, or retry-after hint not covered by the shortcuts above. */
        public Builder fail(SendFailedException failure) {
            // The given exception is stored and thrown as it is, so its transport name and
            // provider id are whatever the caller set, not this fake's.
            script.add(new Step(null, null, null, null, Objects.requireNonNull(failure, "failure")));
            return this;
        }

        /** Once the script runs out, every further call succeeds (the default fallback). */
        public Builder thenAlwaysSucceed() {
            this.afterScript = Step.success(null);
            return this;
        }

        /** Once the script runs out, every further call fails with {@code kind}. */
        public Builder thenAlwaysFail(FailureKind kind) {
            // The fallback can only be a bare kind, with no status code, retry-after hint or
            // delay.
            this.afterScript = new Step(null, Objects.requireNonNull(kind, "kind"), null, null, null);
            return this;
        }

        /** Builds the fake. */
        public ScriptedTransport build() {
            return new ScriptedTransport(this);
        }

        /**
         * Zero passes this check, and a zero-delay step does not sleep.
         */
        private static Duration nonNegative(Duration d) {
            Objects.requireNonNull(d, "duration");
            if (d.isNegative()) {
                throw new IllegalArgumentException("duration must not be negative");
            }
            return d;
        }
    }
}
