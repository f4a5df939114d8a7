/*
 * Runs each FailureCase from failureCases() as its own JUnit dynamic test. The case first primes
 * the server, then a fresh transport sends the case's email. The SendFailedException it must throw
 * is checked for its kind, any pinned status or Retry-After, and the transport's name and provider
 * id. The transport is always closed, and this happens before the assertions run.
 */
package io.obronia.mailroom.tck;

import io.obronia.mailroom.SendFailedException;
import io.obronia.mailroom.spi.MailTransport;
import io.obronia.mailroom.spi.SendContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;
import org.junit.jupiter.api.function.Executable;

/**
 * The conformance suite for how a transport classifies a refusal.
 *
 * <p>For each {@link FailureCase} the transport must fail with a {@link SendFailedException} of that
 * kind, a pinned status must be the one received, and a pinned hint must arrive intact. The exception
 * must also name the transport and its provider.
 *
 * @see FailureCase
 * @see io.obronia.mailroom.spi.MailTransport
 */
public abstract class FailureContract {

    /** For subclasses. */
    protected FailureContract() {
    }

    /** A transport wired to the server whose dispatcher the cases enqueue into. */
    protected abstract MailTransport newTransport();

    /** The refusals to check, each priming the next send. */
    protected abstract List<FailureCase> failureCases();

    /** The send context. */
    protected SendContext sendContext() {
        return Tck.context();
    }

    /** One dynamic test per failure, each on a fresh transport. */
    @TestFactory
    public List<DynamicTest> failuresAreClassified() {
        List<FailureCase> cases = failureCases();
        List<DynamicTest> tests = new ArrayList<>();
        // A null or empty list yields one failing test instead of none, so a subclass that returns
        // no cases cannot pass by running nothing.
        if (cases == null || cases.isEmpty()) {
            tests.add(DynamicTest.dynamicTest("failure cases", new Executable() {
                @Override
                public void execute() {
                    Assertions.fail("failureCases() returned no cases");
                }
            }));
            return tests;
        }
        // The final loop variable gives each anonymous Executable its own case; the checks run
        // later, when JUnit executes the tests, not while this list is built.
        for (final FailureCase failureCase : cases) {
            tests.add(DynamicTest.dynamicTest(failureCase.name(), new Executable() {
                @Override
                public void execute() {
                    check(failureCase);
                }
            }));
        }
        return tests;
    }

    /** Asserts one case. */
    private void check(FailureCase failureCase) {
        String name = failureCase.name();
        // Priming comes before the transport is created, so the misbehaviour is already queued
        // when the send goes out.
        failureCase.prime();
        MailTransport transport = newTransport();
        SendFailedException failure;
        try {
            try {
                transport.send(failureCase.email(), sendContext());
                // Assertions.fail never returns. Throwing its result tells the compiler this
                // branch ends, so failure is definitely assigned below. The AssertionError is an
                // Error, so neither catch clause below takes it.
                throw (AssertionError) Assertions.fail(name + ": the send succeeded; expected a "
                        + failureCase.kind() + " failure");
            } catch (SendFailedException caught) {
                failure = caught;
            } catch (RuntimeException thrown) {
                throw (AssertionError) Assertions.fail(name + ": threw " + thrown.getClass().getName()
                        + " instead of SendFailedException", thrown);
            }
        } finally {
            transport.close();
        }
        Assertions.assertEquals(failureCase.kind(), failure.kind(), name + ": kind");
        if (failureCase.status().isPresent()) {
            // Whole optionals are compared, so an exception with an empty statusCode() fails a
            // case that pinned one.
            Assertions.assertEquals(failureCase.status(), failure.statusCode(), name + ": statusCode()");
        }
        if (failureCase.retryAfter().isPresent()) {
            Assertions.assertEquals(failureCase.retryAfter(), failure.retryAfter(), name + ": retryAfter()");
        }
        // The exception must carry the same name() and providerId() that the transport reports; an
        // empty Optional on the exception fails here.
        Assertions.assertEquals(Optional.of(transport.name()), failure.transportName(),
                name + ": transportName(); a transport adds it with "
                        + "toBuilder().transportName(name())");
        Assertions.assertEquals(Optional.of(transport.providerId()), failure.providerId(), name + ": providerId()");
    }
}
