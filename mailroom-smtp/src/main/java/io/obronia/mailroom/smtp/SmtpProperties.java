/*
 * Collects every Jakarta Mail property for one server into a new Properties object. Keys carry the
 * transport's protocol prefix, so one method serves both smtp and smtps. Timeouts, TLS
 * requirements and credential-free debug output are all set here explicitly.
 */
package io.obronia.mailroom.smtp;

import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.SSLSocketFactory;

/**
 * The Jakarta Mail session properties for one SMTP server, built in one place. Debug output of
 * authentication, user name and password is switched off.
 */
final class SmtpProperties {

    private SmtpProperties() {

    }

    static Properties of(SmtpSecurity security, String host, int port, boolean authenticate,
                         Duration connectTimeout, Duration readTimeout, ScheduledExecutorService writeTimeouts,
                         SSLSocketFactory sslSockets) {
        // SMTPS gives the prefix "mail.smtps.", and STARTTLS and NONE both give "mail.smtp.".
        String p = "mail." + security.protocol() + ".";
        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", security.protocol());
        props.setProperty(p + "host", host);
        props.setProperty(p + "port", Integer.toString(port));
        props.setProperty(p + "auth", Boolean.toString(authenticate));

        // Durations become milliseconds, so 30 seconds gives "30000"; the write timeout reuses the
        // read timeout.
        props.setProperty(p + "connectiontimeout", Long.toString(connectTimeout.toMillis()));
        props.setProperty(p + "timeout", Long.toString(readTimeout.toMillis()));
        props.setProperty(p + "writetimeout", Long.toString(readTimeout.toMillis()));
        // put rather than setProperty, because the executor and the socket factory are objects,
        // not strings.
        props.put(p + "executor.writetimeout", writeTimeouts);

        if (security == SmtpSecurity.STARTTLS) {
            // Refuse to go on in cleartext when STARTTLS isn't offered.
            props.setProperty(p + "starttls.enable", "true");
            props.setProperty(p + "starttls.required", "true");
        }
        // Applies to STARTTLS and SMTPS alike; NONE gets no TLS settings at all.
        if (security != SmtpSecurity.NONE) {
            // Check that the server's certificate matches the host.
            props.setProperty(p + "ssl.checkserveridentity", "true");
            if (sslSockets != null) {
                props.put(p + "ssl.socketFactory", sslSockets);
            }
        }

        // Keep credentials out of debug output.
        props.setProperty("mail.debug.auth", "false");
        props.setProperty("mail.debug.auth.username", "false");
        props.setProperty("mail.debug.auth.password", "false");
        return props;
    }
}
