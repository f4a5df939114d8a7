/*
 * Scans every place a transport can expose data for a canary secret and the canary addresses. Each
 * test starts a log capture, builds a transport holding CANARY_SECRET and sends CANARY_EMAIL. It
 * then checks the result's toString(), any exception and the transport's toString(), and after the
 * capture stops, the captured log lines. aSuccessfulSendLeaksNothing() covers an accepted
 * delivery, and failuresLeakNothing() runs each FailureCase the same way. Every leak found is
 * gathered and reported together in one failure.
 */
package io.obronia.mailroom.tck;

import io.obronia.mailroom.Address;
import io.obronia.mailroom.Email;
import io.obronia.mailroom.Secret;
import io.obronia.mailroom.SendResult;
import io.obronia.mailroom.spi.MailTransport;
import io.obronia.mailroom.spi.SendContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestFactory;
import org.junit.jupiter.api.function.Executable;

/**
 * The conformance suite for secrets and addresses reaching a log, a result, an exception or the
 * transport's {@code toString()}.
 *
 * <p>A successful send and each failure case are run with a canary secret and an email carrying canary
 * addresses in every address header; the captured log lines, the result, any exception and the
 * transport's {@code toString()} must carry none of them.
 *
 * @see Tck
 */
public abstract class RedactionContract {

    /** The secret handed to the transport; it must never show up anywhere. */
    public static final String CANARY_SECRET = "tck-canary-secret-5d41c7e9";

    /** A canary address in every address header. */
    public static final Email CANARY_EMAIL = Email.builder()
            .from(Address.of("Canary Sender", "canary.sender@tck-canary.example.com"))
            .to(Address.of("Canary To", "canary.to@tck-canary.example.com"))
            .cc("canary.cc@tck-canary.example.com")
            .bcc("canary.bcc@tck-canary.example.com")
            .replyTo("canary.reply@tck-canary.example.com")
            .subject("TCK redaction")
            .text("Nothing here may leak.")
            .build();

    /** The addresses of {@link #CANARY_EMAIL}. */
    private static final List<String> CANARY_ADDRESSES = Collections.unmodifiableList(Arrays.asList(
            "canary.sender@tck-canary.example.com",
            "canary.to@tck-canary.example.com",
            "canary.cc@tck-canary.example.com",
            "canary.bcc@tck-canary.example.com",
            "canary.reply@tck-canary.example.com"));

    /** For subclasses. */
    protected RedactionContract() {
    }

    /** A transport wired to the capturing server, carrying the given secret. */
    protected abstract MailTransport newTransport(Secret secret);

    /** Tells the server to accept the next delivery. */
    protected abstract void acceptNextSend();

    /** The failures to run the canary email through. */
    protected abstract List<FailureCase> failureCases();

    /** The send context. */
    protected SendContext sendContext() {
        return Tck.context();
    }

    /** Loggers whose lines are left out of the scan, by name. Empty by default. */
    protected Set<String> ignoredLoggers() {
        return Collections.emptySet();
    }

    /** A successful send leaks nothing either. */
    @Test
    public void aSuccessfulSendLeaksNothing() {
        List<String> leaks = new ArrayList<String>();
        // The capture starts before the server is armed or the transport is built, so lines logged
        // while the transport is constructed are captured too.
        Tck.LogCapture logs = Tck.LogCapture.start();
        try {
            acceptNextSend();
            MailTransport transport = newTransport(Secret.of(CANARY_SECRET));
            try {
                SendResult result = transport.send(CANARY_EMAIL, sendContext());
                // String.valueOf handles a null result, scanning the text "null" instead of
                // throwing.
                add(leaks, Tck.leak("the SendResult's toString()", String.valueOf(result), CANARY_SECRET,
                        CANARY_ADDRESSES));
                add(leaks, Tck.leak("the transport's toString()", transport.toString(), CANARY_SECRET,
                        CANARY_ADDRESSES));
            } finally {
                transport.close();
            }
        } finally {
            // Stopping in finally means a thrown send cannot leave the capture running; an
            // exception from send ends the test before any scan.
            logs.stop();
        }
        // The logs are scanned only after stop(), and loggers named by ignoredLoggers() are left
        // out.
        leaks.addAll(Tck.leaks(logs, CANARY_SECRET, CANARY_ADDRESSES, ignoredLoggers()));
        report("a successful send", leaks);
    }

    /** One dynamic test per failure, each asserting that nothing leaked. */
    @TestFactory
    public List<DynamicTest> failuresLeakNothing() {
        List<DynamicTest> tests = new ArrayList<DynamicTest>();
        for (final FailureCase failureCase : failureCases()) {
            tests.add(DynamicTest.dynamicTest(failureCase.name(), new Executable() {
                @Override
                public void execute() {
                    check(failureCase);
                }
            }));
        }
        return tests;
    }

    private void check(FailureCase failureCase) {
        List<String> leaks = new ArrayList<String>();
        Tck.LogCapture logs = Tck.LogCapture.start();
        try {
            // As in FailureContract, the case is primed before the transport is built, so the
            // misbehaviour is waiting for this send.
            failureCase.prime();
            MailTransport transport = newTransport(Secret.of(CANARY_SECRET));
            try {
                // A failure case may still succeed here. This test looks only for leaks, so a
                // successful result is scanned like any other.
                SendResult result = transport.send(CANARY_EMAIL, sendContext());
                add(leaks, Tck.leak("the SendResult's toString()", String.valueOf(result), CANARY_SECRET,
                        CANARY_ADDRESSES));
            } catch (RuntimeException thrown) {
                leaks.addAll(Tck.leaks(thrown, "the exception", CANARY_SECRET, CANARY_ADDRESSES));
            } finally {
                // Running this in finally means the transport's text is scanned on both the
                // success path and the exception path, before close().
                add(leaks, Tck.leak("the transport's toString()", transport.toString(), CANARY_SECRET,
                        CANARY_ADDRESSES));
                transport.close();
            }
        } finally {
            logs.stop();
        }
        leaks.addAll(Tck.leaks(logs, CANARY_SECRET, CANARY_ADDRESSES, ignoredLoggers()));
        report(failureCase.name(), leaks);
    }

    /**
     * Tck.leak returns null when it finds nothing, so only real findings are kept.
     */
    private static void add(List<String> leaks, String leak) {
        if (leak != null) {
            leaks.add(leak);
        }
    }

    /**
     * All findings are joined into one failure, so every leaking place is listed rather than only
     * the first.
     */
    private static void report(String what, List<String> leaks) {
        if (!leaks.isEmpty()) {
            Assertions.fail(what + " leaked:" + Tck.join(leaks));
        }
    }
}
