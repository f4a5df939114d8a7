/*
 * Round-trips each email from emails() through a transport and compares what the server captured
 * against the original, with one dynamic test per email. Capabilities are probed once, when the
 * tests are built, and every test shares that snapshot. The snapshot decides which emails are
 * skipped, whether a providerMessageId is required and which fields Tck.differences compares. Each
 * test takes a fresh transport, arms the server, sends, checks the SendResult, then reads
 * lastSent() and closes the transport.
 */
package io.obronia.mailroom.tck;

import io.obronia.mailroom.Email;
import io.obronia.mailroom.SendResult;
import io.obronia.mailroom.spi.Capability;
import io.obronia.mailroom.spi.MailTransport;
import io.obronia.mailroom.spi.SendContext;
import io.obronia.mailroom.spi.TransportCapabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;
import org.junit.jupiter.api.function.Executable;

/**
 * The conformance suite for what a transport does with the email it is handed: every canonical email,
 * {@link TckEmails#all() checked against every claim}.
 *
 * <p>For each one the transport sends it and the capture is read back; every field the transport's
 * capabilities claim must come back unchanged. Emails using a capability the transport doesn't claim
 * are skipped.
 *
 * @see TckEmails
 */
public abstract class MappingContract {

    /** For subclasses. */
    protected MappingContract() {
    }

    /** A transport wired to the transport's server / capture. */
    protected abstract MailTransport newTransport();

    /** Tells the server to accept the next delivery. */
    protected abstract void acceptNextSend();

    /** The last email the server received. */
    protected abstract Email lastSent();

    /** The emails to round-trip, by name; {@link TckEmails#all() the canonical set} by default. */
    protected Map<String, Email> emails() {
        return TckEmails.all();
    }

    /** The send context. */
    protected SendContext sendContext() {
        return Tck.context();
    }

    /** One dynamic test per email. */
    @TestFactory
    public List<DynamicTest> emailsArriveIntact() {
        // The probe runs once for the whole factory, so every test judges against the same
        // capabilities even though each test sends through its own transport.
        TransportCapabilities capabilities = Tck.probe(newTransport());
        List<DynamicTest> tests = new ArrayList<>();
        for (final Map.Entry<String, Email> entry : emails().entrySet()) {
            tests.add(DynamicTest.dynamicTest(entry.getKey(), new Executable() {
                @Override
                public void execute() {
                    check(entry.getKey(), entry.getValue(), capabilities);
                }
            }));
        }
        return tests;
    }

    /** Sends one email and asserts it arrives intact. */
    private void check(String name, Email email, TransportCapabilities capabilities) {
        // A failed assumption marks the test as skipped, not failed, and the message names the
        // capabilities the email needs but the transport lacks.
        Assumptions.assumeTrue(TckEmails.carries(capabilities, email),
                "the transport doesn't claim " + Tck.missing(capabilities, email));

        MailTransport transport = newTransport();
        try {
            // The server is armed before every send, so each test gets an accepted delivery of its
            // own.
            acceptNextSend();
            SendResult result = transport.send(email, sendContext());
            Assertions.assertNotNull(result, name + ": send returned null");
            Assertions.assertEquals(transport.name(), result.transportName(),
                    name + ": the result's transportName()");
            Assertions.assertEquals(transport.providerId(), result.providerId(),
                    name + ": the result's providerId()");
            // A MESSAGE_ID claim is enforced on the result: an empty providerMessageId() fails the
            // test.
            if (capabilities.supports(Capability.MESSAGE_ID)) {
                Assertions.assertTrue(result.providerMessageId().isPresent(),
                        name + ": the transport claims MESSAGE_ID but the result has no providerMessageId()");
            }

            Email received = lastSent();
            Assertions.assertNotNull(received, name + ": lastSent() returned null");
            // Only the fields the capabilities claim are compared. Every difference is gathered,
            // so one failure lists them all.
            List<String> differences = Tck.differences(email, received, capabilities);
            if (!differences.isEmpty()) {
                Assertions.fail("\"" + name + "\" did not arrive intact:" + Tck.join(differences));
            }
        } finally {
            // The transport is closed even when an assertion throws, so a failing email does not
            // leave it open.
            transport.close();
        }
    }
}
