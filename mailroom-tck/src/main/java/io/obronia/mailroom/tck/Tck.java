/*
 * Holds the helpers the TCK tests share. differences compares a sent Email with the one received,
 * field by field, for the capabilities the transport claims to have, and returns readable problem
 * lines that join turns into one failure message. leak and the two leaks methods look for the
 * secret or a full recipient address in text, in exception chains, and in log records that
 * LogCapture collects from the root logger between start and stop. probe and missing decide which
 * capabilities a test's email needs that a transport lacks.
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

/**
 * Rules shared by the TCK tests: how two {@link Email}s compare, where a secret has
 * leaked, and how to say what was wrong.
 */
final class Tck {

    private Tck() {
    }

    /**
     * The context every test hands to {@code send}: an empty one.
     *
     * @return an empty send context
     */
    static SendContext context() {
        // A new empty context is built on every call, so no state carries over between tests.
        return SendContext.builder().build();
    }

    /**
     * What a transport can do.
     *
     * <p>The transport is closed here.
     *
     * @param transport the transport to ask
     * @return what it can do
     */
    static TransportCapabilities probe(MailTransport transport) {
        // The finally block closes the transport even when capabilities() throws, so a probed
        // transport cannot be used for sending afterwards.
        try {
            return transport.capabilities();
        } finally {
            transport.close();
        }
    }

    /**
     * The names of the capabilities that the email needs and {@code capabilities} lacks.
     *
     * @param capabilities what the transport can do
     * @param email        the email a test must put on the wire
     * @return the capabilities missing, by key
     */
    static String missing(TransportCapabilities capabilities, Email email) {
        // The TreeSet sorts and removes duplicates, so the result reads the same on every run, and
        // it is "[]" when nothing is missing.
        Set<String> missing = new TreeSet<>();
        for (Capability capability : TckEmails.needs(email)) {
            if (!capabilities.supports(capability)) {
                missing.add(capability.key());
            }
        }
        return String.valueOf(missing);
    }

    /**
     * A list of problems, one per line.
     *
     * @param lines the problems
     * @return them as one string, for a failure message
     */
    static String join(List<String> lines) {
        // Each problem starts on its own indented line after a dash, so the message can follow a
        // heading; an empty list gives an empty string.
        StringBuilder s = new StringBuilder();
        for (String line : lines) {
            s.append("\n  - ").append(line);
        }
        return s.toString();
    }

    /**
     * Every way in which the received {@code actual} does not carry what was sent.
     *
     * <p>Only what the transport claims to support is checked.
     *
     * @param expected     the email as sent
     * @param actual       the email as received
     * @param capabilities what the transport can do
     * @return what was lost or changed; empty when nothing was
     */
    static List<String> differences(Email expected, Email actual, TransportCapabilities capabilities) {
        // Problems are collected in a fixed order (addresses, subject, bodies, parts, headers,
        // tags, metadata), so the same mismatch always produces the same message.
        List<String> d = new ArrayList<>();

        // Addresses and the subject are always compared; the capabilities only decide which of the
        // later fields are checked.
        address(d, "from", expected.from(), actual.from());
        addresses(d, "to", expected.to(), actual.to());
        addresses(d, "cc", expected.cc(), actual.cc());
        addresses(d, "bcc", expected.bcc(), actual.bcc());
        addresses(d, "reply-to", expected.replyTo(), actual.replyTo());

        // The subject comparison is exact, with no normalizing of case or whitespace.
        if (!expected.subject().equals(actual.subject())) {
            d.add("subject: expected " + quote(expected.subject()) + " but was " + quote(actual.subject()));
        }

        if (capabilities.supports(Capability.TEXT)) {
            body(d, "text", expected.text(), actual.text());
        }
        if (capabilities.supports(Capability.HTML)) {
            body(d, "html", expected.html(), actual.html());
        }

        // Attachments and inline parts are compared separately, so a part received as the
        // other kind is reported.
        if (capabilities.supports(Capability.ATTACHMENTS)) {
            attachments(d, /*inline*/ false, expected.attachments(), actual.attachments());
        }
        if (capabilities.supports(Capability.INLINE_IMAGES)) {
            attachments(d, /*inline*/ true, expected.attachments(), actual.attachments());
        }

        if (capabilities.supports(Capability.CUSTOM_HEADERS)) {
            // Only the headers that were sent are looked up, so extra headers the receiving side
            // added are never reported.
            for (Map.Entry<String, String> header : expected.headers().entrySet()) {
                Optional<String> value = header(actual, header.getKey());
                if (!value.isPresent()) {
                    d.add("header " + header.getKey() + ": missing");
                } else if (!value.get().equals(header.getValue())) {
                    // Exact, unlike the addresses: a value differing only in case is a difference.
                    d.add("header " + header.getKey() + ": expected " + quote(header.getValue())
                            + " but was " + quote(value.get()));
                }
            }
        }

        if (capabilities.supports(Capability.TAGS) && !expected.tags().equals(actual.tags())) {
            // The tag sets are printed through TreeSets, so the message lists them sorted whatever
            // the original order.
            d.add("tags: expected " + new TreeSet<>(expected.tags()) + " but was " + new TreeSet<>(actual.tags()));
        }
        if (capabilities.supports(Capability.METADATA) && !expected.metadata().equals(actual.metadata())) {
            d.add("metadata: expected " + expected.metadata() + " but was " + actual.metadata());
        }

        return d;
    }

    /**
     * When nothing was expected, nothing is checked, even if the received email has a value.
     */
    private static void address(List<String> d, String field, Optional<Address> expected, Optional<Address> actual) {
        if (!expected.isPresent()) {
            return;
        }
        if (!actual.isPresent()) {
            d.add(field + ": missing");
        } else if (!key(expected.get()).equals(key(actual.get()))) {
            // format() rather than toString(): a test's output is read by a developer,
            // and a masked address would not say what differed.
            d.add(field + ": expected " + expected.get().format() + " but was " + actual.get().format());
        }
    }

    /**
     * Both lists are reduced to sorted keys, so order does not matter but a duplicated address
     * does: [a, a] is not equal to [a].
     */
    private static void addresses(List<String> d, String field, List<Address> expected, List<Address> actual) {
        List<String> e = keys(expected);
        List<String> a = keys(actual);
        if (!e.equals(a)) {
            d.add(field + ": expected " + e + " but was " + a);
        }
    }

    /**
     * The keys of a list of addresses, sorted, so that their order does not matter.
     */
    private static List<String> keys(List<Address> addresses) {
        List<String> keys = new ArrayList<>();
        for (Address address : addresses) {
            keys.add(key(address));
        }
        Collections.sort(keys);
        return keys;
    }

    /** An address for comparison: the display name and the lower-cased address. */
    private static String key(Address address) {
        return (address.displayName().isPresent() ? address.displayName().get() + " " : "")
                + "<" + address.address().toLowerCase(Locale.ROOT) + ">";
    }

    /**
     * Like address: an absent expected body is not checked, and an unexpected body in the received
     * email is not reported.
     */
    private static void body(List<String> d, String field, Optional<String> expected, Optional<String> actual) {
        if (!expected.isPresent()) {
            return;
        }
        if (!actual.isPresent()) {
            d.add(field + ": missing");
        } else if (!normalize(expected.get()).equals(normalize(actual.get()))) {
            // The message quotes the original bodies, not the normalized ones, so the line endings
            // the transport actually produced can be seen.
            d.add(field + ": expected " + quote(expected) + " but was " + quote(actual));
        }
    }

    /**
     * The body with LF line breaks and no trailing line breaks, so that a transport's
     * line-ending conversion is not reported as a difference.
     */
    private static String normalize(String body) {
        // For example, "a\r\nb\r\n\n" becomes "a\nb\n\n" and then "a\nb". A lone CR inside the
        // text is kept, and only trailing CR or LF characters are trimmed.
        String s = body.replace("\r\n", "\n");
        int end = s.length();
        while (end > 0 && (s.charAt(end - 1) == '\n' || s.charAt(end - 1) == '\r')) {
            end--;
        }
        return s.substring(0, end);
    }

    /**
     * Pairs each sent part with a received part of the same kind and the same ID, then compares
     * their media types and bytes. Anything missing is reported, and so is any received part left
     * without a pair.
     */
    private static void attachments(List<String> d, boolean inline, List<Attachment> expected, List<Attachment> actual) {
        List<Attachment> sent = only(expected, inline);
        // A mutable copy, so that matched parts can be removed and only unmatched ones remain for
        // the extra-part check.
        List<Attachment> received = new ArrayList<>(only(actual, inline));

        String what = inline ? "inline part " : "attachment ";
        for (Attachment e : sent) {
            Attachment match = null;
            String id = id(e, inline);
            for (Attachment a : received) {
                // The first received part with the same ID is taken and then removed, so two sent
                // parts with the same ID need two received parts.
                if (id.equals(id(a, inline))) {
                    match = a;
                    break;
                }
            }
            if (match == null) {
                d.add(what + id + ": missing");
                continue;
            }
            received.remove(match);

            // Compares media types only, so a transport that adds or changes parameters such as
            // charset is not reported.
            if (!mediaType(e.contentType()).equals(mediaType(match.contentType()))) {
                d.add(what + id + ": content type expected " + mediaType(e.contentType())
                        + " but was " + mediaType(match.contentType()));
            }
            byte[] eb = e.content();
            byte[] ab = match.content();
            if (!Arrays.equals(eb, ab)) {
                d.add(what + id + ": " + bytesDiffer(eb, ab));
            }
        }
        for (Attachment extra : received) {
            d.add(what + id(extra, inline) + ": not in the email sent");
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
            // Every inline part without a content ID gets "?", so such parts match each other in
            // whatever order they come.
            String cid = attachment.contentId().orElse("?");
            // The angle brackets around a content ID are not part of it.
            return cid.startsWith("<") && cid.endsWith(">") ? cid.substring(1, cid.length() - 1) : cid;
        }
        return attachment.filename().orElse("(no filename)");
    }

    /** The media type alone: parameters such as the boundary of a multipart are not a part of it. */
    private static String mediaType(String contentType) {
        // For example, "Text/HTML; charset=utf-8" gives "text/html".
        int semicolon = contentType.indexOf(';');
        return (semicolon < 0 ? contentType : contentType.substring(0, semicolon))
                .trim().toLowerCase(Locale.ROOT);
    }

    /** Where two byte sequences first differ, without their content: an attachment may be anything. */
    private static String bytesDiffer(byte[] expected, byte[] actual) {
        // A length mismatch is reported as a count; with equal lengths the first differing index
        // is given, such as "content differs from byte 3".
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

    /**
     * A custom header, by the name it was sent under.
     *
     * <p>Case is disregarded: header names are case-insensitive, and a server may change
     * their case.
     */
    private static Optional<String> header(Email email, String name) {
        // Returns the first case-insensitive match in the map's iteration order.
        for (Map.Entry<String, String> header : email.headers().entrySet()) {
            if (header.getKey().equalsIgnoreCase(name)) {
                return Optional.of(header.getValue());
            }
        }
        return Optional.empty();
    }

    private static String quote(Optional<String> value) {
        return value.isPresent() ? quote(value.get()) : "(none)";
    }

    private static String quote(String value) {
        return "\"" + value + "\"";
    }

    /**
     * Where a piece of text shows the secret, or a recipient.
     *
     * @param where     where the text was found, say "getMessage() of ..."
     * @param text      the text itself
     * @param secret    the secret, or {@code null}
     * @param addresses the addresses of the email sent
     * @return what leaked, or {@code null} if nothing did
     */
    static String leak(String where, String text, String secret, List<String> addresses) {
        // A null message, which getMessage() often returns, counts as no leak.
        if (text == null) {
            return null;
        }
        // The secret is matched with case, the addresses without. Only the first finding is
        // returned, and the secret is checked first.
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
     * Where a thrown exception shows the secret, or a recipient.
     *
     * <p>{@code getMessage()} and {@code toString()} are both checked, and the cause and
     * the suppressed exceptions are followed as well.
     *
     * @param thrown    what was thrown
     * @param where     where the exception was got from
     * @param secret    the secret, or {@code null}
     * @param addresses the addresses of the email sent
     * @return everything that leaked, empty when nothing did
     */
    static List<String> leaks(Throwable thrown, String where, String secret, List<String> addresses) {
        List<String> found = new ArrayList<>();
        // Identity rather than equals, so two distinct exceptions that compare equal are both
        // checked, while a cause cycle still ends.
        Map<Throwable, Boolean> seen = new IdentityHashMap<>();
        collect(thrown, where, secret, addresses, found, seen);
        return found;
    }

    private static void collect(Throwable t, String where, String secret, List<String> addresses,
                                List<String> found, Map<Throwable, Boolean> seen) {
        if (t == null || seen.put(t, Boolean.TRUE) != null) {
            // Each throwable is checked once, even if it appears more than once in the chain.
            return;
        }
        // Adding the class name lets the report tell apart the exceptions in one chain.
        String name = where + " (" + t.getClass().getName() + ")";
        add(found, leak(name + " getMessage()", t.getMessage(), secret, addresses));
        add(found, leak(name + " toString()", t.toString(), secret, addresses));
        // The label grows at each step, such as "x's cause's cause", so a report shows how deep in
        // the chain the leak was.
        collect(t.getCause(), where + "'s cause", secret, addresses, found, seen);
        for (Throwable suppressed : t.getSuppressed()) {
            collect(suppressed, where + "'s suppressed exception", secret, addresses, found, seen);
        }
    }

    /**
     * Where any of {@code logs} shows the secret, or a recipient.
     *
     * <p>A log record's message, formatted message, parameters and {@link Throwable} are
     * each checked: a leak need not be in the message.
     *
     * @param logs           the records captured while the test ran
     * @param secret         the secret, or {@code null}
     * @param addresses      the addresses of the email sent
     * @param ignoredLoggers loggers, with their children, whose output is not checked
     * @return everything that leaked
     */
    static List<String> leaks(LogCapture logs, String secret, List<String> addresses, Set<String> ignoredLoggers) {
        List<String> found = new ArrayList<>();
        // formatMessage fills the record's parameters into its message, so a secret passed only as
        // a parameter is also caught in the formatted text.
        SimpleFormatter formatter = new SimpleFormatter();
        for (LogRecord record : logs.records()) {
            if (ignored(record.getLoggerName(), ignoredLoggers)) {
                continue;
            }
            String where = "a " + record.getLevel() + " log record from " + record.getLoggerName();
            add(found, leak(where, record.getMessage(), secret, addresses));
            add(found, leak(where + ", formatted", formatter.formatMessage(record), secret, addresses));
            if (record.getParameters() != null) {
                for (Object parameter : record.getParameters()) {
                    // String.valueOf turns a null parameter into "null" rather than throwing.
                    add(found, leak(where + ", a parameter", String.valueOf(parameter), secret, addresses));
                }
            }
            if (record.getThrown() != null) {
                // The record's throwable is checked with its whole cause and suppressed chain
                // through the other leaks.
                found.addAll(leaks(record.getThrown(), where + ", its Throwable", secret, addresses));
            }
        }
        return found;
    }

    /**
     * For example, with prefix "mail.smtp" (or "mail.smtp.") the loggers "mail.smtp" and
     * "mail.smtp.io" are ignored but "mail.smtpx" is not. A record without a logger name is always
     * checked.
     */
    private static boolean ignored(String logger, Set<String> prefixes) {
        if (logger == null) {
            return false;
        }
        for (String prefix : prefixes) {
            if (logger.equals(prefix) || (logger + ".").startsWith(prefix.endsWith(".") ? prefix : prefix + ".")) {
                return true;
            }
        }
        return false;
    }

    private static void add(List<String> found, String leak) {
        if (leak != null) {
            found.add(leak);
        }
    }

    /**
     * Captures every record sent to the root logger while a test runs, at every level.
     *
     * <p>The records are kept whole, with their parameters and their throwable.
     */
    static final class LogCapture extends Handler {

        /**
         * The root logger and its level from before start, kept so that stop can restore that
         * level.
         */
        private final Logger root;
        private final Level previous;
        private final List<LogRecord> records = new CopyOnWriteArrayList<>();

        /**
         * Both the handler and the root logger are set to ALL, so records at every level reach
         * publish; until stop runs, the root logger stays at ALL with this handler attached.
         */
        private LogCapture() {
            this.root = Logger.getLogger("");
            this.previous = root.getLevel();
            setLevel(Level.ALL);
            root.setLevel(Level.ALL);
            root.addHandler(this);
        }

        static LogCapture start() {
            return new LogCapture();
        }

        /**
         * The live list, not a copy: records published later appear in it.
         */
        List<LogRecord> records() {
            return records;
        }

        /**
         * Has to be called at the end of a test; otherwise the handler keeps collecting and the
         * root logger keeps level ALL.
         */
        void stop() {
            root.removeHandler(this);
            root.setLevel(previous);
        }

        @Override
        public void publish(LogRecord record) {
            // The record itself is stored, so its parameters and throwable can be checked later.
            records.add(record);
        }

        /**
         * Nothing is buffered, so flush has nothing to do; close does not detach the handler, and
         * stop does that.
         */
        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }
}
