/*
 * Implements a mail transport that never delivers, appending each email handed to send to a
 * thread-safe list and answering with a synthetic result. The builder collects a name, a provider
 * id, optional capabilities and extension types, and hands the last two to Defaults.build, so the
 * reported capabilities are fixed at construction. After sends, the inspection methods return
 * snapshots or filtered copies of that shared list. The assertion methods compare those against
 * expectations and throw AssertionError naming the fake and the counts. clear empties the list but
 * leaves the message-id counter running.
 */
package io.obronia.mailroom.test;

import io.obronia.mailroom.Address;
import io.obronia.mailroom.Email;
import io.obronia.mailroom.EmailExtension;
import io.obronia.mailroom.SendResult;
import io.obronia.mailroom.Status;
import io.obronia.mailroom.spi.MailTransport;
import io.obronia.mailroom.spi.SendContext;
import io.obronia.mailroom.spi.TransportCapabilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The in-memory fake: accepts anything, sends nothing anywhere, and writes down each
 * {@link Email} it is handed, in arrival order, for later inspection. Built for tests that
 * want to ask <em>what was sent</em> rather than arrange <em>how sending behaves</em> — for
 * failure choreography and rate-limiting simulation see {@link ScriptedTransport}.
 *
 * <pre>{@code
 * InMemoryTransport fake = InMemoryTransport.named("test");
 * Mailer mailer = Mailer.builder().transport(fake).build();
 *
 * mailer.send(email);
 *
 * fake.assertSentOne("user@mail.example", "welcome-email");
 * }</pre>
 *
 * <p>Defaults are deliberately permissive: unless told otherwise, the fake supports every
 * capability an email can express. Override this via
 * {@link Builder#capabilities(TransportCapabilities)} and add extension types via
 * {@link Builder#understands(Class...)}.
 *
 * <p>All recorded state lives in concurrency-safe collections, so {@link #send} may be called
 * from any thread. Assertions throw {@link AssertionError}, so they read naturally in any
 * test framework.
 */
public final class InMemoryTransport implements MailTransport {

    private final String name;
    private final String providerId;
    private final TransportCapabilities capabilities;
    /**
     * Copy-on-write list, so the loops in sentTo and sentWithTag iterate a snapshot and never hit
     * a concurrent modification while send appends.
     */
    private final List<Email> sent = new CopyOnWriteArrayList<>();
    /**
     * Source of provider message ids: incrementAndGet makes the first one "in-memory-1", and clear
     * does not reset it, so ids keep rising across cleared runs.
     */
    private final AtomicInteger messageIds = new AtomicInteger();

    private InMemoryTransport(String name, String providerId, TransportCapabilities capabilities) {
        this.name = name;
        this.providerId = providerId;
        this.capabilities = capabilities;
    }

    /** A fake with given name and the permissive defaults. */
    public static InMemoryTransport named(String name) {
        return builder(name).build();
    }

    /** A builder for a fake with the given name. */
    public static Builder builder(String name) {
        return new Builder(name);
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String providerId() {
        return providerId;
    }

    @Override
    public TransportCapabilities capabilities() {
        return capabilities;
    }

    /** Records the email and reports it accepted (or {@code SCHEDULED} when it asked for it). */
    @Override
    public SendResult send(Email email, SendContext context) {
        Objects.requireNonNull(email, "email");
        Objects.requireNonNull(context, "context");
        // The email is recorded before the result is built, so it counts as sent even if building
        // the result throws.
        sent.add(email);
        // Status is SCHEDULED when the email has a sendAt value and ACCEPTED otherwise; acceptedAt
        // is read from the context's clock, so a fixed test clock gives a fixed time.
        return SendResult.builder()
                .transportName(name)
                .providerId(providerId)
                .providerMessageId("in-memory-" + messageIds.incrementAndGet())
                .status(email.sendAt().isPresent() ? Status.SCHEDULED : Status.ACCEPTED)
                .acceptedAt(context.clock().instant())
                .build();
    }

    // ---- Inspection -----------------------------------------------------------------------

    /** Every recorded email, oldest first. */
    public List<Email> sent() {
        // Returns an unmodifiable copy, so later sends or a clear do not change a list a test
        // already holds.
        return Collections.unmodifiableList(new ArrayList<>(sent));
    }

    /** How many emails have been received so far. */
    public int sentCount() {
        return sent.size();
    }

    /** The most recent recorded email, if any — a shortcut for inspecting common single-send tests. */
    public Optional<Email> lastSent() {
        // Works on one snapshot for both the emptiness check and the get, so a send arriving in
        // between cannot shift the answer.
        List<Email> copy = sent();
        return copy.isEmpty() ? Optional.empty() : Optional.of(copy.get(copy.size() - 1));
    }

    /** Recorded emails that include the given address among their recipients. */
    public List<Email> sentTo(String address) {
        // Normalises the query through Address.parse and compares it with each recipient's
        // address(); anything Address.parse throws propagates before any email is examined.
        final String wanted = Address.parse(address).address();
        List<Email> matches = new ArrayList<>();
        for (Email email : sent) {
            for (Address recipient : email.recipients()) {
                if (recipient.address().equals(wanted)) {
                    matches.add(email);
                    // Stops at the first matching recipient, so an email listing the address more
                    // than once appears only once in the result.
                    break;
                }
            }
        }
        return Collections.unmodifiableList(matches);
    }

    /** Recorded emails carrying the given tag. */
    public List<Email> sentWithTag(String tag) {
        Objects.requireNonNull(tag, "tag");
        List<Email> matches = new ArrayList<>();
        for (Email email : sent) {
            if (email.tags().contains(tag)) {
                matches.add(email);
            }
        }
        return Collections.unmodifiableList(matches);
    }

    /** Forgets everything recorded, leaving the fake ready to be reused across tests. */
    public void clear() {
        // Only the recorded emails are dropped; the message-id counter keeps counting.
        sent.clear();
    }

    // ---- Assertions -----------------------------------------------------------------------

    /** Asserts that exactly {@code expected} emails were sent. */
    public void assertSentCount(int expected) {
        int actual = sent.size();
        if (actual != expected) {
            throw new AssertionError("Expected " + expected + " email(s) sent through '" + name
                    + "' but there were " + actual);
        }
    }

    /** Asserts that nothing at all was sent. */
    public void assertNothingSent() {
        assertSentCount(0);
    }

    /** Asserts exactly one email was sent to {@code to}, and returns it. */
    public Email assertSentOne(String to) {
        // Matching goes through sentTo, so the same address normalisation applies; zero matches
        // and two matches both fail.
        return exactlyOne(sentTo(to), "to " + to);
    }

    /** Asserts exactly one email was sent to {@code to} and carrying {@code tag}, and returns it. */
    public Email assertSentOne(String to, String tag) {
        Objects.requireNonNull(tag, "tag");
        List<Email> matches = new ArrayList<>();
        // Narrows the address matches by tag, so sending one "welcome" and one "reminder" email to
        // the same address still passes a single-match assertion for each tag.
        for (Email email : sentTo(to)) {
            if (email.tags().contains(tag)) {
                matches.add(email);
            }
        }
        return exactlyOne(matches, "to " + to + " with tag '" + tag + "'");
    }

    /** A short summary of the fake: name and how much it has been sent. */
    @Override
    public String toString() {
        return "InMemoryTransport[" + name + ", sent=" + sent.size() + "]";
    }

    /**
     * Common failure path for the single-email assertions; with two matches out of five recorded
     * emails the message ends "found 2 (of 5 sent)".
     */
    private Email exactlyOne(List<Email> matches, String what) {
        if (matches.size() != 1) {
            throw new AssertionError("Expected one email " + what + " through '" + name
                    + "' but found " + matches.size() + " (of " + sent.size() + " sent)");
        }
        return matches.get(0);
    }

    /** Builder for {@link InMemoryTransport}. Not thread-safe; use from one thread. */
    public static final class Builder {

        private final String name;
        private String providerId = "in-memory";
        private TransportCapabilities capabilities;
        /**
         * Extension types in the order given; Defaults.build adds them on top of either the
         * explicit or the default capabilities.
         */
        private final List<Class<? extends EmailExtension>> understood = new ArrayList<>();

        private Builder(String name) {
            this.name = Objects.requireNonNull(name, "name");
        }

        /** The {@link MailTransport#providerId() provider id} to report; defaults to {@code "in-memory"}. */
        public Builder providerId(String providerId) {
            this.providerId = Objects.requireNonNull(providerId, "providerId");
            return this;
        }

        /** Fixes the capabilities instead of supporting everything by default. */
        public Builder capabilities(TransportCapabilities capabilities) {
            // Null is rejected, so the default set is chosen only by never calling this.
            this.capabilities = Objects.requireNonNull(capabilities, "capabilities");
            return this;
        }

        /** Adds extension types to whatever {@link #capabilities(TransportCapabilities)} claims. */
        @SafeVarargs
        public final Builder understands(Class<? extends EmailExtension>... extensionTypes) {
            // Checks the array and each element, so a null anywhere fails at this call rather than
            // later in build.
            for (Class<? extends EmailExtension> type : Objects.requireNonNull(extensionTypes, "extensionTypes")) {
                understood.add(Objects.requireNonNull(type, "extensionType"));
            }
            return this;
        }

        /** Builds the fake. */
        public InMemoryTransport build() {
            // Capabilities are resolved here, once per build call; each build gives a separate
            // fake with its own recorded list.
            return new InMemoryTransport(name, providerId,
                    Defaults.build(capabilities, understood));
        }
    }
}
