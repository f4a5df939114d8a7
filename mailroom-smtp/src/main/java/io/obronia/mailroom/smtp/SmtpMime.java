/*
 * Turns an Email into a ready-to-send SmtpMessage and works out the envelope recipients. message()
 * sets the addressing and subject headers and adds custom, tag and metadata headers. It then
 * builds the content tree through body(), html() and part(). It finishes with saveChanges(), which
 * settles the MIME headers and writes the chosen Message-ID. envelope() reads the recipients from
 * the Email rather than from the message headers, and metadataTooLong() checks in advance whether
 * the unfolded metadata JSON would exceed the line limit.
 */
package io.obronia.mailroom.smtp;

import io.obronia.mailroom.Address;
import io.obronia.mailroom.Attachment;
import io.obronia.mailroom.Email;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Assembles the MIME message: headers, the content tree and the envelope. */
final class SmtpMime {

    /** Header that carries the email's tags. */
    static final String TAGS_HEADER = "X-Mailroom-Tags";
    /** Header that carries the email's metadata as JSON. */
    static final String METADATA_HEADER = "X-Mailroom-Metadata";
    /** RFC 5322 line length limit, CRLF excluded. */
    static final int MAX_LINE = 998;

    private static final String UTF_8 = "UTF-8";
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private SmtpMime() {
    }

    static SmtpMessage message(Session session, Email email, String messageId, Date sentDate)
            throws MessagingException, UnsupportedEncodingException {
        SmtpMessage message = new SmtpMessage(session, messageId);
        // An Email without a sender throws NoSuchElementException here, before anything is built.
        Address sender = email.from().orElseThrow();
        message.setFrom(internet(sender));
        // The envelope sender, for MAIL FROM.
        message.setEnvelopeFrom(sender.address());
        if (!email.replyTo().isEmpty()) {
            message.setReplyTo(internet(email.replyTo()));
        }
        if (!email.to().isEmpty()) {
            message.setRecipients(Message.RecipientType.TO, internet(email.to()));
        }
        if (!email.cc().isEmpty()) {
            message.setRecipients(Message.RecipientType.CC, internet(email.cc()));
        }
        if (email.subject().isPresent()) {
            // setSubject with UTF-8 encodes a non-ASCII subject as encoded-words.
            message.setSubject(email.subject().get(), UTF_8);
        }
        message.setSentDate(sentDate);

        // addHeader adds rather than replaces, so a custom header named like one set above appears
        // alongside it.
        for (Map.Entry<String, String> header : email.headers().entrySet()) {
            message.addHeader(header.getKey(), headerValue(header.getKey(), header.getValue()));
        }
        if (!email.tags().isEmpty()) {
            // The fold offset counts the header name plus ": ", so the first line stays within the
            // limit once the name is put in front.
            String value = MimeUtility.fold(TAGS_HEADER.length() + 2, tags(email));
            message.addHeader(TAGS_HEADER, value);
        }
        if (!email.metadata().isEmpty()) {
            // Not folded: the JSON stays on one line, which is why metadataTooLong() compares its
            // length against MAX_LINE.
            message.addHeader(METADATA_HEADER, metadata(email.metadata()));
        }

        List<Attachment> files = new ArrayList<>();
        List<Attachment> images = new ArrayList<>();
        for (Attachment one : email.attachments()) {
            (one.isInline() ? images : files).add(one);
        }
        if (files.isEmpty()) {
            // Without file attachments the body goes straight into the message, so a text-only
            // email is a single text/plain part.
            body(message, email, images);
        } else {
            // Inline parts stay with the HTML body; the other attachments go beside it.
            MimeMultipart mixed = new MimeMultipart("mixed");
            // With text, HTML, one inline image and one file, the tree is mixed[alternative[plain,
            // related[html, image]], file].
            MimeBodyPart body = new MimeBodyPart();
            body(body, email, images);
            mixed.addBodyPart(body);
            for (Attachment file : files) {
                mixed.addBodyPart(part(file));
            }
            message.setContent(mixed);
        }

        // Must come last: it sets the MIME headers for the finished content and, through
        // SmtpMessage, the Message-ID.
        message.saveChanges();
        return message;
    }

    /**
     * The envelope recipients, in order, with addresses that differ only in case given once.
     */
    static InternetAddress[] envelope(Email email) throws MessagingException {
        Map<String, InternetAddress> unique = new LinkedHashMap<>();
        for (Address recipient : email.recipients()) {
            String key = recipient.address().toLowerCase(Locale.ROOT);
            if (!unique.containsKey(key)) {
                // Only the bare address is kept; an address that doesn't parse throws
                // AddressException, a MessagingException.
                unique.put(key, new InternetAddress(recipient.address()));
            }
        }
        return unique.values().toArray(new InternetAddress[0]);
    }

    /**
     * Joins the tags with ", ": [a, b] gives "a, b".
     */
    static String tags(Email email) {
        StringBuilder value = new StringBuilder();
        for (String tag : email.tags()) {
            if (value.length() > 0) {
                value.append(", ");
            }
            value.append(tag);
        }
        return value.toString();
    }

    /** The whole metadata map as one JSON object, escaped to ASCII. */
    static String metadata(Map<String, String> metadata) {
        StringBuilder json = new StringBuilder("{");
        Iterator<Map.Entry<String, String>> entries = metadata.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, String> entry = entries.next();
            string(json, entry.getKey());
            json.append(':');
            string(json, entry.getValue());
            if (entries.hasNext()) {
                json.append(',');
            }
        }
        return json.append('}').toString();
    }

    /**
     * Whether the metadata header, name included, would be longer than the RFC 5322 line limit.
     */
    static boolean metadataTooLong(Email email) {
        // The + 2 covers ": " after the name: the 19-character header name plus 2 plus 978 JSON
        // characters is 999, which is too long.
        return !email.metadata().isEmpty()
                && METADATA_HEADER.length() + 2 + metadata(email.metadata()).length() > MAX_LINE;
    }

    private static void string(StringBuilder json, String value) {
        json.append('"');
        for (int i = 0; i < value.length(); i++) {
            char one = value.charAt(i);
            // The quote and the backslash get a backslash of their own so the string stays valid
            // JSON.
            if (one == '"' || one == '\\') {
                json.append('\\').append(one);
            } else if (one < ' ' || one > '~') {
                // Escaped, so the value is always printable ASCII.
                json.append("\\u").append(HEX[(one >> 12) & 0xF]).append(HEX[(one >> 8) & 0xF])
                        .append(HEX[(one >> 4) & 0xF]).append(HEX[one & 0xF]);
            } else {
                json.append(one);
            }
        }
        json.append('"');
    }

    private static void body(MimePart target, Email email, List<Attachment> images)
            throws MessagingException {
        boolean text = email.text().isPresent();
        boolean html = email.html().isPresent();
        if (text && html) {
            // Plain text comes first because in multipart/alternative the last part is the
            // preferred one.
            MimeMultipart alternative = new MimeMultipart("alternative");
            MimeBodyPart plain = new MimeBodyPart();
            plain.setText(email.text().get(), UTF_8, "plain");
            alternative.addBodyPart(plain);
            MimeBodyPart rich = new MimeBodyPart();
            html(rich, email.html().get(), images);
            alternative.addBodyPart(rich);
            target.setContent(alternative);
        } else if (html) {
            html(target, email.html().get(), images);
        } else {
            // When there is neither text nor HTML, get() throws NoSuchElementException here.
            target.setText(email.text().get(), UTF_8, "plain");
        }
    }

    private static void html(MimePart target, String html, List<Attachment> images)
            throws MessagingException {
        // Without inline images the HTML is a single text/html part; with them, it becomes the
        // first, root part of a related part, which the images' Content-IDs refer to.
        if (images.isEmpty()) {
            target.setText(html, UTF_8, "html");
            return;
        }
        MimeMultipart related = new MimeMultipart("related");
        MimeBodyPart root = new MimeBodyPart();
        root.setText(html, UTF_8, "html");
        related.addBodyPart(root);
        for (Attachment image : images) {
            related.addBodyPart(part(image));
        }
        target.setContent(related);
    }

    private static MimeBodyPart part(Attachment attachment) throws MessagingException {
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(
                attachment.content(), attachment.contentType())));
        // Base64 whatever the content type.
        part.setHeader("Content-Transfer-Encoding", "base64");
        if (attachment.isInline()) {
            part.setDisposition(Part.INLINE);
            // An inline attachment must have a content id, or get() throws; the id is wrapped in
            // angle brackets as a Content-ID.
            part.setContentID("<" + attachment.contentId().get() + ">");
        } else {
            part.setDisposition(Part.ATTACHMENT);
        }
        if (attachment.filename().isPresent()) {
            part.setFileName(attachment.filename().get());
        }
        return part;
    }

    /**
     * A header value with non-ASCII text as RFC 2047 encoded-words, folded after the header name.
     */
    private static String headerValue(String name, String value) throws UnsupportedEncodingException {
        // Only characters above '~' trigger encoding, so control characters count as ASCII and are
        // left as they are.
        String encoded = ascii(value) ? value : MimeUtility.encodeText(value, UTF_8, null);
        return MimeUtility.fold(name.length() + 2, encoded);
    }

    private static boolean ascii(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) > '~') {
                return false;
            }
        }
        return true;
    }

    private static InternetAddress internet(Address address) throws UnsupportedEncodingException {
        // Both branches pass UTF-8 so that a non-ASCII display name is encoded; a missing name is
        // passed as null.
        return address.displayName().isPresent()
                ? new InternetAddress(address.address(), address.displayName().get(), UTF_8)
                : new InternetAddress(address.address(), null, UTF_8);
    }

    private static InternetAddress[] internet(java.util.List<Address> addresses)
            throws UnsupportedEncodingException {
        InternetAddress[] internet = new InternetAddress[addresses.size()];
        for (int i = 0; i < internet.length; i++) {
            internet[i] = internet(addresses.get(i));
        }
        return internet;
    }
}
