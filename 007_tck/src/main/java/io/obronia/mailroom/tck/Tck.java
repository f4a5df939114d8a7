/*
 * Provides the shared checks for a transport test kit. It reads a transport's capabilities, names
 * what an email needs that a transport lacks, and lists field-by-field differences between a sent
 * email and the copy the provider holds. It also scans text, exception trees and captured log
 * records for a secret or a full recipient address. Every checker appends readable findings to one
 * list; null results from leak are dropped by add. LogCapture must be started before the code
 * under test runs and stopped afterwards, because it changes the root logger until stop.
 */
package io.obronia.mailroom.tck;

import io.obronia.mailroom.Address;
import io.obronia.mailroom.Attachment;
import io.obronia.mailroom.Email;
import io.obronia.mailroom.spi.Capability;
import io.obronia.mailroom.spi.MailTransport;
import io.obronia.mailroom.spi.SendContext;
import io.obronia.mailroom.spi.TransportCapabilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

final class Tck {

    /**
     * Everything here is static, so no instance is ever made.
     */
    private Tck() {}

    /** A send context built with the builder's defaults. */
    static SendContext context() {
        return SendContext.builder().build();
    }

    /** Reads the instance's capabilities, then closes it. */
    static TransportCapabilities probe(MailTransport transport) {
        // The finally closes the transport even when capabilities() throws, so probe must not be
        // given an instance that is still needed.
        try {
            return transport.capabilities();
        } finally {
            transport.close();
        }
    }

    /** Names the capabilities the email needs that a transport does not support. */
    static String missing(TransportCapabilities capabilities, Email email) {
        // A TreeSet sorts the keys and drops duplicates, so the message is stable; when nothing is
        // missing the result is "[]".
        Set<String> missing = new TreeSet<>();
        for (Capability capability : TckEmails.needs(email)) {
            if (!capabilities.supports(capability)) {
                missing.add(capability.key());
            }
        }
        return String.valueOf(missing);
    }

    /**
     * Each line gets its own newline and "  - " prefix, so ["a", "b"] becomes "\n  - a\n  - b" and
     * an empty list becomes "".
     */
    static String join(List<String> lines) {
        StringBuilder s = new StringBuilder();
        for (String line : lines) {
            s.append("\n  - ").append(line);
        }
        return s.toString();
    }

    /**
     * Differences between the email that was sent and the one the provider holds.
     *
     * <p>A body is compared by its normalised text, an attachment or inline part by its bytes and
     * media type. What a capability does not carry is not checked.
     */
    static List<String> differences(Email expected, Email actual, TransportCapabilities capabilities) {
        List<String> d = new ArrayList<>();
        // A single address or body that the sent email lacks is skipped, so a provider adding one
        // is not reported; address lists, by contrast, must match exactly.
        address(d, "from", expected.from(), actual.from());
        addresses(d, "to", expected.to(), actual.to());
        addresses(d, "cc", expected.cc(), actual.cc());
        addresses(d, "bcc", expected.bcc(), actual.bcc());
        addresses(d, "reply-to", expected.replyTo(), actual.replyTo());
        // The subject is compared exactly, with no normalising.
        if (!expected.subject().equals(actual.subject())) {
            d.add("subject: expected " + quote(expected.subject()) + " but was " + quote(actual.subject()));
        }
        if (capabilities.supports(Capability.TEXT)) {
            body(d, "text", expected.text(), actual.text());
        }
        if (capabilities.supports(Capability.HTML)) {
            body(d, "html", expected.html(), actual.html());
        }
        // Attachments are checked once per kind; each pass filters by isInline, so a mismatch is
        // reported under the kind that the capability covers.
        if (capabilities.supports(Capability.ATTACHMENTS)) {
            attachments(d, false, expected.attachments(), actual.attachments());
        }
        if (capabilities.supports(Capability.INLINE_IMAGES)) {
            attachments(d, true, expected.attachments(), actual.attachments());
        }
        if (capabilities.supports(Capability.CUSTOM_HEADERS)) {
            // Only headers the sent email set are checked, so extra provider headers pass; the
            // name lookup ignores case but the value must match exactly.
            for (Map.Entry<String, String> header : expected.headers().entrySet()) {
                Optional<String> value = header(actual, header.getKey());
                if (!value.isPresent()) {
                    d.add("header " + header.getKey() + ": missing");
                } else if (!value.get().equals(header.getValue())) {
                    d.add("header " + header.getKey() + ": expected "
                            + quote(header.getValue()) + " but was " + quote(value.get()));
                }
            }
        }
        if (capabilities.supports(Capability.TAGS)) {
            // The tags are compared as collections by equals; the TreeSet copies serve only to
            // print them in order.
            if (!expected.tags().equals(actual.tags())) {
                d.add("tags: expected " + new TreeSet<>(expected.tags())
                        + " but was " + new TreeSet<>(actual.tags()));
            }
        }
        if (capabilities.supports(Capability.METADATA)) {
            if (!expected.metadata().equals(actual.metadata())) {
                d.add("metadata: expected " + expected.metadata() + " but was " + actual.metadata());
            }
        }
        return d;
    }

    private static void address(List<String> d, String field, Optional<Address> expected, Optional<Address> actual) {
        if (!expected.isPresent()) {
            return;
        }
        if (!actual.isPresent()) {
            d.add(field + ": missing");
            return;
        }
        // key lower-cases only the address, so "<a@x>" and "Ann <a@x>" still differ, as do display
        // names that differ only in case.
        if (!key(expected.get()).equals(key(actual.get()))) {
            d.add(field + ": expected " + expected.get().format() + " but was " + actual.get().format());
        }
    }

    /** Compared as sorted lists, so the provider is not held to the order the caller wrote. */
    private static void addresses(List<String> d, String field, List<Address> expected, List<Address> actual) {
        // Duplicates are kept, so two copies of one address do not match a single copy.
        List<String> e = keys(expected);
        List<String> a = keys(actual);
        if (!e.equals(a)) {
            d.add(field + ": expected " + e + " but was " + a);
        }
    }

    private static List<String> keys(List<Address> addresses) {
        List<String> keys = new ArrayList<>();
        for (Address address : addresses) {
            keys.add(key(address));
        }
        Collections.sort(keys);
        return keys;
    }

    /** The comparison key: the address, and the display name when there is one. */
    private static String key(Address address) {
        return (address.displayName().isPresent() ? address.displayName().get() + " " : "")
                + "<" + address.address().toLowerCase(Locale.ROOT) + ">";
    }

    private static void body(List<String> d, String field, Optional<String> expected, Optional<String> actual) {
        if (!expected.isPresent()) {
            return;
        }
        if (!actual.isPresent()) {
            d.add(field + ": missing");
            return;
        }
        // "a\r\nb\r\n" and "a\nb" both normalise to "a\nb" and match; the message quotes the raw
        // values, not the normalised ones.
        if (!normalize(expected.get()).equals(normalize(actual.get()))) {
            d.add(field + ": expected " + quote(expected) + " but was " + quote(actual));
        }
    }

    /** Unifies line separators and drops the trailing ones. */
    private static String normalize(String body) {
        // CRLF pairs are replaced first, so a lone \r inside the text is kept; only trailing \r
        // and \n are stripped.
        String s = body.replace("\r\n", "\n");
        int end = s.length();
        while (end > 0 && (s.charAt(end - 1) == '\n' || s.charAt(end - 1) == '\r')) {
            end--;
        }
        return s.substring(0, end);
    }

    private static void attachments(List<String> d, boolean inline,
            List<Attachment> expected, List<Attachment> actual) {
        List<Attachment> sent = only(expected, inline);
        // The copy lets matched parts be removed without touching the actual email; removal pairs
        // parts one to one, so two sent parts with the same id need two received ones.
        List<Attachment> received = new ArrayList<>(only(actual, inline));
        String kind = inline ? "inline part " : "attachment ";
        for (Attachment e : sent) {
            String id = id(e, inline);
            Attachment match = null;
            for (Attachment a : received) {
                // The first unmatched received part with the same id is taken.
                if (id.equals(id(a, inline))) {
                    match = a;
                    break;
                }
            }
            if (match == null) {
                d.add(kind + id + ": missing");
                continue;
            }
            // Whatever is still in received after the loop is reported as an extra.
            received.remove(match);
            if (!mediaType(e.contentType()).equals(mediaType(match.contentType()))) {
                d.add(kind + id + ": content type expected " + mediaType(e.contentType())
                        + " but was " + mediaType(match.contentType()));
            }
            byte[] eb = e.content();
            byte[] ab = match.content();
            if (!Arrays.equals(eb, ab)) {
                d.add(kind + id + ": " + bytesDiffer(eb, ab));
            }
        }
        for (Attachment extra : received) {
            d.add(kind + id(extra, inline) + ": not in the email sent");
        }
    }

    private static List<Attachment> only(List<Attachment> attachments, boolean inline) {
        List<Attachment> only = new ArrayList<>();
        for (Attachment attachment : attachments) {
            if (attachment.isInline() == inline) {
                only.add(attachment);
            }
        }
        return only;
    }

    private static String id(Attachment attachment, boolean inline) {
        if (inline) {
            // A missing content id becomes "?", and surrounding angle brackets are stripped, so
            // "<logo>" and "logo" match.
            String cid = attachment.contentId().orElse("?");
            return cid.startsWith("<") && cid.endsWith(">") ? cid.substring(1, cid.length() - 1) : cid;
        }
        // Every attachment without a filename shares one id, so such parts are paired in list
        // order.
        return attachment.filename().orElse("(no filename)");
    }

    /** A bare media type; parameters are the provider's, not a difference. */
    private static String mediaType(String contentType) {
        // "Text/Plain; charset=UTF-8" becomes "text/plain".
        int semicolon = contentType.indexOf(';');
        return (semicolon < 0 ? contentType : contentType.substring(0, semicolon)).trim().toLowerCase(Locale.ROOT);
    }

    private static String bytesDiffer(byte[] expected, byte[] actual) {
        // A length mismatch is reported before any byte scan; otherwise the first differing index
        // is named.
        if (expected.length != actual.length) {
            return expected.length + " bytes sent but " + actual.length + " received";
        }
        for (int i = 0; i < expected.length; i++) {
            if (expected[i] != actual[i]) {
                return "content differs from byte " + i;
            }
        }
        return "content differs";
    }

    private static Optional<String> header(Email email, String name) {
        for (Map.Entry<String, String> header : email.headers().entrySet()) {
            // The first key that matches ignoring case wins; if the map holds keys that differ
            // only in case, its iteration order decides.
            if (header.getKey().equalsIgnoreCase(name)) {
                return Optional.of(header.getValue());
            }
        }
        return Optional.empty();
    }

    private static String quote(Optional<String> value) {
        // An absent value prints as (none) without quotes, so it reads differently from any
        // present value.
        return value.isPresent() ? quote(value.get()) : "(none)";
    }

    private static String quote(String value) {
        return "\"" + value + "\"";
    }

    /**
     * {@code null} when {@code text} is clean; otherwise a sentence naming {@code where} and what
     * leaked.
     */
    static String leak(String where, String text, String secret, List<String> addresses) {
        // A null text is taken to have nothing in it to check.
        if (text == null) {
            return null;
        }
        // Only the first finding is returned, and the secret is checked before addresses; the
        // secret is matched with case, addresses without.
        if (secret != null && text.contains(secret)) {
            return where + " shows the secret";
        }
        String lower = text.toLowerCase(Locale.ROOT);
        for (String address : addresses) {
            if (lower.contains(address.toLowerCase(Locale.ROOT))) {
                return where + " shows the full address " + address + "; mask it (Address.toString() does)";
            }
        }
        return null;
    }

    /**
     * Walks the cause chain and the suppressed-exception tree of {@code thrown}. An identity map
     * keeps the walk from looping on a cycle.
     */
    static List<String> leaks(Throwable thrown, String where, String secret, List<String> addresses) {
        List<String> found = new ArrayList<>();
        // An identity map visits each exception object once, even when distinct exceptions are
        // equal, or a cause points back up the chain.
        Map<Throwable, Boolean> seen = new IdentityHashMap<>();
        collect(thrown, where, secret, addresses, found, seen);
        return found;
    }

    private static void collect(Throwable t, String where, String secret, List<String> addresses,
            List<String> found, Map<Throwable, Boolean> seen) {
        // put both marks t and tells whether it was already seen, in one step.
        if (t == null || seen.put(t, Boolean.TRUE) != null) {
            return;
        }
        String name = where + " (" + t.getClass().getName() + ")";
        // The default Throwable.toString includes the message, so a leaking message usually yields
        // two findings.
        add(found, leak(name + " getMessage()", t.getMessage(), secret, addresses));
        add(found, leak(name + " toString()", t.toString(), secret, addresses));
        // Labels grow along the walk, e.g. "X's cause's suppressed exception".
        collect(t.getCause(), where + "'s cause", secret, addresses, found, seen);
        for (Throwable suppressed : t.getSuppressed()) {
            collect(suppressed, where + "'s suppressed exception", secret, addresses, found, seen);
        }
    }

    /**
     * Captures every record published to the root logger while it runs, with the root logger's
     * level opened to {@code ALL} until {@link #stop()} restores it.
     */
    static final class LogCapture extends Handler {

        /**
         * The empty name gives the root logger, whose handlers receive records propagated from
         * child loggers.
         */
        private final Logger root = Logger.getLogger("");
        private final Level previous;
        /**
         * Records may be published from any logging thread while a test reads the list, hence a
         * copy-on-write list.
         */
        private final List<LogRecord> records = new CopyOnWriteArrayList<>();

        private LogCapture() {
            previous = root.getLevel();
            // Both the handler and the root are opened to ALL; loggers whose own level is set
            // explicitly still filter before records reach here.
            setLevel(Level.ALL);
            root.setLevel(Level.ALL);
            root.addHandler(this);
        }

        static LogCapture start() {
            return new LogCapture();
        }

        List<LogRecord> records() {
            // The live list is returned and keeps growing until stop.
            return records;
        }

        void stop() {
            // stop does not clear records, so they stay readable after it.
            root.removeHandler(this);
            root.setLevel(previous);
        }

        @Override
        public void publish(LogRecord record) {
            records.add(record);
        }

        @Override
        public void flush() {}

        @Override
        public void close() {}
    }

    /** Whether the logger is one of the prefixes or lies under one of them. */
    private static boolean ignored(String logger, Set<String> prefixes) {
        // A record with no logger name is never ignored.
        if (logger == null) {
            return false;
        }
        for (String prefix : prefixes) {
            // Prefix "x.y" matches "x.y" and "x.y.z" but not "x.yz"; a prefix already ending in a
            // dot is used as given.
            if (logger.equals(prefix) || logger.startsWith(prefix.endsWith(".") ? prefix : prefix + ".")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks each record's message, its formatted text, its parameters and its Throwable, skipping
     * records from ignored loggers.
     */
    static List<String> leaks(LogCapture logs, String secret, List<String> addresses, Set<String> ignoredLoggers) {
        List<String> found = new ArrayList<>();
        // formatMessage substitutes the parameters into the message, so a leaking parameter is
        // usually reported both as a parameter and in the formatted text.
        SimpleFormatter formatter = new SimpleFormatter();
        for (LogRecord record : logs.records()) {
            if (ignored(record.getLoggerName(), ignoredLoggers)) {
                continue;
            }
            String where = "a " + record.getLevel() + " log record from " + record.getLoggerName();
            add(found, leak(where, record.getMessage(), secret, addresses));
            add(found, leak(where + ", formatted", formatter.formatMessage(record), secret, addresses));
            // A record may carry no parameters; String.valueOf turns a null parameter into "null".
            if (record.getParameters() != null) {
                for (Object parameter : record.getParameters()) {
                    add(found, leak(where + ", a parameter", String.valueOf(parameter), secret, addresses));
                }
            }
            if (record.getThrown() != null) {
                // The Throwable is walked through its cause and suppressed tree by the exception
                // overload.
                found.addAll(leaks(record.getThrown(), where + ", its Throwable", secret, addresses));
            }
        }
        return found;
    }

    private static void add(List<String> found, String leak) {
        // A null leak means the text was clean, so nothing is added.
        if (leak != null) {
            found.add(leak);
        }
    }
}
