/*
 * Sends email over SMTP. Each email is first screened by problem, then rendered to a MIME message,
 * then handed to a Connection that opens an SmtpWire, logs in and delivers to the envelope
 * recipients. A single send opens and closes its own connection. A batch shares one Connection
 * through a Batch record and reopens it after a failed delivery or once it reaches its
 * per-connection quota. Sessions carry the configured timeouts, shortened to fit the attempt's
 * remaining time, and all use one write-deadline executor, which close shuts down. Every failure
 * leaving send or sendBatch is stamped with this transport's name and provider id.
 */
package io.obronia.mailroom.smtp;

import io.obronia.mailroom.Attachment;
import io.obronia.mailroom.Email;
import io.obronia.mailroom.FailureKind;
import io.obronia.mailroom.Secret;
import io.obronia.mailroom.SendFailedException;
import io.obronia.mailroom.SendResult;
import io.obronia.mailroom.smtp.internal.SmtpWire;
import io.obronia.mailroom.spi.BatchItemResult;
import io.obronia.mailroom.spi.Capability;
import io.obronia.mailroom.spi.MailTransport;
import io.obronia.mailroom.spi.Precheck;
import io.obronia.mailroom.spi.SendContext;
import io.obronia.mailroom.spi.TransportCapabilities;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.URLName;
import jakarta.mail.internet.InternetAddress;

import java.io.UnsupportedEncodingException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLSocketFactory;

/**
 * Sends mail over SMTP through Jakarta Mail.
 */
public final class SmtpTransport implements MailTransport {

    /** The provider identifier {@code "smtp"}. */
    static final String PROVIDER_ID = "smtp";

    /** The default connect timeout. */
    static final Duration DEFAULT_CONNECT_TIMEOUT = Duration.ofSeconds(10);

    /** The default read (and write) timeout. */
    static final Duration DEFAULT_READ_TIMEOUT = Duration.ofSeconds(30);

    /** How many messages a batch sends over one connection unless told otherwise. */
    static final int DEFAULT_MESSAGES_PER_CONNECTION = 100;

    /** The smallest timeout accepted. */
    private static final Duration MIN_TIMEOUT = Duration.ofMillis(1);

    /** The largest timeout accepted: {@link Integer#MAX_VALUE} milliseconds. */
    private static final Duration MAX_TIMEOUT = Duration.ofMillis(Integer.MAX_VALUE);

    /**
     * Fixed for every instance, so capabilities() always returns the same object no matter how the
     * transport was built.
     */
    private static final TransportCapabilities CAPABILITIES = TransportCapabilities.builder()
            .supports(
                    Capability.TEXT,
                    Capability.HTML,
                    Capability.ATTACHMENTS,
                    Capability.INLINE_IMAGES,
                    Capability.CUSTOM_HEADERS,
                    Capability.TAGS,
                    Capability.METADATA,
                    Capability.MESSAGE_ID)
            .build();

    private final String name;
    private final String host;
    private final int port;
    private final SmtpSecurity security;
    /**
     * Set together with password; Builder.build rejects one without the other.
     */
    private final String username; // null: no authentication is attempted
    private final Secret password; // null too
    private final Duration connectTimeout;
    private final Duration readTimeout;
    private final int messagesPerConnection;

    /** {@code null} unless the builder was given one. */
    private final SSLSocketFactory sslSockets;

    /** Write deadlines for every send this transport makes. */
    private final ScheduledThreadPoolExecutor writeTimeouts;

    /** A session carrying the configured timeouts. */
    private final Session session;

    /**
     * Flipped once by close; send and sendBatch read it only at their start, so a send already
     * past that check keeps going.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    private SmtpTransport(Builder builder) {
        AngusLogging.guard();
        this.name = builder.name;
        this.host = builder.host;
        // A builder port of 0 means unset, so the port comes from the security mode's default.
        this.port = builder.port > 0 ? builder.port : builder.security.defaultPort();
        this.security = builder.security;
        this.username = builder.username;
        this.password = builder.password;
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
        this.messagesPerConnection = builder.messagesPerConnection;
        this.sslSockets = builder.sslSockets;
        // One daemon thread per transport, allowed to end while idle.
        this.writeTimeouts = new ScheduledThreadPoolExecutor(1, new WriteTimeoutThreads(builder.name));
        // Removes a cancelled write deadline from the queue at once, so finished writes don't
        // leave tasks piling up until their delay expires.
        this.writeTimeouts.setRemoveOnCancelPolicy(true);
        this.writeTimeouts.setKeepAliveTime(30, TimeUnit.SECONDS);
        this.writeTimeouts.allowCoreThreadTimeOut(true);
        // Built once with the uncapped timeouts; session(SendContext) hands back this same
        // instance whenever no cap applies.
        this.session = session(connectTimeout, readTimeout);
    }

    /**
     * Starts building an SMTP transport.
     *
     * @return a new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String providerId() {
        return PROVIDER_ID;
    }

    @Override
    public TransportCapabilities capabilities() {
        return CAPABILITIES;
    }

    @Override
    public Precheck precheck(Email email) {
        // Runs the same checks send and sendInBatch run, so a passed precheck means only
        // server-side failures remain.
        Optional<String> problem = problem(email);
        return problem.isPresent() ? Precheck.reject(problem.get()) : Precheck.ok();
    }

    @Override
    public SendResult send(Email email, SendContext context) {
        Objects.requireNonNull(email, "email");
        Objects.requireNonNull(context, "context");
        try {
            if (closed.get()) {
                throw closedFailure();
            }
            // Rejects what SMTP can't send before touching the server.
            Optional<String> problem = problem(email);
            if (problem.isPresent()) {
                throw SendFailedException.builder(FailureKind.INVALID_MESSAGE, problem.get()).build();
            }
            AngusLogging.guard();
            Session session = session(context);
            // The message is rendered before any connection exists, so a MIME failure never opens
            // a socket.
            SmtpMessage message = message(session, email, context.clock().instant());
            // password() may throw an AUTHENTICATION failure here; the catch below stamps it like
            // any other.
            Connection connection = new Connection(session, password());
            try {
                connection.open();
                return connection.deliver(message, email, context);
            } finally {
                // Runs on success and on failure, so a single send never leaves its connection
                // open.
                connection.close();
            }
        } catch (SendFailedException failure) {
            // Every failure leaving send, whatever step raised it, gets this transport's name and
            // the provider id.
            throw named(failure);
        }
    }

    /**
     * Sends a batch of messages over one connection, opened again after
     * {@link #messagesPerConnection} messages or after a failed delivery.
     *
     * <p>An email that can't be sent over SMTP fails only its own result. A connection that
     * can't be opened, or a password that can't be revealed, fails every email after it.
     */
    @Override
    public List<BatchItemResult> sendBatch(List<Email> emails, SendContext context) {
        Objects.requireNonNull(emails, "emails");
        Objects.requireNonNull(context, "context");
        // Holds exactly one result per input email, in input order; an empty list returns with no
        // connection made.
        List<BatchItemResult> results = new ArrayList<>(emails.size());
        if (emails.isEmpty()) {
            return results;
        }
        Batch batch = new Batch();
        if (closed.get()) {
            // The connection stays null in this case, and sendInBatch throws a copy of this
            // failure before reaching it.
            batch.closed = closedFailure();
        } else {
            AngusLogging.guard();
            // Computed once from the time left at the start of the batch, so every email in the
            // batch uses these same capped timeouts.
            Session session = session(context);
            // A password that can't be revealed is reported in every email's result.
            try {
                // The password is revealed once, and every reopen in the batch reuses it.
                batch.connection = new Connection(session, password());
            } catch (SendFailedException failure) {
                batch.failure = failure;
            }
        }
        try {
            for (Email email : emails) {
                // A null email throws out of the loop and ends the batch, with no list returned;
                // the finally below still closes the connection.
                Objects.requireNonNull(email, "email");
                try {
                    results.add(BatchItemResult.succeeded(sendInBatch(email, context, batch)));
                } catch (SendFailedException failure) {
                    results.add(BatchItemResult.failed(named(failure)));
                }
            }
        } finally {
            // Closes whatever connection is still open.
            if (batch.connection != null) {
                // Skipped when the password failed or the transport was closed, since no
                // Connection was ever made.
                batch.connection.close();
            }
        }
        return results;
    }

    /**
     * Sends one email of a batch over the batch's connection, opening it when needed.
     */
    private SendResult sendInBatch(Email email, SendContext context, Batch batch) {
        // The checks run in a set order: closed transport, then the email's own problem, then the
        // batch's shared failure, then the deadline. That way an invalid email is reported as
        // INVALID_MESSAGE even after the connection has failed.
        if (batch.closed != null) {
            // A copy for each email.
            throw batch.closed.toBuilder().build();
        }
        Optional<String> problem = problem(email);
        if (problem.isPresent()) {
            throw SendFailedException.builder(FailureKind.INVALID_MESSAGE, problem.get()).build();
        }
        if (batch.failure != null) {
            throw batch.failure.toBuilder().build();
        }
        Optional<Duration> left = context.timeLeft();
        // Only a remaining time of exactly zero stops the email here. With 5 ms left, it still
        // goes out using the session's timeouts, which were capped when the batch began.
        if (left.isPresent() && left.get().isZero()) {
            throw SendFailedException.builder(
                            FailureKind.UNAVAILABLE, "the attempt's deadline passed before this email was sent")
                    .build();
        }

        // Never null here: the checks above throw whenever the batch was made without a
        // connection.
        Connection connection = batch.connection;
        // Rendering happens before any reopen, so an email that can't be written as MIME doesn't
        // cost a connection.
        SmtpMessage message = message(connection.session, email, context.clock().instant());
        // False on the first email, after a failed delivery, and after the quota closed it; open
        // resets the message count to 0.
        if (!connection.isOpen()) {
            try {
                connection.open();
            } catch (SendFailedException failure) {
                // A connection that will not reopen takes the rest of the batch with it.
                batch.failure = failure;
                throw failure;
            }
        }
        try {
            return connection.deliver(message, email, context);
        } catch (SendFailedException failure) {
            // A failed delivery retires the connection.
            connection.close();
            throw failure;
        } finally {
            // The connection is closed once it has sent its quota.
            if (connection.messages >= messagesPerConnection) {
                connection.close();
            }
        }
    }

    private SendFailedException named(SendFailedException failure) {
        // Copies the failure rather than changing it, keeping its kind and message and adding the
        // name and provider id.
        return failure.toBuilder().transportName(name).providerId(PROVIDER_ID).build();
    }

    private static SendFailedException closedFailure() {
        // Returns a fresh exception on every call; sendInBatch copies it again for each email.
        return SendFailedException.builder(FailureKind.UNAVAILABLE, "the transport is closed")
                .build();
    }

    /** Closes the transport, after which sends fail with the transport reported closed. */
    @Override
    public void close() {
        // Only the first call shuts the executor down; later calls do nothing.
        if (closed.compareAndSet(false, true)) {
            // Cancels pending write deadlines and stops the thread. Sessions built earlier still
            // hold this executor.
            writeTimeouts.shutdownNow();
        }
    }

    @Override
    public String toString() {
        // Shows the host, port and security key but never the username or password.
        return "SmtpTransport[" + name + ", " + where() + ", " + security.key() + "]";
    }

    /** The {@code host:port} part of {@link #toString()}, brackets and all where IPv6 needs them. */
    private String where() {
        // A bare host with a colon is an IPv6 literal, and "2001:db8::1:587" does not say
        // where the port starts; a bracketed one already does.
        String shown = host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host;
        // A bracketed IPv6 host such as "[::1]" with port 25 is left as is, giving "[::1]:25"; a
        // plain name like "mail.example" gives "mail.example:25".
        return shown + ":" + port;
    }

    /** What makes {@code email} impossible to send over SMTP, when anything does. */
    private static Optional<String> problem(Email email) {
        // The first problem found is the only one reported. The from check must come first because
        // message() calls from().get().
        if (!email.from().isPresent()) {
            return Optional.of("the email has no from address");
        }
        if (!email.text().isPresent() && !email.html().isPresent()) {
            return Optional.of(
                    "SMTP needs a text or HTML body; content from an extension can't be sent over SMTP");
        }
        if (!email.html().isPresent()) {
            // Inline parts are allowed only alongside an HTML body; an email with text alone and
            // an inline part is rejected.
            for (Attachment attachment : email.attachments()) {
                if (attachment.isInline()) {
                    return Optional.of("inline parts need an HTML body to show them");
                }
            }
        }
        if (SmtpMime.metadataTooLong(email)) {
            return Optional.of("the metadata header is longer than one line (998 characters)");
        }
        // Empty means the email passes the SMTP-specific checks; the server may still refuse it.
        return Optional.empty();
    }

    /** Renders {@code email} as a MIME message; a failure is the message's, not the server's. */
    private static SmtpMessage message(Session session, Email email, Instant now) {
        try {
            // The message id combines the sender's domain with now, and the Date header comes from
            // the same instant, so both follow the context's clock.
            return SmtpMime.message(
                    session, email, MessageIds.next(email.from().get().domain(), now), new Date(now.toEpochMilli()));
        } catch (MessagingException failure) {
            // Only the exception's class name goes into the message; its own text and cause are
            // dropped.
            throw SendFailedException.builder(
                            FailureKind.INVALID_MESSAGE,
                            "the email can't be written as MIME ("
                                    + failure.getClass().getSimpleName()
                                    + ")")
                    .build();
        } catch (UnsupportedEncodingException failure) {
            throw SendFailedException.builder(
                            FailureKind.INVALID_MESSAGE, "the email can't be written as MIME (no UTF-8)")
                    .build();
        }
    }

    /** The password revealed, or {@code null} when none is set. */
    private String password() {
        // No password means no login; the Connection then passes null credentials to connect.
        if (password == null) {
            return null;
        }
        try {
            return password.reveal();
        } catch (IllegalStateException closedSecret) {
            // A Secret that can no longer be revealed becomes an AUTHENTICATION failure, with the
            // original exception kept as its cause.
            throw SendFailedException.builder(FailureKind.AUTHENTICATION, "the SMTP password is not available")
                    .cause(closedSecret)
                    .build();
        }
    }

    /** A session whose timeouts fit under the send's remaining budget. */
    private Session session(SendContext context) {
        Duration connect = capped(connectTimeout, context);
        Duration read = capped(readTimeout, context);
        // Example: with connect 10s, read 30s and 12s left, connect stays 10s but read becomes
        // 12s, so a new session is built. With 40s left, the shared session is reused.
        return connect.equals(connectTimeout) && read.equals(readTimeout)
                ? session
                : session(connect, read);
    }

    /** A session with the given timeouts. */
    private Session session(Duration connect, Duration read) {
        // Each call makes a new Session; the username's presence alone decides whether the
        // properties ask for authentication.
        return Session.getInstance(
                SmtpProperties.of(
                        security,
                        host,
                        port,
                        username != null,
                        connect,
                        read,
                        writeTimeouts,
                        sslSockets));
    }

    /** {@code timeout}, or the time the attempt has left when that's shorter. */
    private static Duration capped(Duration timeout, SendContext context) {
        Optional<Duration> left = context.timeLeft();
        // An absent time left means no deadline, and the configured timeout stands.
        if (left.isPresent() && left.get().compareTo(timeout) < 0) {
            // Never below the smallest timeout.
            return left.get().compareTo(MIN_TIMEOUT) < 0 ? MIN_TIMEOUT : left.get();
        }
        return timeout;
    }

    /** Closes an abandoned connection; a send has already failed, and its cause is what matters. */
    private static void closeQuietly(Transport transport) {
        try {
            // Both checked and unchecked close failures are swallowed, so the exception being
            // thrown by the caller is the one that surfaces.
            transport.close();
        } catch (MessagingException ignored) {
            // a close write that fails too adds nothing
        } catch (RuntimeException ignored) {
            // never mask the send's own failure
        }
    }

    /** Names and bounds-checks {@code timeout}, as {@link Builder} and {@link SmtpTransportProvider} share. */
    static Duration checkTimeout(String what, Duration timeout) {
        Objects.requireNonNull(timeout, what);
        // Example: Duration.ZERO or 500 µs is rejected as below 1 ms, and anything over
        // Integer.MAX_VALUE ms is rejected too, so the value always fits in an int of
        // milliseconds.
        if (timeout.compareTo(MIN_TIMEOUT) < 0 || timeout.compareTo(MAX_TIMEOUT) > 0) {
            throw new IllegalArgumentException(
                    "the " + what + " must be from 1 ms to " + Integer.MAX_VALUE + " ms");
        }
        return timeout;
    }

    /** Whether {@code host} is a loopback address, where an unencrypted password is no one else's to read. */
    static boolean isLoopback(String host) {
        String h = host.trim().toLowerCase(Locale.ROOT);
        return h.equals("localhost")
                || h.equals("127.0.0.1")
                || h.equals("::1")
                || h.equals("[::1]");
    }

    /**
     * A connection to the server, opened again as needed; used by one send or batch at a time.
     */
    private final class Connection {

        /** The session connections are opened with. */
        final Session session;

        /** The password, revealed once for every connection this opens. */
        private final String secret;

        /**
         * Null while closed or never opened; it is set only after connect succeeds.
         */
        private SmtpWire transport;
        /**
         * Messages handed to the server since the last open, including ones that failed.
         */
        int messages;

        Connection(Session session, String secret) {
            this.session = session;
            this.secret = secret;
        }

        boolean isOpen() {
            return transport != null;
        }

        /** Connects and logs in; a failure closes the half-open connection. */
        void open() {
            // The final flag is true only for SMTPS, where TLS starts with the socket rather than
            // by upgrade.
            SmtpWire opening =
                    new SmtpWire(
                            session,
                            new URLName(security.protocol(), host, port, null, null, null),
                            security == SmtpSecurity.SMTPS);
            try {
                // The username and secret are null when no credentials were configured.
                opening.connect(host, port, username, secret);
            } catch (MessagingException failure) {
                // The failure is classified while opening is still open, and only then closed, so
                // the classification sees the connection as it stood when it failed.
                SendFailedException verdict = SmtpFailures.classify(failure, opening, where());
                closeQuietly(opening);
                throw verdict;
            }
            // Assigned only after a successful connect, so a failed open leaves isOpen() false and
            // a later call can try again.
            transport = opening;
            messages = 0;
        }

        /** Sends {@code message} to the email's recipients over the open connection. */
        SendResult deliver(SmtpMessage message, Email email, SendContext context) {
            InternetAddress[] envelope;
            try {
                // Built before the count and the send, so an unwritable address neither uses up
                // quota nor touches the connection.
                envelope = SmtpMime.envelope(email);
            } catch (MessagingException addressFailure) {
                throw SendFailedException.builder(
                                FailureKind.INVALID_MESSAGE,
                                "a recipient can't be written as an SMTP address")
                        .build();
            }
            // Counted before sending, so a send the server refuses still counts toward the quota.
            messages++;
            transport.startMessage();
            try {
                transport.sendMessage(message, envelope);
            } catch (MessagingException failure) {
                throw SmtpFailures.classify(failure, transport, where());
            }
            // The accepted time is read from the context's clock after the server takes the
            // message, not when it was rendered.
            return SendResult.builder()
                    .transportName(name)
                    .providerId(PROVIDER_ID)
                    .providerMessageId(message.messageId())
                    .acceptedAt(context.clock().instant())
                    .build();
        }

        void close() {
            // Calling it twice is harmless: the second call finds transport null.
            if (transport != null) {
                closeQuietly(transport);
                transport = null;
            }
        }
    }

    /** The batch loop's state. */
    private static final class Batch {

        /**
         * Null when the transport was closed or the password couldn't be revealed; otherwise it is
         * created once and reopened in place.
         */
        Connection connection;

        /** When the transport was already closed, {@link #sendBatch}'s closed message. */
        SendFailedException closed;

        /** Set when a connection can't be made; fails the emails after it. */
        SendFailedException failure;
    }

    /** Names the timeout threads, distinguishable per transport in a dump. */
    private static final class WriteTimeoutThreads implements ThreadFactory {

        // Shared by all transports, so thread names stay unique.
        private static final AtomicInteger COUNT = new AtomicInteger();

        private final String name;

        WriteTimeoutThreads(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable task) {
            // A transport with the default name gets threads such as
            // "mailroom-smtp-smtp-write-timeouts-1".
            Thread thread = new Thread(task, "mailroom-smtp-" + name + "-write-timeouts-" + COUNT.incrementAndGet());
            // Daemon threads don't keep the JVM running after the application's own threads end.
            thread.setDaemon(true);
            return thread;
        }
    }

    /** Builds an {@link SmtpTransport}. */
    public static final class Builder {

        private String name = PROVIDER_ID;
        private String host;
        /**
         * 0 stands for unset, because port(int) accepts only 1 to 65535; the constructor then uses
         * the security mode's default port.
         */
        private int port;
        private SmtpSecurity security = SmtpSecurity.STARTTLS;
        private String username;
        private Secret password;
        private Duration connectTimeout = DEFAULT_CONNECT_TIMEOUT;
        private Duration readTimeout = DEFAULT_READ_TIMEOUT;
        private int messagesPerConnection = DEFAULT_MESSAGES_PER_CONNECTION;
        private SSLSocketFactory sslSockets;

        private Builder() {}

        /**
         * Sets the transport's name. Defaults to {@code "smtp"}.
         *
         * @param name a non-blank name
         * @return this builder
         */
        public Builder name(String name) {
            Objects.requireNonNull(name, "name");
            if (name.trim().isEmpty()) {
                throw new IllegalArgumentException("the name must not be blank");
            }
            this.name = name;
            return this;
        }

        /**
         * Sets the SMTP server's host.
         *
         * @param host the server's host name (an IP literal works too)
         * @return this builder
         */
        public Builder host(String host) {
            Objects.requireNonNull(host, "host");
            String trimmed = host.trim();
            // Only a plain space is rejected; the stored value is the trimmed host.
            if (trimmed.isEmpty() || trimmed.indexOf(' ') >= 0) {
                throw new IllegalArgumentException("the host must not be blank or hold a space");
            }
            this.host = trimmed;
            return this;
        }

        /**
         * Sets the port.
         *
         * <p>When left unset, the port follows from the {@linkplain #security(SmtpSecurity)
         * security}.
         *
         * @param port the port, from {@code 1} to {@code 65535}
         * @return this builder
         */
        public Builder port(int port) {
            // This check leaves 0 free as the unset marker.
            if (port < 1 || port > 65535) {
                throw new IllegalArgumentException("the port must be from 1 to 65535");
            }
            this.port = port;
            return this;
        }

        /**
         * Sets how the connection is protected. Defaults to {@link SmtpSecurity#STARTTLS}.
         *
         * @param security the security mode
         * @return this builder
         */
        public Builder security(SmtpSecurity security) {
            this.security = Objects.requireNonNull(security, "security");
            return this;
        }

        /**
         * Sets the login name. Optional; both this and {@link #password(Secret)} must be
         * set or neither.
         *
         * <p>Credentials are sent over an {@linkplain #security(SmtpSecurity) encrypted}
         * connection, or to a loopback host: {@link #build()} rejects a password that would
         * go out in the clear anywhere else.
         *
         * @param username the name to log in with
         * @return this builder
         */
        public Builder username(String username) {
            Objects.requireNonNull(username, "username");
            if (username.trim().isEmpty()) {
                throw new IllegalArgumentException("the username must not be blank");
            }
            this.username = username;
            return this;
        }

        /**
         * Sets the login password. Optional; both this and {@link #username(String)} must
         * be set or neither.
         *
         * <p>Credentials are sent over an {@linkplain #security(SmtpSecurity) encrypted}
         * connection, or to a loopback host: {@link #build()} rejects a password that would
         * go out in the clear anywhere else.
         *
         * @param password the password, as a {@link Secret}
         * @return this builder
         */
        public Builder password(Secret password) {
            this.password = Objects.requireNonNull(password, "password");
            return this;
        }

        /**
         * Sets how long to wait when connecting. Defaults to 10 seconds.
         *
         * @param timeout the timeout, at least 1ms
         * @return this builder
         */
        public Builder connectTimeout(Duration timeout) {
            // Uses the same bounds SmtpTransportProvider applies to configured timeouts.
            this.connectTimeout = SmtpTransport.checkTimeout("connect timeout", timeout);
            return this;
        }

        /**
         * Sets how long to wait for the server's replies and for writes. Defaults to 30
         * seconds.
         *
         * @param timeout the timeout, at least 1ms
         * @return this builder
         */
        public Builder readTimeout(Duration timeout) {
            this.readTimeout = SmtpTransport.checkTimeout("read timeout", timeout);
            return this;
        }

        /**
         * Sets how many messages a batch sends over one connection before opening a new
         * one. Defaults to 100.
         *
         * @param messages the quota, at least 1
         * @return this builder
         */
        public Builder messagesPerConnection(int messages) {
            // A quota of 1 opens a fresh connection for every email in a batch.
            if (messages < 1) {
                throw new IllegalArgumentException("the messages per connection must be at least 1");
            }
            this.messagesPerConnection = messages;
            return this;
        }

        /** Sets the socket factory for TLS connections. */
        Builder sslSocketFactory(SSLSocketFactory factory) {
            // Package-private, so it can't be set through the public builder API.
            this.sslSockets = Objects.requireNonNull(factory, "factory");
            return this;
        }

        /**
         * Builds the transport. Nothing connects here.
         *
         * @return the SMTP transport
         */
        public SmtpTransport build() {
            if (host == null) {
                throw new IllegalStateException("a host is required: call host(...)");
            }
            // Example: a username alone gives "a username needs a password: call password(...)".
            if ((username != null) != (password != null)) {
                throw new IllegalStateException(
                        "a " + (username != null ? "username" : "password")
                                + " needs a " + (username != null ? "password" : "username")
                                + ": call " + (username != null ? "password(...)" : "username(...)"));
            }
            // Only the NONE mode sends a password in the clear; STARTTLS and SMTPS pass, as does a
            // loopback host.
            if (username != null && security == SmtpSecurity.NONE && !isLoopback(host)) {
                throw new IllegalStateException("a password would go unencrypted: use STARTTLS or SMTPS,"
                                + " or a loopback host");
            }
            return new SmtpTransport(this);
        }
    }
}
