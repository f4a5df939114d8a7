/*
 * Tests Mailroom routing end to end with two kinds of fake. ScriptedTransport fakes are built with
 * the failures, rate limits and prechecks each test needs. InMemoryTransport fakes are asked
 * afterwards what they were given. Each test builds a Mailroom over an ordered list of transports,
 * sends a few emails, and checks which transport carried each one. It also checks the attempts and
 * their failure kinds, the exceptions thrown, the listener callbacks and the log lines. Most
 * Mailrooms close through try-with-resources; the async test closes its Mailroom by hand so it can
 * check what happens after close.
 */
package io.obronia.mailroom.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obronia.mailroom.Attempt;
import io.obronia.mailroom.Email;
import io.obronia.mailroom.FailureKind;
import io.obronia.mailroom.InvalidEmailException;
import io.obronia.mailroom.Mailroom;
import io.obronia.mailroom.MailroomException;
import io.obronia.mailroom.MailroomListener;
import io.obronia.mailroom.NoEligibleTransportException;
import io.obronia.mailroom.SendFailedException;
import io.obronia.mailroom.SendResult;
import io.obronia.mailroom.spi.Capability;
import io.obronia.mailroom.spi.TransportCapabilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/** The routing jobs, through Mailroom.builder() with the fakes, as a user's own test holds them. */
class MailroomTest {

    /**
     * Has a recipient, subject and text body but no sender, so every send using it depends on the
     * Mailroom's defaultFrom; skipsWhatATransportCannotCarry shows the InvalidEmailException
     * thrown when that is absent.
     */
    private static Email email() {
        return Email.builder().to("ada@example.com").subject("Hi").text("Hello").build();
    }

    /**
     * An empty Optional marks a successful attempt, so [UNAVAILABLE, empty] reads as one failure
     * followed by a success.
     */
    private static List<Optional<FailureKind>> kinds(List<Attempt> attempts) {
        return attempts.stream().map(Attempt::failureKind).toList();
    }

    @Test
    void sendsWithRetriesAndFailover() {
        // The four sends below use up these outcomes in order. Send 1 gets UNAVAILABLE, then
        // success. Send 2 gets a 5 ms rate limit, then success. Send 3 gets a 5 minute rate limit.
        // Send 4 gets UNAVAILABLE twice.
        ScriptedTransport flaky = ScriptedTransport.builder("flaky")
                .fail(FailureKind.UNAVAILABLE).succeed()
                .rateLimited(Duration.ofMillis(5)).succeed()
                .rateLimited(Duration.ofMinutes(5))
                .fail(FailureKind.UNAVAILABLE).fail(FailureKind.UNAVAILABLE).build();
        InMemoryTransport spare = InMemoryTransport.named("spare");
        // A zero backoff keeps the retries immediate. A one second maxInlineWait lies between the
        // two scripted rate limits, so the 5 ms one is waited out on flaky and the 5 minute one
        // moves the send to spare.
        try (Mailroom mailroom = Mailroom.builder().defaultFrom("Desk <desk@example.com>")
                .transport(flaky).transport(spare)
                .retryBackoff(Duration.ZERO).maxInlineWait(Duration.ofSeconds(1)).build()) {
            // UNAVAILABLE is retried on the same transport
            SendResult first = mailroom.send(email());
            assertEquals("flaky", first.transportName());
            assertEquals(List.of(Optional.of(FailureKind.UNAVAILABLE), Optional.empty()), kinds(first.attempts()));
            // a rate limit within maxInlineWait is waited out; a longer one fails over
            assertEquals("flaky", mailroom.send(email()).transportName());
            SendResult third = mailroom.send(email());
            assertEquals("spare", third.transportName());
            assertEquals(List.of(Optional.of(FailureKind.RATE_LIMITED), Optional.empty()), kinds(third.attempts()));
            // UNAVAILABLE twice moves on
            SendResult fourth = mailroom.send(email());
            assertEquals(List.of("flaky", "flaky", "spare"),
                    fourth.attempts().stream().map(Attempt::transportName).toList());
        }
        // The defaultFrom string carries a display name, yet address() on the sender flaky
        // received gives only the mailbox part.
        assertEquals("desk@example.com", flaky.received().get(0).from().orElseThrow().address());

        // A single REJECTED failure is not retried on a: the attempts show one try on a followed
        // by the success on b.
        ScriptedTransport rejecting = ScriptedTransport.builder("a").fail(FailureKind.REJECTED).build();
        InMemoryTransport b = InMemoryTransport.named("b");
        try (Mailroom mailroom = Mailroom.builder().defaultFrom("desk@example.com").transport(rejecting).transport(b).build()) {
            SendResult result = mailroom.send(email());
            assertEquals("b", result.transportName());
            assertEquals(List.of("a", "b"), result.attempts().stream().map(Attempt::transportName).toList());
            assertEquals(List.of(Optional.of(FailureKind.REJECTED), Optional.empty()), kinds(result.attempts()));
            b.assertSentOne("ada@example.com");
        }
    }

    @Test
    void someFailuresStopTheSend() {
        // Both of these kinds end the send after the one attempt on a, so b must receive nothing
        // and the exception reports exactly one attempt.
        for (FailureKind stop : new FailureKind[] {FailureKind.INVALID_MESSAGE, FailureKind.UNKNOWN_OUTCOME}) {
            ScriptedTransport a = ScriptedTransport.builder("a").fail(stop).build();
            InMemoryTransport b = InMemoryTransport.named("b");
            try (Mailroom mailroom = Mailroom.builder().defaultFrom("desk@example.com").transport(a).transport(b).build()) {
                SendFailedException e = assertThrows(SendFailedException.class, () -> mailroom.send(email()));
                assertEquals(stop, e.kind());
                assertEquals(1, e.attempts().size());
                b.assertNothingSent();
            }
        }
        // with failover on, an unknown outcome moves on
        ScriptedTransport a = ScriptedTransport.builder("a").fail(FailureKind.UNKNOWN_OUTCOME).build();
        // With failoverOnUnknownOutcome(true), the UNKNOWN_OUTCOME that stopped the send in the
        // loop above moves on to b instead.
        try (Mailroom mailroom = Mailroom.builder().defaultFrom("desk@example.com").transport(a)
                .transport(InMemoryTransport.named("b")).failoverOnUnknownOutcome(true).build()) {
            assertEquals("b", mailroom.send(email()).transportName());
        }
        // the last transport's failure carries every attempt
        try (Mailroom mailroom = Mailroom.builder().defaultFrom("desk@example.com")
                .transport(ScriptedTransport.builder("a").fail(FailureKind.AUTHENTICATION, 401).build())
                .transport(ScriptedTransport.builder("b").thenAlwaysFail(FailureKind.REJECTED).build()).build()) {
            // The exception's kind is that of the last attempt, b's REJECTED. Its attempts list
            // still keeps a's AUTHENTICATION failure with the status code 401 it was scripted
            // with.
            SendFailedException e = assertThrows(SendFailedException.class, () -> mailroom.send(email()));
            assertEquals(FailureKind.REJECTED, e.kind());
            assertEquals(List.of(Optional.of(FailureKind.AUTHENTICATION), Optional.of(FailureKind.REJECTED)),
                    kinds(e.attempts()));
            assertEquals(401, e.attempts().get(0).statusCode().getAsInt());
        }
    }

    @Test
    void skipsWhatATransportCannotCarry() {
        // Only TEXT is declared, so an email with nothing but an HTML body makes this transport
        // ineligible, with the reason "doesn't support html".
        InMemoryTransport textOnly = InMemoryTransport.builder("text-only")
                .capabilities(TransportCapabilities.builder().supports(Capability.TEXT).build()).build();
        // The rejection text holds a full address; the expected skip reason and the exception
        // message must show it masked as "a***@example.com".
        ScriptedTransport picky = ScriptedTransport.builder("picky")
                .rejectPrecheck("no mailbox for ada@example.com").build();
        Email html = Email.builder().to("ada@example.com").subject("Hi").html("<p>Hi</p>").build();
        try (Mailroom mailroom = Mailroom.builder().defaultFrom("desk@example.com").transport(textOnly).transport(picky).build()) {
            NoEligibleTransportException e = assertThrows(NoEligibleTransportException.class, () -> mailroom.send(html));
            assertEquals(Map.of("text-only", "doesn't support html", "picky", "no mailbox for a***@example.com"),
                    e.skipReasons());
            assertFalse(e.getMessage().contains("ada@"), e.getMessage());
            picky.assertCalls(0);
        }
        // No defaultFrom here and no from on the email, so send throws InvalidEmailException whose
        // problems name the missing sender.
        try (Mailroom mailroom = Mailroom.builder().transport(InMemoryTransport.named("a")).build()) {
            InvalidEmailException e = assertThrows(InvalidEmailException.class, () -> mailroom.send(email()));
            assertEquals(List.of("no sender: set from on the email or defaultFrom on the Mailroom"), e.problems());
        }
    }

    @Test
    void sendsAsyncThroughPinnedRoutesUntilClosed() {
        InMemoryTransport a = InMemoryTransport.named("a");
        InMemoryTransport b = InMemoryTransport.named("b");
        // Not in try-with-resources: the test closes this Mailroom midway and then checks that
        // sends are refused.
        Mailroom mailroom = Mailroom.builder().defaultFrom("desk@example.com").transport(a).transport(b).build();
        assertEquals("a", mailroom.sendAsync(email()).join().transportName());
        // The view sends only through b, for both send and sendAsync; a name no transport has,
        // like "c", is refused with IllegalArgumentException.
        Mailroom viaB = mailroom.via("b");
        assertEquals("b", viaB.send(email()).transportName());
        assertEquals("b", viaB.sendAsync(email()).join().transportName());
        assertThrows(IllegalArgumentException.class, () -> mailroom.via("c"));
        viaB.close(); // a view closes nothing shared
        assertEquals("a", mailroom.send(email()).transportName());

        // Once the main Mailroom is closed, it and its view both refuse new sends. sendAsync
        // throws IllegalStateException directly rather than returning a failed future.
        mailroom.close();
        assertThrows(IllegalStateException.class, () -> mailroom.send(email()));
        assertThrows(IllegalStateException.class, () -> viaB.sendAsync(email()));
        // a carried the first async send and the send after the view closed; b carried the view's
        // send and its sendAsync: two each.
        a.assertSentCount(2);
        b.assertSentCount(2);

        ScriptedTransport failing = ScriptedTransport.builder("x").thenAlwaysFail(FailureKind.REJECTED).build();
        try (Mailroom other = Mailroom.builder().defaultFrom("desk@example.com").transport(failing).build()) {
            // A failed async send surfaces from join() as a CompletionException whose cause is the
            // SendFailedException.
            CompletionException e = assertThrows(CompletionException.class, () -> other.sendAsync(email()).join());
            assertTrue(e.getCause() instanceof SendFailedException);
        }
    }

    @Test
    void listenersHearEveryStepAndCannotBreakASend() {
        List<String> heard = new CopyOnWriteArrayList<>();
        // Each callback becomes one line, so the full sequence of callbacks can be compared with a
        // single list.
        MailroomListener recorder = new MailroomListener() {
            @Override
            public void onSkip(Email email, String transport, String reason) {
                heard.add("skip " + transport + ": " + reason);
            }

            @Override
            public void onAttempt(Email email, Attempt attempt) {
                heard.add("attempt " + attempt.transportName() + " " + attempt.failureKind().map(Enum::name).orElse("ok"));
            }

            @Override
            public void onSuccess(Email email, SendResult result) {
                heard.add("success " + result.transportName());
            }

            @Override
            public void onFailure(Email email, MailroomException failure) {
                heard.add("failure " + failure.getClass().getSimpleName());
            }
        };
        // Registered before recorder and throwing on every attempt. The test still expects
        // recorder to hear every attempt and the send to succeed through good, with the throw
        // showing up only as a WARNING log line.
        MailroomListener broken = new MailroomListener() {
            @Override
            public void onAttempt(Email email, Attempt attempt) {
                throw new IllegalStateException("listener bug");
            }
        };
        // The precheck reason holds bob's full address; the log line and the listener's skip
        // reason must both carry it masked.
        ScriptedTransport skipped = ScriptedTransport.builder("skipped").rejectPrecheck("closed for bob@example.com").build();
        ScriptedTransport flaky = ScriptedTransport.builder("flaky").fail(FailureKind.REJECTED).build();
        InMemoryTransport good = InMemoryTransport.named("good");
        List<String> log = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getLevel() + " " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // FINE on the library's logger lets the per-attempt and skip records through to the
        // handler. The finally block removes the handler and sets the level to null, so the logger
        // inherits its parent's level again.
        Logger logger = Logger.getLogger("io.obronia.mailroom");
        logger.setLevel(Level.FINE);
        logger.addHandler(handler);
        try (Mailroom mailroom = Mailroom.builder().defaultFrom("desk@example.com")
                .transport(skipped).transport(flaky).transport(good).listener(broken).listener(recorder).build()) {
            mailroom.send(Email.builder().to("bob@example.com").subject("Hi").text("Hello").build());
            assertTrue(log.contains("FINE skipped skipped: closed for b***@example.com"), log.toString());
            assertTrue(log.stream().anyMatch(line -> line.startsWith("FINE attempt 1 on flaky (scripted) failed after ")
                    && line.endsWith("ms: REJECTED via flaky: scripted REJECTED; trying the next transport")), log.toString());
            assertTrue(log.stream().anyMatch(line -> line.startsWith("WARNING listener ")), log.toString());
            // "2 attempts" counts flaky's REJECTED and good's success; the transport skipped by
            // its precheck adds no attempt.
            assertTrue(log.contains("INFO sent via good (in-memory) after 2 attempts, messageId in-memory-1"), log.toString());
            // No log line may contain bob's unmasked local part, whichever record it comes from.
            assertTrue(log.stream().noneMatch(line -> line.contains("bob@")), log.toString());
            assertEquals(List.of("skip skipped: closed for b***@example.com", "attempt flaky REJECTED", "attempt good ok",
                    "success good"), heard);

            // Through via("skipped") the only transport fails its precheck, so the listener hears
            // the skip and then the failure, with no attempt between.
            heard.clear();
            assertThrows(NoEligibleTransportException.class, () -> mailroom.via("skipped").send(email()));
            assertEquals(List.of("skip skipped: closed for b***@example.com", "failure NoEligibleTransportException"), heard);
        } finally {
            logger.removeHandler(handler);
            logger.setLevel(null);
        }
    }

    @Test
    void theInMemoryFakeRecordsAndAsserts() {
        // The fake keeps what it recorded after the Mailroom closes, so every assertion below runs
        // after the try block.
        InMemoryTransport fake = InMemoryTransport.named("test");
        try (Mailroom mailroom = Mailroom.builder().defaultFrom("desk@example.com").transport(fake).build()) {
            mailroom.send(Email.builder().to("Ada <ada@example.com>").subject("Welcome").text("Hi").tag("welcome").build());
            mailroom.send(Email.builder().to("ada@example.com").cc("bob@example.com").subject("Reminder").text("Hi")
                    .tag("reminder").build());
        }
        fake.assertSentCount(2);
        assertEquals("Reminder", fake.lastSent().orElseThrow().subject().orElseThrow());
        // Both emails went to Ada, one with a display name and one without, and the lookup by
        // lower-cased address counts both.
        assertEquals(2, fake.sentTo("ADA@EXAMPLE.COM".toLowerCase()).size());
        // The tag narrows Ada's two emails to the Welcome one; without it, assertSentOne fails,
        // and the test below checks that failure message.
        assertEquals("Welcome", fake.assertSentOne("ada@example.com", "welcome").subject().orElseThrow());
        assertEquals("Reminder", fake.assertSentOne("bob@example.com").subject().orElseThrow());
        assertEquals(1, fake.sentWithTag("reminder").size());
        AssertionError e = assertThrows(AssertionError.class, () -> fake.assertSentOne("ada@example.com"));
        assertEquals("Expected one email to ada@example.com through 'test' but found 2 (of 2 sent)", e.getMessage());
        assertThrows(AssertionError.class, fake::assertNothingSent);
        // clear empties the record, so assertNothingSent now passes and sent() equals an empty
        // list.
        fake.clear();
        fake.assertNothingSent();
        assertEquals(new ArrayList<>(), fake.sent());
    }
}
