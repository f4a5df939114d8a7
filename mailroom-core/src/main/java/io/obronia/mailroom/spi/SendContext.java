/*
 * Bundles what one send attempt needs. It is built either directly or through a Builder whose
 * defaults are attempt 1, no deadline, the calling thread and the UTC system clock.
 * MailTransport.sendAsync runs work on the executor, and timeLeft measures the deadline against
 * the clock, so a fixed clock makes deadline behaviour repeatable in tests.
 */
package io.obronia.mailroom.spi;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executor;

/**
 * Per-attempt send context: attempt number, optional deadline, the executor attempts run on, and
 * the clock used for deadline computation.
 */
public record SendContext(int attempt, Optional<Instant> deadline, Executor executor, Clock clock) {

    /** Runs on the calling thread — the default executor. */
    private static final Executor CALLING_THREAD = new Executor() {
        // Runs the command inline and returns only after it finishes, so nothing is queued or run
        // concurrently.
        @Override
        public void execute(Runnable command) {
            command.run();
        }

        @Override
        public String toString() {
            // Gives the default executor a readable name in diagnostics instead of an anonymous
            // class name.
            return "calling thread";
        }
    };

    /**
     * Creates the context for one attempt.
     *
     * @param attempt  the 1-based attempt number
     * @param deadline the deadline, or empty for none
     * @param executor the executor attempts run on
     * @param clock    the clock used for deadline computation
     * @throws IllegalArgumentException if {@code attempt} is below 1
     */
    public SendContext {
        // Attempts count from 1; zero and negative numbers are refused here as well as in the
        // builder, because the record can be constructed without the builder.
        if (attempt < 1) {
            throw new IllegalArgumentException("attempt must be at least 1");
        }
        Objects.requireNonNull(deadline, "deadline");
        Objects.requireNonNull(executor, "executor");
        Objects.requireNonNull(clock, "clock");
    }

    /** @return a builder, defaulting to attempt 1, no deadline, the calling thread and the system clock */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The time left before {@link #deadline()}. Empty when no deadline is set; zero when it has
     * passed.
     */
    public Optional<Duration> timeLeft() {
        // Example: a deadline of 12:00:05 with the clock at 12:00:02 gives three seconds; at
        // 12:00:07 the negative difference is clamped to zero, so callers never see a negative
        // duration.
        return deadline.map(d -> {
            Duration left = Duration.between(clock.instant(), d);
            return left.isNegative() ? Duration.ZERO : left;
        });
    }

    @Override
    public String toString() {
        // The executor and clock are left out of the text.
        return "SendContext[attempt=" + attempt + ", deadline=" + deadline.map(Instant::toString).orElse("none") + "]";
    }

    /** Builds a {@link SendContext}. */
    public static final class Builder {

        private int attempt = 1;
        /**
         * Null until deadline() is called; build() turns it into an empty Optional.
         */
        private Instant deadline;
        private Executor executor = CALLING_THREAD;
        private Clock clock = Clock.systemUTC();

        private Builder() {}

        /**
         * Sets the attempt number.
         *
         * @param attempt the 1-based attempt number
         */
        public Builder attempt(int attempt) {
            // Checking in the setter reports a bad attempt number at the call that set it, rather
            // than at build().
            if (attempt < 1) {
                throw new IllegalArgumentException("attempt must be at least 1");
            }
            this.attempt = attempt;
            return this;
        }

        /**
         * Sets the deadline.
         *
         * @param deadline the absolute deadline
         */
        public Builder deadline(Instant deadline) {
            this.deadline = Objects.requireNonNull(deadline, "deadline");
            return this;
        }

        /**
         * Sets the executor attempts run on.
         *
         * @param executor the executor for attempts
         */
        public Builder executor(Executor executor) {
            this.executor = Objects.requireNonNull(executor, "executor");
            return this;
        }

        /**
         * Sets the clock used for deadline computation.
         *
         * @param clock the clock
         */
        public Builder clock(Clock clock) {
            this.clock = Objects.requireNonNull(clock, "clock");
            return this;
        }

        /** @return a context with the set values and defaults for the rest */
        public SendContext build() {
            return new SendContext(attempt, Optional.ofNullable(deadline), executor, clock);
        }
    }
}
