/*
 * Tests Mailroom.fromProperties and TransportRegistry with a small in-memory provider of type
 * memo, whose transports record each send in sent and each close in closed. One test builds a
 * Mailroom from a valid flat map and sends through it. The others check that every mistake in a
 * map comes back in one InvalidConfigException, that a provider failing during creation closes the
 * transports already made, and that a registry refuses a provider needing a newer core or sharing
 * an id.
 */
package io.obronia.mailroom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obronia.mailroom.spi.Capability;
import io.obronia.mailroom.spi.ConfigKey;
import io.obronia.mailroom.spi.MailTransport;
import io.obronia.mailroom.spi.SendContext;
import io.obronia.mailroom.spi.TransportCapabilities;
import io.obronia.mailroom.spi.TransportConfig;
import io.obronia.mailroom.spi.TransportProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MailroomFromPropertiesTest {

    /** Sent emails, by the name of the transport that took them. */
    private final List<String> sent = new ArrayList<>();

    /** The names of the transports closed. */
    private final List<String> closed = new ArrayList<>();

    /** A provider of type "memo" whose transports note what they send. */
    private class MemoProvider implements TransportProvider {
        /**
         * The core version this provider says it needs; the last test passes one too new to be
         * accepted.
         */
        private final String requiresCore;

        MemoProvider(String requiresCore) {
            this.requiresCore = requiresCore;
        }

        @Override
        public String id() {
            // The id that a block's type key must name, as in transports.first.type set to memo.
            return "memo";
        }

        @Override
        public String requiresCore() {
            return requiresCore;
        }

        @Override
        public Set<ConfigKey> configKeys() {
            // timeout falls back to 30s when a block leaves it out, and a block without inbox is
            // reported as a problem.
            return Set.of(ConfigKey.of("timeout").withDefault("30s"), ConfigKey.of("inbox").required());
        }

        @Override
        public MailTransport create(String name, TransportConfig config) {
            // Because of the 30s default, a value is expected here even when the block sets no
            // timeout.
            Duration timeout = config.duration("timeout").orElseThrow();
            String inbox = config.require("inbox");
            // An inbox named broken makes create throw, which the partial-creation test relies on.
            if (inbox.equals("broken")) {
                throw new IllegalStateException("inbox unreachable");
            }
            return new MailTransport() {
                @Override
                public String name() {
                    return name;
                }

                @Override
                public String providerId() {
                    return "memo";
                }

                @Override
                public TransportCapabilities capabilities() {
                    // The transports declare only TEXT support; the emails sent here have only a
                    // text body.
                    return TransportCapabilities.builder().supports(Capability.TEXT).build();
                }

                @Override
                public SendResult send(Email email, SendContext ctx) {
                    // Each send records name:inbox:timeout:sender. For example, transport second
                    // with inbox b and timeout 5m records second:b:PT5M: followed by the sender's
                    // address.
                    sent.add(name + ":" + inbox + ":" + timeout + ":" + email.from().orElseThrow().address());
                    // The acceptance time comes from the context's clock.
                    return SendResult.builder().transportName(name).providerId("memo")
                            .acceptedAt(ctx.clock().instant()).build();
                }

                @Override
                public void close() {
                    // Records the close so the partial-creation test can see which transports were
                    // closed.
                    closed.add(name);
                }
            };
        }
    }

    @Test
    void aGoodMapBuildsAMailroomThatSends() {
        TransportRegistry registry = TransportRegistry.of(new MemoProvider("0.1"));
        // routing.default lists second before first, so second takes the send. The email sets no
        // from, so default-from supplies it. The two durations use the unit form and the ISO-8601
        // form.
        try (Mailroom mailroom = Mailroom.fromProperties(Map.of(
                "default-from", "Desk <desk@example.com>",
                "retry-backoff", "250ms",
                "max-inline-wait", "PT2S",
                "routing.default", "second, first",
                "transports.first.type", "memo",
                "transports.first.inbox", "a",
                "transports.second.type", "memo",
                "transports.second.inbox", "b",
                "transports.second.timeout", "5m"), registry)) {
            SendResult result = mailroom.send(
                    Email.builder().to("bob@example.com").subject("Hi").text("Hello").build());
            assertEquals("second", result.transportName());
            // A single attempt means first was never tried.
            assertEquals(1, result.attempts().size());
        }
        // Checked after the try block has closed the Mailroom. Only second sent, with its own 5m
        // timeout and the default sender's address.
        assertEquals(List.of("second:b:PT5M:desk@example.com"), sent);
    }

    @Test
    void aMapWithSeveralMistakesReportsThemAll() {
        TransportRegistry registry = TransportRegistry.of(new MemoProvider("0.1"));
        // The map holds four mistakes: a misspelt key, a backoff that is not a duration, a
        // negative wait, and a route to a transport that has no block. All four come back together
        // in one exception.
        InvalidConfigException e = assertThrows(InvalidConfigException.class, () -> Mailroom.fromProperties(Map.of(
                "retry-backof", "1s",
                "retry-backoff", "fast",
                "max-inline-wait", "-5s",
                "routing.default", "main, spare",
                "transports.main.type", "memo",
                "transports.main.inbox", "a"), registry));
        List<String> problems = e.problems();
        assertEquals(4, problems.size(), problems.toString());
        // The unknown key is listed first, and only the start of its text is fixed.
        assertTrue(problems.get(0).startsWith("mailroom: unknown key 'retry-backof'"), problems.get(0));
        assertTrue(problems.contains("mailroom: 'routing.default' names unknown transport 'spare' (configured: [main])"));
        assertTrue(problems.contains("mailroom: 'retry-backoff' must be a duration such as 250ms, 30s, 5m, 1h or PT30S"));
        // A negative duration gets the same message as unreadable text.
        assertTrue(problems.contains("mailroom: 'max-inline-wait' must be a duration such as 250ms, 30s, 5m, 1h or PT30S"));

        // Per-transport mistakes: block a has an unknown key and lacks the required inbox, b names
        // a type that no provider has, and c has no type at all.
        InvalidConfigException transports = assertThrows(InvalidConfigException.class, () -> Mailroom.fromProperties(
                Map.of("transports.a.type", "memo", "transports.a.colour", "red", "transports.b.type", "post",
                        "transports.c.inbox", "x"), registry));
        // Map.of and Set.of have no fixed iteration order, so this exact order comes from the code
        // under test. That order is blocks a, b, c, with the unknown key before the missing one,
        // and known keys sorted.
        assertEquals(List.of(
                "transport 'a': unknown key 'colour' (known keys: inbox, timeout)",
                "transport 'a': 'inbox' is required",
                "transport 'b': no provider for type 'post' (found: memo)",
                "transport 'c' has no type (set transports.c.type)"), transports.problems());
    }

    @Test
    void aProviderFailingForALaterBlockClosesTheTransportsAlreadyCreated() {
        TransportRegistry registry = TransportRegistry.of(new MemoProvider("0.1"));
        // createAll builds block a, then create throws for b; the provider's failure reaches the
        // caller as an IllegalStateException.
        assertThrows(IllegalStateException.class, () -> registry.createAll(Map.of(
                "transports.a.type", "memo", "transports.a.inbox", "a",
                "transports.b.type", "memo", "transports.b.inbox", "broken")));
        // The expected list shows that a was created and then closed when b failed.
        assertEquals(List.of("a"), closed);
    }

    @Test
    void aProviderNeedingANewerCoreIsRefused() {
        // The version check runs when the registry is built, and the message ends with the
        // required and found core versions.
        MailroomException e = assertThrows(MailroomException.class,
                () -> TransportRegistry.of(new MemoProvider("99.0")));
        assertTrue(e.getMessage().endsWith("needs mailroom-core ≥ 99.0, found 0.1.0-SNAPSHOT"), e.getMessage());
        // Two providers with the same id are refused as well.
        assertThrows(MailroomException.class, () -> TransportRegistry.of(new MemoProvider("0.1"), new MemoProvider("0.1")));
        // A requirement of 0.1.0 passes just as 0.1 does, and the registry then lists its one
        // provider id.
        assertEquals(Set.of("memo"), TransportRegistry.of(new MemoProvider("0.1.0")).providerIds());
    }
}
