/*
 * Builds a fixed, ordered catalogue of sample emails that together cover text and HTML bodies,
 * extra recipients, Unicode, binary and inline attachments, custom headers, tags and metadata. It
 * also works out which capabilities any email needs. Most fixtures start from one shared builder
 * preset, so each differs from that baseline only in the feature it adds. Whether a transport can
 * take a fixture is decided by comparing the transport's supported set with the set derived from
 * the email's content. The only shared state is the static sender and image bytes, and the image
 * bytes are cloned before use.
 */
package io.obronia.mailroom.tck;

import io.obronia.mailroom.Address;
import io.obronia.mailroom.Attachment;
import io.obronia.mailroom.Email;
import io.obronia.mailroom.spi.Capability;
import io.obronia.mailroom.spi.TransportCapabilities;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The canonical set of <em>send fixtures</em> for adaptor authors — representative
 * {@link Email}s, each exercising one or more kinds of message part, plus the
 * {@link #needs(Email)} / {@link #carries(TransportCapabilities, Email)} helpers
 * that let an adaptor decide which fixtures its transport can carry.
 *
 * <p>{@code needs(email)} maps an email to the {@link Capability} elements it requires;
 * a transport carries an email iff its supported set contains every required element.
 */
public final class TckEmails {

    /** The shared {@code From:} for all fixtures. */
    public static final Address SENDER = Address.of("TCK Sender", "sender@tck.example.com");

    /** The PNG signature followed by the start of an IHDR chunk — for inline-image fixtures. */
    private static final byte[] PNG = {
        (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0x00, 0x00, 0x00, 0x0D,
        0x49, 0x48, 0x44, 0x52
    };

    /**
     * Only static members are exposed, so instantiation is blocked.
     */
    private TckEmails() {}

    /**
     * Every send fixture keyed by a stable label, in a fixed order. The returned map
     * is unmodifiable.
     */
    public static Map<String, Email> all() {
        // LinkedHashMap keeps insertion order, so iterating the result yields the labels in the
        // order they are put below. All labels are distinct, so no put overwrites another.
        Map<String, Email> fixtures = new LinkedHashMap<>();
        fixtures.put("minimal text", minimal());
        fixtures.put("text and html", base("TCK text and html")
            .text("Plain part").html("<p>HTML <b>part</b></p>").build());
        fixtures.put("html only", base("TCK html only").html("<p>Only HTML</p>").build());
        fixtures.put("recipients", base("TCK recipients").text("Recipients")
            .to(Address.of("To Two", "to.two@tck.example.com"))
            .cc(Address.of("Cc One", "cc.one@tck.example.com"))
            .bcc("bcc.one@tck.example.com")
            .replyTo(Address.of("Reply Here", "reply@tck.example.com")).build());
        // Unicode in the contact names, the subject and both bodies.
        fixtures.put("unicode", Email.builder()
            .from(Address.of("Zoë Ünïcode", "sender@tck.example.com"))
            .to(Address.of("Jürgen 日本", "to.one@tck.example.com"))
            .subject("Grüße 👋 — 日本語のテスト")
            .text("Ünïcode bödy: 中文, emoji 😀, accents é è ê.")
            .html("<p>Ünïcode bödy: 中文 😀</p>").build());
        // The binary attachment holds all 256 byte values, so every possible byte passes through
        // the transport's encoding once.
        fixtures.put("attachments", base("TCK attachments").text("Two attachments")
            .attach(Attachment.of("bytes.bin", "application/octet-stream", allBytes()))
            .attach(Attachment.of("notes.txt", "text/plain", "line one\nline two\n".getBytes(StandardCharsets.UTF_8)))
            .build());
        // The inline part's id "logo" matches the cid:logo reference in the HTML. Cloning PNG
        // gives each fixture its own array, so nothing done to the attachment's bytes can reach
        // the shared constant.
        fixtures.put("inline image", base("TCK inline image").text("See the logo")
            .html("<p><img src=\"cid:logo\" alt=\"logo\"></p>")
            .attach(Attachment.inline("logo", "logo.png", "image/png", PNG.clone()))
            .build());
        fixtures.put("custom headers", base("TCK custom headers").text("Headers")
            .header("X-Tck-Trace", "trace-123").header("X-Tck-Campaign", "autumn").build());
        fixtures.put("tags", base("TCK tags").text("Tags").tag("tck", "welcome").build());
        fixtures.put("metadata", base("TCK metadata").text("Metadata")
            .metadata("order_id", "A-1042").metadata("tenant", "tck").build());
        fixtures.put("everything", everything());
        // Each call builds a new map and new emails, so callers never share fixture instances
        // between calls.
        return Collections.unmodifiableMap(fixtures);
    }

    /** The minimal fixture — a single text part, no recipients beyond {@code To}. */
    public static Email minimal() {
        return base("TCK minimal").text("Hello from the mailroom TCK.").build();
    }

    /**
     * The set of {@link Capability} elements an email requires, derived from its
     * text and html parts, attachments, headers, tags and metadata.
     */
    public static Set<Capability> needs(Email email) {
        // A fresh set is built per call, and duplicates collapse. Recipients, subject and Unicode
        // never add anything, so the "recipients" fixture needs only TEXT. The "inline image"
        // fixture needs TEXT, HTML and INLINE_IMAGES.
        Set<Capability> needs = new HashSet<>();
        if (email.text().isPresent()) {
            needs.add(Capability.TEXT);
        }
        if (email.html().isPresent()) {
            needs.add(Capability.HTML);
        }
        for (Attachment attachment : email.attachments()) {
            // Each attachment maps to exactly one capability by its inline flag, so an email with
            // both kinds needs both ATTACHMENTS and INLINE_IMAGES.
            needs.add(attachment.isInline() ? Capability.INLINE_IMAGES : Capability.ATTACHMENTS);
        }
        if (!email.headers().isEmpty()) {
            needs.add(Capability.CUSTOM_HEADERS);
        }
        if (!email.tags().isEmpty()) {
            needs.add(Capability.TAGS);
        }
        if (!email.metadata().isEmpty()) {
            needs.add(Capability.METADATA);
        }
        return needs;
    }

    /**
     * Whether {@code capabilities} carries {@code email} — it must support
     * every {@link Capability} the email needs.
     */
    public static boolean carries(TransportCapabilities capabilities, Email email) {
        // containsAll is true for an empty set, so an email needing nothing is carried by every
        // transport. For example, "html only" needs {HTML}, so a transport supporting just TEXT
        // does not carry it.
        return capabilities.supported().containsAll(needs(email));
    }

    /** A builder pre-loaded with the shared sender, a recipient, and a subject. */
    private static Email.Builder base(String subject) {
        // Every fixture built from here shares SENDER and the "To One" recipient. The subject is
        // the only field that varies per fixture.
        return Email.builder()
            .from(SENDER)
            .to(Address.of("To One", "to.one@tck.example.com"))
            .subject(subject);
    }

    /** The broad fixture combining parts, recipients, attachments, a header, tags and metadata. */
    private static Email everything() {
        // By needs(), this email requires all seven capabilities: TEXT, HTML, ATTACHMENTS,
        // INLINE_IMAGES, CUSTOM_HEADERS, TAGS and METADATA. Only a transport supporting each of
        // them carries it.
        return base("TCK everything")
            .text("Everything, plain")
            .html("<p>Everything <img src=\"cid:logo\"></p>")
            .to("to.three@tck.example.com")
            .cc("cc.one@tck.example.com")
            .bcc("bcc.one@tck.example.com")
            .replyTo("reply@tck.example.com")
            .attach(Attachment.of("bytes.bin", "application/octet-stream", allBytes()))
            .attach(Attachment.inline("logo", "logo.png", "image/png", PNG.clone()))
            .header("X-Tck-Trace", "trace-456")
            .tag("tck", "everything")
            .metadata("order_id", "B-2048")
            .build();
    }

    /** Every byte value 0x00..0xFF once, in order. */
    private static byte[] allBytes() {
        byte[] bytes = new byte[256];
        for (int i = 0; i < bytes.length; i++) {
            // The cast wraps values 128 to 255 to negatives, so i = 200 stores -56. Its bit
            // pattern is still 0xC8, so the array still spans every byte value.
            bytes[i] = (byte) i;
        }
        return bytes;
    }
}
