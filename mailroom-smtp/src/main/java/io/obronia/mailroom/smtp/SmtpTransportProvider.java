/*
 * Turns a named transport's configuration into an SmtpTransport by feeding each key through
 * SmtpTransport.Builder. Bad values are caught per key and collected as messages prefixed with the
 * transport's name, and the builder's own exceptions are translated into those messages. Only when
 * nothing was collected is the transport built. All collected problems are thrown together in one
 * InvalidConfigException, so a user sees every mistake at once.
 */
package io.obronia.mailroom.smtp;

import io.obronia.mailroom.InvalidConfigException;
import io.obronia.mailroom.Secret;
import io.obronia.mailroom.spi.ConfigKey;
import io.obronia.mailroom.spi.MailTransport;
import io.obronia.mailroom.spi.TransportConfig;
import io.obronia.mailroom.spi.TransportProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

/**
 * Creates {@link SmtpTransport}s from configuration under the provider id {@code "smtp"}.
 *
 * <p>Problems with a transport's settings are reported together in one
 * {@link InvalidConfigException}, each tagged with the transport's name.
 */
public final class SmtpTransportProvider implements TransportProvider {

    /** The server's host name. */
    static final ConfigKey HOST =
            ConfigKey.of("host").required().description("The SMTP server's host name or IP address");

    /** The server's port. */
    static final ConfigKey PORT = ConfigKey.of("port")
            .description("The server's port; 587 for starttls, 465 for smtps and 25 for none by default");

    /** How the connection is protected. */
    static final ConfigKey SECURITY = ConfigKey.of("security")
            .withDefault("starttls")
            .description("Connection security: starttls, smtps or none");

    /** The login name. Needs {@link #PASSWORD}. */
    static final ConfigKey USERNAME = ConfigKey.of("username").description("The login name; needs password");

    /** The login password. Needs {@link #USERNAME}. */
    static final ConfigKey PASSWORD = ConfigKey.of("password")
            .secret()
            .description("The login password; needs username");

    /** How long to wait for the connection; {@code 10s} as the builder defaults it. */
    static final ConfigKey CONNECT_TIMEOUT = ConfigKey.of("connect-timeout")
            .withDefault("10s")
            .description("How long to wait for the connection");

    /** How long to wait for each of the server's replies; {@code 30s} as the builder defaults it. */
    static final ConfigKey READ_TIMEOUT = ConfigKey.of("read-timeout")
            .withDefault("30s")
            .description("How long to wait for each of the server's replies and each write");

    /** Messages per batch connection; {@code 100} as the builder defaults it. */
    static final ConfigKey MESSAGES_PER_CONNECTION = ConfigKey.of("messages-per-connection")
            .withDefault(String.valueOf(SmtpTransport.DEFAULT_MESSAGES_PER_CONNECTION))
            .description("How many messages a batch sends over one connection before opening a new one");

    /**
     * A LinkedHashSet keeps the keys in their declared order, and the unmodifiable wrapper stops
     * callers from changing the set.
     */
    private static final Set<ConfigKey> KEYS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            HOST,
            PORT,
            SECURITY,
            USERNAME,
            PASSWORD,
            CONNECT_TIMEOUT,
            READ_TIMEOUT,
            MESSAGES_PER_CONNECTION)));

    @Override
    public String id() {
        return SmtpTransport.PROVIDER_ID;
    }

    @Override
    public Set<ConfigKey> configKeys() {
        return KEYS;
    }

    @Override
    public MailTransport create(String name, TransportConfig config) {
        List<String> problems = new ArrayList<>();
        // For example, a transport named "out" gets messages starting with "transport 'out': ".
        String prefix = "transport '" + name + "': ";

        // A blank name throws straight out of create; it is not collected with the other problems.
        SmtpTransport.Builder builder = SmtpTransport.builder().name(name);

        String host = config.require(HOST.name());
        try {
            builder.host(host);
        } catch (IllegalArgumentException badHost) {
            // The builder's blank-or-space rejection is reported here.
            problems.add(prefix + "'" + HOST.name() + "'" + " must not hold a space");
        }

        try {
            OptionalInt port = config.integer(PORT.name());
            if (port.isPresent()) {
                builder.port(port.getAsInt());
            }
        } catch (InvalidConfigException badPort) {
            // A value that isn't an integer arrives as InvalidConfigException with its own
            // messages, while one out of range comes from the builder as IllegalArgumentException.
            problems.addAll(badPort.problems());
        } catch (IllegalArgumentException range) {
            problems.add(prefix + "'" + PORT.name() + "'" + " must be from 1 to 65535");
        }

        // Used below to decide whether a password may be sent.
        SmtpSecurity security = SmtpSecurity.STARTTLS;
        try {
            security = SmtpSecurity.of(config.require(SECURITY.name()));
            builder.security(security);
        } catch (IllegalArgumentException unknownMode) {
            problems.add(prefix + "'" + SECURITY.name() + "'" + " must be starttls, smtps or none");
        }

        Optional<String> username = config.get(USERNAME.name());
        Optional<Secret> password = config.secret(PASSWORD.name());
        if (username.isPresent() && !password.isPresent()) {
            problems.add(prefix + "'" + USERNAME.name() + "'" + " needs '" + PASSWORD.name() + "'");
        } else if (password.isPresent() && !username.isPresent()) {
            problems.add(prefix + "'" + PASSWORD.name() + "'" + " needs '" + USERNAME.name() + "'");
        } else if (username.isPresent()) {
            // The same rule Builder.build enforces, checked here so it joins the collected list
            // instead of throwing alone.
            if (security == SmtpSecurity.NONE && !SmtpTransport.isLoopback(host)) {
                problems.add(prefix + "'username' and 'password' need security starttls or smtps,"
                                + " unless 'host' is localhost, 127.0.0.1 or ::1");
            }
            builder.username(username.get()).password(password.get());
        }

        try {
            builder.connectTimeout(timeout(config, CONNECT_TIMEOUT));
        } catch (InvalidConfigException problem) {
            problems.addAll(problem.problems());
        }
        try {
            builder.readTimeout(timeout(config, READ_TIMEOUT));
        } catch (InvalidConfigException problem) {
            problems.addAll(problem.problems());
        }

        try {
            // The key has a default, so an integer is expected to be present here.
            builder.messagesPerConnection(config.integer(MESSAGES_PER_CONNECTION.name()).getAsInt());
        } catch (InvalidConfigException problem) {
            problems.addAll(problem.problems());
        } catch (IllegalArgumentException nonsense) {
            problems.add(prefix + "'" + MESSAGES_PER_CONNECTION.name() + "'" + " must be at least 1");
        }

        if (!problems.isEmpty()) {
            throw new InvalidConfigException(problems);
        }
        // Every check build makes (host set, credentials paired, no clear-text password) has
        // already been collected above, so build's checks pass by this point.
        return builder.build();
    }

    /** A timeout key's value, converted and range-checked in one place all their keys share. */
    private static java.time.Duration timeout(TransportConfig config, ConfigKey key) {
        // The key carries a default, so a duration is present; a value that can't be parsed is
        // left to TransportConfig to report.
        Duration value = config.duration(key.name()).get();
        try {
            return SmtpTransport.checkTimeout(key.name(), value);
        } catch (IllegalArgumentException outOfRange) {
            // Example: a read timeout of 0s gives "transport 'out': 'read-timeout' must be from
            // 1ms to 2147483647ms".
            throw new InvalidConfigException("transport '"
                    + config.name()
                    + "': '"
                    + key.name()
                    + "'"
                    + " must be from 1ms to "
                    + Integer.MAX_VALUE
                    + "ms");
        }
    }
}
