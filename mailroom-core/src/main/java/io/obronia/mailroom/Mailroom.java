/*
 * Declares the sending API: blocking send, future-returning sendAsync, and via for choosing
 * transports by name. It also offers static factories that either return a MailroomBuilder or
 * build from a property map through MailroomProperties.create. The property factories that take no
 * registry use TransportRegistry.discover().
 */
package io.obronia.mailroom;

import io.obronia.mailroom.internal.MailroomProperties;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * Sends {@link Email}s over email transports.
 *
 * <p>A Mailroom is built from configuration with {@link #fromProperties(Map)} or assembled
 * with {@link #builder()}.</p>
 */
public interface Mailroom extends AutoCloseable {

    /**
     * Sends the email.
     *
     * @param email the content to send
     * @return the outcome of the send
     */
    SendResult send(Email email);

    /**
     * Sends an email without blocking the calling thread.
     *
     * @param email the content to send
     * @return a future that completes with the outcome of the send
     */
    CompletableFuture<SendResult> sendAsync(Email email);

    /**
     * Returns a view of this Mailroom that sends through the named transports.
     *
     * @param transportNames names of transports, in order of preference
     * @return a view of this Mailroom that routes to the named transports
     */
    Mailroom via(String... transportNames);

    /**
     * Redeclared without the checked Exception of AutoCloseable.close(), so try-with-resources
     * callers need no catch clause.
     */
    @Override
    void close();

    /** Returns a builder for assembling a Mailroom from transports. */
    static MailroomBuilder builder() {
        return new MailroomBuilder();
    }

    /**
     * Creates a Mailroom from properties, with the transports found by
     * {@link TransportRegistry#discover()}.
     */
    static Mailroom fromProperties(Map<String, String> properties) {
        return fromProperties(properties, TransportRegistry.discover());
    }

    /**
     * Creates a Mailroom from properties, with the transports of the given registry.
     */
    static Mailroom fromProperties(Map<String, String> properties, TransportRegistry registry) {
        // Passes null as the listener, meaning none was given; only the listener overload rejects
        // null.
        return MailroomProperties.create(properties, registry, null);
    }

    /**
     * Creates a Mailroom from properties like {@link #fromProperties(Map)}, with a listener.
     */
    static Mailroom fromProperties(Map<String, String> properties, MailroomListener listener) {
        return fromProperties(properties, TransportRegistry.discover(), listener);
    }

    /**
     * Creates a Mailroom from properties like {@link #fromProperties(Map, TransportRegistry)},
     * with a listener, which must not be null.
     */
    static Mailroom fromProperties(Map<String, String> properties, TransportRegistry registry, MailroomListener listener) {
        return MailroomProperties.create(properties, registry, Objects.requireNonNull(listener, "listener"));
    }
}
