/*
 * Checks an Email against SMTP2GO's limits and returns the first one it breaks as a readable
 * message. problem checks the three recipient lists first, then the metadata header line, then the
 * estimated encoded size. estimatedSize adds up the header lines, the UTF-8 body lengths and the
 * base64 attachment sizes without building the request. It takes the tags and metadata header
 * names, and the metadata rendering, from Smtp2GoRequest, so the estimate counts the same header
 * lines the request writes.
 */
package io.obronia.mailroom.smtp2go;

import io.obronia.mailroom.Address;
import io.obronia.mailroom.Attachment;
import io.obronia.mailroom.Email;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * SMTP2GO's limits, as the transport checks them:
 *
 * <ul>
 *   <li>at most 100 recipients in each of `to`, `cc` and `bcc`;</li>
 *   <li>50 MB total message size, counted once the attachments are base64-encoded;</li>
 *   <li>a 998 character header line;</li>
 *   <li>a {@link #RATE_LIMIT_PAUSE} to wait when a rate-limited answer names no retry time</li>
 * </ul>
 */
final class Smtp2GoLimits {

    static final int MAX_RECIPIENTS_PER_LIST = 100;

    static final long MAX_MESSAGE_SIZE = 50_000_000L;

    static final int MAX_HEADER_LINE = 998;

    static final Duration RATE_LIMIT_PAUSE = Duration.ofMinutes(1);

    /** base64 carries 76 characters per line. */
    private static final int BASE64_LINE = 76;

    private Smtp2GoLimits() {
    }

    /** The limit the email breaks, if it breaks one. */
    static Optional<String> problem(Email email) {
        // Optional.or is lazy, so Cc is checked only when To passes, and Bcc only when both pass;
        // the message names the first list with more than 100 addresses.
        Optional<String> list = list("To", email.to())
                .or(() -> list("Cc", email.cc()))
                .or(() -> list("Bcc", email.bcc()));
        if (list.isPresent()) {
            return list;
        }
        int metadataLine = metadataLine(email);
        // The header check runs before the size estimate, which calls metadataLine again.
        if (metadataLine > MAX_HEADER_LINE) {
            return Optional.of("the metadata makes a " + metadataLine
                               + "-character X-Mailroom-Metadata header line, over the " + MAX_HEADER_LINE
                               + " one line can hold");
        }
        long size = estimatedSize(email);
        // The comparison is strict, so an estimate of exactly 50,000,000 bytes passes.
        if (size > MAX_MESSAGE_SIZE) {
            return Optional.of("the email is about " + size + " bytes once encoded, over SMTP2GO's limit of "
                               + MAX_MESSAGE_SIZE);
        }
        return Optional.empty();
    }

    private static Optional<String> list(String field, List<Address> addresses) {
        if (addresses.size() <= MAX_RECIPIENTS_PER_LIST) {
            return Optional.empty();
        }
        return Optional.of("SMTP2GO takes at most " + MAX_RECIPIENTS_PER_LIST + " " + field
                           + " recipients; this email has " + addresses.size());
    }

    /** The length of the X-Mailroom-Metadata header line, 0 if there is none. */
    static int metadataLine(Email email) {
        if (email.metadata().isEmpty()) {
            return 0;
        }
        // The header name, then ": " (the 2), then the ASCII-escaped JSON; since all of it is
        // ASCII, characters equal bytes, so a 9-character JSON gives 19 + 2 + 9 = 30. The CRLF is
        // not counted here.
        return Smtp2GoRequest.METADATA_HEADER.length() + 2 + Smtp2GoRequest.metadata(email.metadata()).length();
    }

    /** About how big the encoded email will be: header lines, bodies, and base64-encoded attachments. */
    static long estimatedSize(Email email) {
        long size = 0;
        if (email.from().isPresent()) {
            size = size + line("From", email.from().get().format());
        }
        // Bcc adds no header line to the estimate; an empty list adds 0.
        size = size
               + addressLine("To", email.to())
               + addressLine("Cc", email.cc())
               + addressLine("Reply-To", email.replyTo());
        if (email.subject().isPresent()) {
            size = size + line("Subject", email.subject().get());
        }
        for (Map.Entry<String, String> header : email.headers().entrySet()) {
            size = size + line(header.getKey(), header.getValue());
        }
        if (!email.tags().isEmpty()) {
            size = size + line(Smtp2GoRequest.TAGS_HEADER, String.join(", ", email.tags()));
        }
        int metadataLine = metadataLine(email);
        if (metadataLine > 0) {
            // metadataLine leaves out the CRLF, so its 2 bytes are added here; 0 means there is no
            // metadata header.
            size = size + metadataLine + 2;
        }
        // Bodies count as their raw UTF-8 bytes, with no transfer-encoding overhead.
        size = size + email.text().map(Smtp2GoLimits::utf8Length).orElse(0L);
        size = size + email.html().map(Smtp2GoLimits::utf8Length).orElse(0L);
        for (Attachment attachment : email.attachments()) {
            // Only attachment content is sized; per-part MIME headers add nothing to the estimate.
            size = size + base64Size(attachment.size());
        }
        return size;
    }

    /** How many characters the base64 of this many bytes takes, CRLF included. */
    static long base64Size(long bytes) {
        // Every started 3-byte group becomes 4 characters: 100 bytes gives (102 / 3) * 4 = 136
        // characters, and 0 bytes gives 0.
        long encoded = 4 * ((bytes + 2) / 3);
        // Rounded-up division gives the number of lines; for 136 characters, (136 + 75) / 76 = 2
        // lines, so the result is 136 + 2 * 2 = 140.
        long lines = (encoded + BASE64_LINE - 1) / BASE64_LINE;
        return encoded + 2 * lines;
    }

    private static long addressLine(String name, List<Address> addresses) {
        if (addresses.isEmpty()) {
            return 0;
        }
        return line(name, String.join(", ", addresses.stream().map(Address::format).toList()));
    }

    /** One header line: name, colon and space, value, CRLF. */
    private static long line(String name, String value) {
        // For example, line("Subject", "Hi") is 7 + 2 + 2 + 2 = 13 bytes.
        return utf8Length(name) + 2 + utf8Length(value) + 2;
    }

    /** How many bytes the text becomes in UTF-8, without building the bytes. */
    static long utf8Length(String text) {
        long length = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Counts by UTF-16 unit: ASCII gives 1 byte, up to U+07FF gives 2, the rest of the BMP
            // gives 3. Each half of a surrogate pair counts 2, so the pair gives the 4 bytes its
            // code point takes.
            if (c < 0x80) {
                length = length + 1;
            } else if (c < 0x800) {
                length = length + 2;
            } else if (Character.isSurrogate(c)) {
                length = length + 2;
            } else {
                length = length + 3;
            }
        }
        return length;
    }
}
