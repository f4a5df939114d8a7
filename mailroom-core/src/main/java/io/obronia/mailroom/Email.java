/*
 * Holds one immutable email and the builder that assembles it. The setters on Builder only
 * null-check their arguments and collect values into mutable lists, maps and sets. build() then
 * checks the whole email, gathers every problem into one InvalidEmailException, and only then lets
 * the private constructor copy the collections into unmodifiable ones. Extensions are keyed by
 * their concrete class, and any extension whose providesContent() is true relaxes the subject and
 * body requirements. toBuilder() goes the other way: it loads a fresh Builder from an existing
 * email, so an edited copy passes through build() again.
 */
package io.obronia.mailroom;

import io.obronia.mailroom.internal.Chars;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * A complete email: addresses, content, headers, labels and optional extensions.
 *
 * <p>An {@code Email} is built with {@link #builder()}, which checks the email as a
 * whole and reports every problem it finds in one {@link InvalidEmailException}.
 * An {@code Email} is immutable once built.</p>
 *
 * <pre>{@code
 * Email welcome = Email.builder()
 *         .from("sender@example.com")
 *         .to("user@example.com")
 *         .subject("Welcome")
 *         .text("Thanks for signing up.")
 *         .build();
 * }</pre>
 *
 * <p>An {@linkplain EmailExtension extension} that {@linkplain EmailExtension#providesContent()
 * provides content} lets an email be built without a subject or a body.</p>
 *
 * <p>Recipients are stored in order, with the {@code to}, {@code cc} and
 * {@code bcc} groups kept apart. {@link #recipients()} lists everyone: the
 * {@code to}, {@code cc} and {@code bcc} groups in order.</p>
 */
public final class Email {

    /**
     * Longest tag or metadata key that build() accepts; checkTags and checkMetadata pass it to
     * Chars.isToken.
     */
    private static final int MAX_TOKEN = 64;
    /**
     * Upper length bound for the idempotency key, checked in build().
     */
    private static final int MAX_IDEMPOTENCY_KEY = 256;
    /**
     * Header names that the email sets through its own fields. They are stored in lower case and
     * checkHeaders lowers each name with Locale.ROOT before the lookup, so "Subject" and "SUBJECT"
     * are both rejected.
     */
    private static final Set<String> RESERVED_HEADERS = new HashSet<>(Arrays.asList(
            "from", "sender", "reply-to", "to", "cc", "bcc", "subject", "date",
            "message-id", "mime-version", "content-type", "content-transfer-encoding",
            "content-id", "content-disposition", "return-path"));

    /** The header prefix transports keep for tags and metadata. */
    private static final String TRANSPORT_HEADER_PREFIX = "x-mailroom-";

    /**
     * Null when the builder never set a sender; from() exposes it as an Optional, and build() does
     * not require it.
     */
    private final Address from;
    private final List<Address> replyTo;
    private final List<Address> to;
    private final List<Address> cc;
    private final List<Address> bcc;
    /**
     * The to, cc and bcc groups joined once at construction, so recipients() does no work per
     * call; with to=[a], cc=[b] and bcc=[c] it is [a, b, c].
     */
    private final List<Address> recipients;
    private final String subject;
    private final String text;
    private final String html;
    private final List<Attachment> attachments;
    private final Map<String, String> headers;
    private final Set<String> tags;
    private final Map<String, String> metadata;
    private final Instant sendAt;
    private final String idempotencyKey;
    private final Map<Class<? extends EmailExtension>, EmailExtension> extensions;

    /**
     * Only reached from Builder.build() after every check has passed, so it only copies. The
     * copies detach the email from the builder, so later builder calls do not change it.
     */
    private Email(Builder builder) {
        this.from = builder.from;
        this.replyTo = copy(builder.replyTo);
        this.to = copy(builder.to);
        this.cc = copy(builder.cc);
        this.bcc = copy(builder.bcc);
        List<Address> all = new ArrayList<>(to);
        all.addAll(cc);
        all.addAll(bcc);
        this.recipients = Collections.unmodifiableList(all);

        this.subject = builder.subject;
        this.text = builder.text;
        this.html = builder.html;
        this.attachments = copy(builder.attachments);

        // Fresh linked copies keep the builder's insertion order, and the unmodifiable wrappers
        // make the getters hand out read-only views.
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(builder.headers));
        this.tags = Collections.unmodifiableSet(new LinkedHashSet<>(builder.tags));
        this.metadata = Collections.unmodifiableMap(new LinkedHashMap<>(builder.metadata));
        this.sendAt = builder.sendAt;
        this.idempotencyKey = builder.idempotencyKey;
        this.extensions = Collections.unmodifiableMap(new LinkedHashMap<>(builder.extensions));
    }

    /** Starts building an email. */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builds an edited copy of this email, leaving this one untouched (an {@code Email}
     * is immutable). The result is re-checked by {@link Builder#build()} like a fresh
     * one.
     */
    public Builder toBuilder() {
        // Each collection is added into the new builder's own containers, so editing the builder
        // never touches this email. Values are copied as they are, bypassing the setters' null
        // checks and header()'s case folding; they already passed build() once and are checked
        // again there.
        Builder builder = new Builder();
        builder.from = from;
        builder.replyTo.addAll(replyTo);
        builder.to.addAll(to);
        builder.cc.addAll(cc);
        builder.bcc.addAll(bcc);
        builder.subject = subject;
        builder.text = text;
        builder.html = html;
        builder.attachments.addAll(attachments);
        builder.headers.putAll(headers);
        builder.tags.addAll(tags);
        builder.metadata.putAll(metadata);
        builder.sendAt = sendAt;
        builder.idempotencyKey = idempotencyKey;
        builder.extensions.putAll(extensions);
        return builder;
    }

    public Optional<Address> from() {
        return Optional.ofNullable(from);
    }

    public List<Address> replyTo() {
        return replyTo;
    }

    public List<Address> to() {
        return to;
    }

    public List<Address> cc() {
        return cc;
    }

    public List<Address> bcc() {
        return bcc;
    }

    /** Every recipient: the {@code to}, {@code cc} and {@code bcc} groups, in order. */
    public List<Address> recipients() {
        return recipients;
    }

    public Optional<String> subject() {
        return Optional.ofNullable(subject);
    }

    public Optional<String> text() {
        return Optional.ofNullable(text);
    }

    public Optional<String> html() {
        return Optional.ofNullable(html);
    }

    public List<Attachment> attachments() {
        return attachments;
    }

    public Map<String, String> headers() {
        return headers;
    }

    public Set<String> tags() {
        return tags;
    }

    public Map<String, String> metadata() {
        return metadata;
    }

    public Optional<Instant> sendAt() {
        return Optional.ofNullable(sendAt);
    }

    public Optional<String> idempotencyKey() {
        return Optional.ofNullable(idempotencyKey);
    }

    /** Returns the extension of the given type, if the email carries one. */
    @SuppressWarnings("unchecked")
    public <T extends EmailExtension> Optional<T> extension(Class<T> type) {
        // Looks up by exact class because with() keys each extension by getClass(), so asking for
        // a supertype or interface of a stored extension returns empty. type.cast passes a missing
        // entry through as null, which becomes Optional.empty().
        Objects.requireNonNull(type, "type");
        return Optional.ofNullable((T) type.cast(extensions.get(type)));
    }

    /** Every extension attached to this email. */
    public Collection<EmailExtension> extensions() {
        // Values view of the unmodifiable map, in insertion order, with any replaced extension
        // moved to the end.
        return extensions.values();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Email that)) {
            return false;
        }
        // Compares every field. The address and attachment lists compare in order, while headers,
        // tags, metadata and extensions use Map and Set equality, which ignores order, so two
        // emails whose headers were set in different orders are equal.
        return Objects.equals(from, that.from)
                && replyTo.equals(that.replyTo)
                && to.equals(that.to)
                && cc.equals(that.cc)
                && bcc.equals(that.bcc)
                && Objects.equals(subject, that.subject)
                && Objects.equals(text, that.text)
                && Objects.equals(html, that.html)
                && attachments.equals(that.attachments)
                && headers.equals(that.headers)
                && tags.equals(that.tags)
                && metadata.equals(that.metadata)
                && Objects.equals(sendAt, that.sendAt)
                && Objects.equals(idempotencyKey, that.idempotencyKey)
                && extensions.equals(that.extensions);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals() compares, keeping the two consistent.
        return Objects.hash(from, replyTo, to, cc, bcc, subject, text, html, attachments, headers,
                tags, metadata, sendAt, idempotencyKey, extensions);
    }

    @Override
    public String toString() {
        // Shows only counts, so no address, subject or body text appears in the string.
        return "Email[to=" + to.size() + ", cc=" + cc.size() + ", bcc=" + bcc.size()
                + ", attachments=" + attachments.size() + ", tags=" + tags.size()
                + ", extensions=" + extensions.size() + "]";
    }

    /**
     * List.copyOf gives an unmodifiable list and throws on null elements; the builder's setters
     * already keep nulls out.
     */
    private static <T> List<T> copy(List<T> list) {
        return List.copyOf(list);
    }

    /**
     * Builds an {@link Email}; not thread-safe. Pieces may be added in any order and the
     * email is checked as a whole when {@link #build()} is called.
     */
    public static final class Builder {

        private Address from;
        private final List<Address> replyTo = new ArrayList<>();
        private final List<Address> to = new ArrayList<>();
        private final List<Address> cc = new ArrayList<>();
        private final List<Address> bcc = new ArrayList<>();
        private String subject;
        private String text;
        private String html;
        private final List<Attachment> attachments = new ArrayList<>();
        private final Map<String, String> headers = new LinkedHashMap<>();
        private final Set<String> tags = new LinkedHashSet<>();
        private final Map<String, String> metadata = new LinkedHashMap<>();
        private Instant sendAt;
        private String idempotencyKey;
        private final Map<Class<? extends EmailExtension>, EmailExtension> extensions = new LinkedHashMap<>();

        private Builder() {
        }

        /** Sets the sender from a single address, e.g. {@code "Name <sender@example.com>"}. */
        public Builder from(String address) {
            // Parsing happens here, so anything Address.parse throws comes from this call rather
            // than from build()'s problem list.
            this.from = Address.parse(Objects.requireNonNull(address, "from"));
            return this;
        }

        public Builder from(Address address) {
            this.from = Objects.requireNonNull(address, "from");
            return this;
        }

        /** Adds addresses the receiver should reply to; several are allowed. */
        public Builder replyTo(String... addresses) {
            // Addresses are appended, so repeated calls accumulate rather than replace.
            addParsed(replyTo, addresses, "replyTo");
            return this;
        }

        public Builder replyTo(Address... addresses) {
            addAll(replyTo, Arrays.asList(Objects.requireNonNull(addresses, "replyTo")), "replyTo");
            return this;
        }

        /** Adds visible recipients. At least one of {@code to}, {@code cc} or {@code bcc} must be set. */
        public Builder to(String... addresses) {
            addParsed(to, addresses, "to");
            return this;
        }

        public Builder to(Address... addresses) {
            addAll(to, Arrays.asList(Objects.requireNonNull(addresses, "to")), "to");
            return this;
        }

        public Builder to(Collection<? extends Address> addresses) {
            addAll(to, Objects.requireNonNull(addresses, "to"), "to");
            return this;
        }

        public Builder cc(String... addresses) {
            addParsed(cc, addresses, "cc");
            return this;
        }

        public Builder cc(Address... addresses) {
            addAll(cc, Arrays.asList(Objects.requireNonNull(addresses, "cc")), "cc");
            return this;
        }

        public Builder cc(Collection<? extends Address> addresses) {
            addAll(cc, Objects.requireNonNull(addresses, "cc"), "cc");
            return this;
        }

        public Builder bcc(String... addresses) {
            addParsed(bcc, addresses, "bcc");
            return this;
        }

        public Builder bcc(Address... addresses) {
            addAll(bcc, Arrays.asList(Objects.requireNonNull(addresses, "bcc")), "bcc");
            return this;
        }

        public Builder bcc(Collection<? extends Address> addresses) {
            addAll(bcc, Objects.requireNonNull(addresses, "bcc"), "bcc");
            return this;
        }

        /** Sets the subject, which must not be blank. */
        public Builder subject(String subject) {
            // Only null is rejected here; blankness and control characters are judged in build().
            this.subject = Objects.requireNonNull(subject, "subject");
            return this;
        }

        /** Sets the plain-text body. */
        public Builder text(String text) {
            this.text = Objects.requireNonNull(text, "text");
            return this;
        }

        /** Sets the HTML body. */
        public Builder html(String html) {
            this.html = Objects.requireNonNull(html, "html");
            return this;
        }

        /** Attaches a file; an attachment with a content id is an inline one. */
        public Builder attach(Attachment attachment) {
            attachments.add(Objects.requireNonNull(attachment, "attachment"));
            return this;
        }

        /**
         * Sets an additional header. Setting the same header again, in any letter case,
         * replaces the earlier value. The name must be printable ASCII without {@code :} or
         * spaces; the value must be free of line breaks and other control characters except
         * tab, so that no header can be started by putting a newline in a value. The
         * {@code X-Mailroom-} prefix is kept by transports for tags and metadata and is
         * rejected here.
         */
        public Builder header(String name, String value) {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(value, "value");
            // Removes every key that is equal ignoring case before putting the new one. For
            // example, header("X-Id", "1") then header("x-id", "2") leaves only x-id=2, placed
            // last in order. The name and value are not checked until build().
            Iterator<String> existing = headers.keySet().iterator();
            while (existing.hasNext()) {
                if (existing.next().equalsIgnoreCase(name)) {
                    existing.remove();
                }
            }
            headers.put(name, value);
            return this;
        }

        /** Adds tags to the email. */
        public Builder tag(String... tags) {
            // The LinkedHashSet drops a repeated tag and keeps its first position. A null element
            // throws after the tags before it have already been added.
            for (String tag : Objects.requireNonNull(tags, "tags")) {
                this.tags.add(Objects.requireNonNull(tag, "tag"));
            }
            return this;
        }

        /**
         * Adds a key-value pair of metadata. The keys and values must be well formed.
         */
        public Builder metadata(String key, String value) {
            // A key with the same exact case overwrites its earlier value; format checks happen in
            // checkMetadata.
            this.metadata.put(Objects.requireNonNull(key, "key"), Objects.requireNonNull(value, "value"));
            return this;
        }

        /** Asks for the email to be held until this instant. */
        public Builder sendAt(Instant sendAt) {
            this.sendAt = Objects.requireNonNull(sendAt, "sendAt");
            return this;
        }

        /**
         * Sets a key that lets the receiver deduplicate the send.
         */
        public Builder idempotencyKey(String idempotencyKey) {
            this.idempotencyKey = Objects.requireNonNull(idempotencyKey, "idempotencyKey");
            return this;
        }

        /**
         * Adds an {@linkplain EmailExtension extension}. An email carries at most one of
         * each type: adding another replaces the earlier one.
         */
        public Builder with(EmailExtension extension) {
            Objects.requireNonNull(extension, "extension");
            // Remove first, so the newest extension also moves to the end of the order.
            extensions.remove(extension.getClass());
            extensions.put(extension.getClass(), extension);
            return this;
        }

        /**
         * Builds the email, or throws an {@link InvalidEmailException} that lists every
         * problem found.
         */
        public Email build() {
            // Every check appends to this list instead of throwing, so one call reports all the
            // problems at once.
            List<String> problems = new ArrayList<>();

            if (to.isEmpty() && cc.isEmpty() && bcc.isEmpty()) {
                problems.add("at least one recipient (to, cc or bcc) is required");
            }

            // An extension that provides content may supply the subject and the body,
            // so their absence is allowed then; a subject that is present but blank
            // is still rejected.
            boolean contentSupplied = false;
            // True if any attached extension provides content; the loop always visits all of them.
            for (EmailExtension extension : extensions.values()) {
                contentSupplied |= extension.providesContent();
            }
            // A null subject is excused by a content extension. A blank one gives "must not be
            // blank" when excused and "a subject is required" otherwise, for example "  " with no
            // extension. Control characters are only looked for once the subject is non-blank.
            if (subject == null) {
                if (!contentSupplied) {
                    problems.add("a subject is required");
                }
            } else if (Chars.isBlank(subject)) {
                problems.add(contentSupplied
                        ? "the subject must not be blank"
                        : "a subject is required");
            } else if (Chars.hasControl(subject)) {
                problems.add("the subject must not contain line breaks or other control characters");
            }

            // Having neither body is allowed only when a content extension is present.
            if (text == null && html == null && !contentSupplied) {
                problems.add("a text body, an HTML body or both are required");
            }

            // A blank body is allowed, an empty one is not; an extension only excuses
            // an absent body.
            if (text != null && text.isEmpty()) {
                problems.add("the text body must not be empty");
            }
            if (html != null && html.isEmpty()) {
                problems.add("the HTML body must not be empty");
            }

            checkAttachments(problems);
            checkHeaders(problems);
            checkTags(problems);
            checkMetadata(problems);

            // Null means no key was set. A set key fails when it is longer than
            // MAX_IDEMPOTENCY_KEY or is not all visible ASCII, for example a 257-character key or
            // one containing a space.
            if (idempotencyKey != null
                    && (idempotencyKey.length() > MAX_IDEMPOTENCY_KEY
                            || !Chars.isVisibleAscii(idempotencyKey))) {
                problems.add("the idempotency key must be 1 to " + MAX_IDEMPOTENCY_KEY
                        + " visible ASCII characters (no spaces)");
            }

            // Throwing here means the constructor never sees a builder that failed a check.
            if (!problems.isEmpty()) {
                throw new InvalidEmailException(problems);
            }
            return new Email(this);
        }

        private void checkAttachments(List<String> problems) {
            // Set.add returns false for an id already seen, so an id used three times yields two
            // problem entries. Attachments without a content id are not checked.
            Set<String> contentIds = new HashSet<>();
            for (Attachment attachment : attachments) {
                String id = attachment.contentId().orElse(null);
                if (id != null && !contentIds.add(id)) {
                    problems.add("the content id '" + id + "' is used by more than one inline attachment");
                }
            }
        }

        private void checkHeaders(List<String> problems) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                String name = header.getKey();
                // A malformed name skips the remaining checks for that header, so it yields one
                // problem, not several.
                if (!isHeaderName(name)) {
                    problems.add("a header name must be printable ASCII without ':' or spaces");
                    continue;
                }
                // Lowering with Locale.ROOT makes the result independent of the default locale;
                // "X-MAILROOM-Foo" is rejected just like "x-mailroom-foo".
                if (RESERVED_HEADERS.contains(name.toLowerCase(Locale.ROOT))) {
                    problems.add("the header '" + name + "' is set by the email itself; use its own field");
                }
                if (name.toLowerCase(Locale.ROOT).startsWith(TRANSPORT_HEADER_PREFIX)) {
                    problems.add("the header '" + name + "' uses the X-Mailroom- prefix, "
                            + "which transports keep for tags and metadata");
                }
                // Tab is the only control character allowed in a header value.
                if (Chars.hasControlExceptTab(header.getValue())) {
                    problems.add("the value of header '" + name + "' must not contain line breaks or other control characters");
                }
            }
        }

        private void checkTags(List<String> problems) {
            // Positions count from 1 in insertion order, and the message names the position rather
            // than the tag itself.
            int position = 0;
            for (String tag : tags) {
                position++;
                if (!Chars.isToken(tag, MAX_TOKEN)) {
                    problems.add("tag " + position + " must be 1 to " + MAX_TOKEN
                            + " ASCII letters, digits, '_' or '-'");
                }
            }
        }

        private void checkMetadata(List<String> problems) {
            int position = 0;
            for (Map.Entry<String, String> entry : metadata.entrySet()) {
                position++;
                // The value is checked only when its key is valid, so each entry adds at most one
                // problem.
                if (!Chars.isToken(entry.getKey(), MAX_TOKEN)) {
                    problems.add("metadata key " + position + " must be 1 to " + MAX_TOKEN
                            + " ASCII letters, digits, '_' or '-'");
                } else if (Chars.hasControl(entry.getValue())) {
                    problems.add("the metadata value for '" + entry.getKey()
                            + "' must not contain line breaks or other control characters");
                }
            }
        }

        private static boolean isHeaderName(String name) {
            if (name.isEmpty()) {
                return false;
            }
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                // Accepts only '!' through '~', which is printable ASCII without the space, and
                // also excludes ':'; an empty name has already failed above.
                if (c < '!' || c > '~' || c == ':') {
                    return false;
                }
            }
            return true;
        }

        private static void addParsed(List<Address> target, String[] addresses, String field) {
            // A null array or element throws with the field name, and any addresses parsed before
            // the failure stay in target.
            for (String address : Objects.requireNonNull(addresses, field)) {
                target.add(Address.parse(Objects.requireNonNull(address, field)));
            }
        }

        private static void addAll(List<Address> target, Collection<? extends Address> addresses, String field) {
            // As in addParsed, a null in the middle of the collection throws after the earlier
            // addresses have been added.
            for (Address address : addresses) {
                target.add(Objects.requireNonNull(address, field));
            }
        }
    }
}
