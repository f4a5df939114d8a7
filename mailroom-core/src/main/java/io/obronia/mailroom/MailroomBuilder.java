/*
 * Collects transports and sending options, then hands all of them to DefaultMailroom.create in
 * build(). Options never set are passed as null, or as false for failoverOnUnknownOutcome, and
 * that factory decides how they are treated. build() itself only requires at least one transport;
 * it does not check, for example, that defaultRoute names match transport names.
 */
package io.obronia.mailroom;

import io.obronia.mailroom.internal.DefaultMailroom;
import io.obronia.mailroom.internal.NamedTransport;
import io.obronia.mailroom.spi.MailTransport;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * Assembles a {@link Mailroom} from built transport instances. This builder is not
 * thread-safe.
 */
public final class MailroomBuilder {

    /**
     * Null unless set; passed on so that emails without a from address can be given one.
     */
    private Address defaultFrom;
    /**
     * Kept in the order added, which build() passes on; adding the same transport twice adds it
     * twice.
     */
    private final List<MailTransport> transports = new ArrayList<>();
    /**
     * Null means no route was chosen on this builder.
     */
    private String[] defaultRoute;
    private Duration retryBackoff;
    private Duration maxInlineWait;
    /**
     * False unless set, since that is the Java default for a boolean field.
     */
    private boolean failoverOnUnknownOutcome;
    private Executor executor;
    private Clock clock;
    private final List<MailroomListener> listeners = new ArrayList<>();

    MailroomBuilder() {
    }

    /**
     * Supplies the from address for emails that do not set one.
     */
    public MailroomBuilder defaultFrom(String address) {
        this.defaultFrom = Address.parse(Objects.requireNonNull(address, "address"));
        return this;
    }

    public MailroomBuilder defaultFrom(Address address) {
        this.defaultFrom = Objects.requireNonNull(address, "address");
        return this;
    }

    /**
     * Adds a transport under its own {@link MailTransport#name() name}.
     */
    public MailroomBuilder transport(MailTransport transport) {
        this.transports.add(Objects.requireNonNull(transport, "transport"));
        return this;
    }

    /**
     * Adds a transport under the given name, which is used in place of the transport's own.
     */
    public MailroomBuilder transport(String name, MailTransport transport) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(transport, "transport");
        // Wraps the transport in NamedTransport only when the given name differs from
        // transport.name(), so transport("smtp", t), where t.name() is "smtp", adds t itself.
        this.transports.add(name.equals(transport.name()) ? transport : new NamedTransport(name, transport));
        return this;
    }

    /**
     * Chooses the order in which transports are tried, by name.
     */
    public MailroomBuilder defaultRoute(String... transportNames) {
        // Cloned so that later writes to the caller's array do not change the route.
        this.defaultRoute = Objects.requireNonNull(transportNames, "transportNames").clone();
        return this;
    }

    /**
     * Sets the wait after a retryable failure.
     */
    public MailroomBuilder retryBackoff(Duration retryBackoff) {
        this.retryBackoff = Objects.requireNonNull(retryBackoff, "retryBackoff");
        return this;
    }

    /**
     * Caps how long a send waits inline.
     */
    public MailroomBuilder maxInlineWait(Duration maxInlineWait) {
        this.maxInlineWait = Objects.requireNonNull(maxInlineWait, "maxInlineWait");
        return this;
    }

    /**
     * Permits failover after a transport returns {@link FailureKind#UNKNOWN_OUTCOME}, where
     * the email may already have reached the provider.
     */
    public MailroomBuilder failoverOnUnknownOutcome(boolean failoverOnUnknownOutcome) {
        this.failoverOnUnknownOutcome = failoverOnUnknownOutcome;
        return this;
    }

    /**
     * Sets the executor for background sends &mdash; {@link Mailroom#sendAsync}.
     */
    public MailroomBuilder executor(Executor executor) {
        this.executor = Objects.requireNonNull(executor, "executor");
        return this;
    }

    /**
     * Sets the clock the Mailroom uses. Passing a fixed clock helps in tests.
     */
    public MailroomBuilder clock(Clock clock) {
        this.clock = Objects.requireNonNull(clock, "clock");
        return this;
    }

    /**
     * Registers an observer of sends; several may be registered.
     */
    public MailroomBuilder listener(MailroomListener listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
        return this;
    }

    public Mailroom build() {
        // Fails with IllegalStateException rather than a MailroomException.
        if (transports.isEmpty()) {
            throw new IllegalStateException("A Mailroom needs at least one transport");
        }
        return DefaultMailroom.create(transports, defaultRoute, retryBackoff, maxInlineWait,
                failoverOnUnknownOutcome, executor, clock, defaultFrom, listeners);
    }
}
