/*
 * Checks MailTransport.precheck from both sides, with no delivery involved. carryableEmailsPass()
 * probes capabilities once and expects every canonical email the transport claims to carry to
 * pass; the rest are skipped. rejectedEmailsFail() expects each email from rejectedEmails() to be
 * refused with a reason that quotes none of that email's addresses. Both go through precheck(),
 * which uses a fresh transport per email, closes it afterwards, and turns a thrown
 * RuntimeException or a null verdict into a test failure.
 */
package io.obronia.mailroom.tck;

import io.obronia.mailroom.Address;
import io.obronia.mailroom.Email;
import io.obronia.mailroom.spi.MailTransport;
import io.obronia.mailroom.spi.Precheck;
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
 * The conformance suite for local refusals through
 * {@link io.obronia.mailroom.spi.MailTransport#precheck}.
 *
 * <p>Two checks: every canonical email the transport claims to carry must pass, and every email from
 * {@link #rejectedEmails()} must fail with a reason. The precheck must return its verdict rather than
 * throw, and the reason must not contain any of the email's addresses.
 *
 * @see TckEmails
 * @see io.obronia.mailroom.spi.Precheck
 */
public abstract class PrecheckContract {

    /** For subclasses. */
    protected PrecheckContract() {
    }

    /** A transport wired to the transport's server / capture. */
    protected abstract MailTransport newTransport();

    /** Emails the transport must reject, by a name that says what is wrong with each. */
    protected abstract Map<String, Email> rejectedEmails();

    /** Every carryable canonical email passes. */
    @TestFactory
    public List<DynamicTest> carryableEmailsPass() {
        // The probe runs once while the tests are built, and every test below skips or checks
        // against this same snapshot.
        TransportCapabilities capabilities = Tck.probe(newTransport());
        List<DynamicTest> tests = new ArrayList<>();
        // This uses TckEmails.all() directly rather than an overridable list, so every subclass is
        // held to the full canonical set.
        for (final Map.Entry<String, Email> entry : TckEmails.all().entrySet()) {
            tests.add(DynamicTest.dynamicTest(entry.getKey(), new Executable() {
                @Override
                public void execute() {
                    Assumptions.assumeTrue(TckEmails.carries(capabilities, entry.getValue()),
                            "the transport doesn't claim " + Tck.missing(capabilities, entry.getValue()));
                    Precheck precheck = precheck(entry.getKey(), entry.getValue());
                    Assertions.assertTrue(precheck.passed(),
                            "\"" + entry.getKey() + "\": precheck rejected a canonical email: "
                                    + precheck.reason().orElse(""));
                }
            }));
        }
        return tests;
    }

    /** Every rejected email fails the precheck with a reason that names none of its addresses. */
    @TestFactory
    public List<DynamicTest> rejectedEmailsFail() {
        List<DynamicTest> tests = new ArrayList<>();
        for (final Map.Entry<String, Email> entry : rejectedEmails().entrySet()) {
            tests.add(DynamicTest.dynamicTest(entry.getKey(), new Executable() {
                @Override
                public void execute() {
                    Precheck precheck = precheck(entry.getKey(), entry.getValue());
                    Assertions.assertFalse(precheck.passed(), "\"" + entry.getKey() + "\": precheck passed it");
                    // This check runs before get() below, so a missing reason fails with this
                    // message rather than with an exception from get().
                    Assertions.assertTrue(precheck.reason().isPresent(),
                            "\"" + entry.getKey() + "\": the rejection has no reason");
                    // The reason must not quote any of the email's addresses.
                    String leak = Tck.leak("\"" + entry.getKey() + "\": the reason", precheck.reason().get(), null,
                            addresses(entry.getValue()));
                    if (leak != null) {
                        Assertions.fail(leak);
                    }
                }
            }));
        }
        return tests;
    }

    /**
     * Opens and closes its own transport for each call, so no two prechecks share a transport.
     */
    private Precheck precheck(String name, Email email) {
        MailTransport transport = newTransport();
        try {
            Precheck precheck = transport.precheck(email);
            // assertNotNull throws an AssertionError, which is not a RuntimeException, so it
            // passes through the catch below unchanged.
            Assertions.assertNotNull(precheck, "\"" + name + "\": precheck returned null");
            return precheck;
        } catch (RuntimeException thrown) {
            // Throwing the result of fail lets this catch end abruptly, so the method needs no
            // return after it; the original exception is kept as the cause.
            throw (AssertionError) Assertions.fail("\"" + name + "\": precheck threw " + thrown.getClass().getName()
                    + "; it must return Precheck.reject(reason) instead", thrown);
        } finally {
            transport.close();
        }
    }

    /** The sender, recipient and reply-to addresses of an email. */
    private static List<String> addresses(Email email) {
        List<String> addresses = new ArrayList<>();
        if (email.from().isPresent()) {
            addresses.add(email.from().get().address());
        }
        for (Address recipient : email.recipients()) {
            addresses.add(recipient.address());
        }
        for (Address reply : email.replyTo()) {
            addresses.add(reply.address());
        }
        return addresses;
    }
}
