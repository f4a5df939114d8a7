/*
 * Turns an Email into the JSON send body in a fixed field order: sender, recipient lists, subject
 * and bodies, template, custom headers, attachments and then inlines. Reply-To, tags and metadata
 * travel as custom headers. The tags and metadata header names, and the metadata rendering, are
 * shared with Smtp2GoLimits for its size estimate. The transport calls body only after its own
 * checks pass, so a from address is expected to be present.
 */
package io.obronia.mailroom.smtp2go;

import io.obronia.mailroom.Address;
import io.obronia.mailroom.Attachment;
import io.obronia.mailroom.Email;
import io.obronia.mailroom.http.JsonWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Builds SMTP2GO's {@code POST v3/email/send} body from an {@link Email}. */
final class Smtp2GoRequest {

    static final String TAGS_HEADER = "X-Mailroom-Tags";

    static final String METADATA_HEADER = "X-Mailroom-Metadata";

    private record Header(String name, String value) {
    }

    private Smtp2GoRequest() {
    }

    static byte[] body(Email email) {
        JsonWriter json = JsonWriter.object()
                                  .field("sender", email.from().orElseThrow().format());
        // An empty list writes no key, so a missing cc or bcc is left out of the body.
        addresses(json, "to", email.to());
        addresses(json, "cc", email.cc());
        addresses(json, "bcc", email.bcc());
        json.field("subject", email.subject())
                .field("text_body", email.text())
                .field("html_body", email.html());
        template(json, email);
        headers(json, email);
        // The same attachment list is filtered twice: isInline false goes to attachments, and true
        // goes to inlines.
        parts(json, "attachments", email.attachments(), false);
        parts(json, "inlines", email.attachments(), true);
        return json.toBytes();
    }

    /** The template this email asks SMTP2GO to fill the body in from, if it does. */
    static Optional<String> templateId(Email email) {
        // Empty both when there is no Smtp2GoOptions extension and when it has no template id.
        return email.extension(Smtp2GoOptions.class).flatMap(Smtp2GoOptions::templateId);
    }

    private static void template(JsonWriter json, Email email) {
        email.extension(Smtp2GoOptions.class).ifPresent(options ->
                options.templateId().ifPresent(id -> {
                    json.field("template_id", id);
                    // template_data is written only when non-empty; the Smtp2GoOptions builder
                    // already refuses data without an id.
                    if (!options.templateData().isEmpty()) {
                        json.value("template_data", options.templateData());
                    }
                }));
    }

    private static void addresses(JsonWriter json, String field, List<Address> addresses) {
        if (!addresses.isEmpty()) {
            json.strings(field, formatted(addresses));
        }
    }

    private static List<String> formatted(List<Address> addresses) {
        return addresses.stream().map(Address::format).toList();
    }

    private static void headers(JsonWriter json, Email email) {
        List<Header> headers = new ArrayList<>();
        // Header order is Reply-To, then the email's own headers in map order, then tags, then
        // metadata.
        if (!email.replyTo().isEmpty()) {
            headers.add(new Header("Reply-To", String.join(", ", formatted(email.replyTo()))));
        }
        email.headers().forEach((name, value) -> headers.add(new Header(name, value)));
        if (!email.tags().isEmpty()) {
            headers.add(new Header(TAGS_HEADER, String.join(", ", email.tags())));
        }
        if (!email.metadata().isEmpty()) {
            headers.add(new Header(METADATA_HEADER, metadata(email.metadata())));
        }
        // With nothing to send, no custom_headers key is written at all.
        if (headers.isEmpty()) {
            return;
        }
        json.startArray("custom_headers");
        for (Header header : headers) {
            json.startObject().field("header", header.name()).field("value", header.value()).end();
        }
        json.end();
    }

    /**
     * The metadata as a JSON object for the X-Mailroom-Metadata header.
     *
     * The JSON is escaped down to plain ASCII, so the header line is plain ASCII
     * whatever the metadata hold.
     */
    static String metadata(Map<String, String> metadata) {
        JsonWriter json = JsonWriter.object();
        metadata.forEach(json::field);
        return asciiOnly(json.toJson());
    }

    private static String asciiOnly(String json) {
        StringBuilder ascii = new StringBuilder(json.length());
        json.chars().forEach(c -> {
            if (c < 127) {
                ascii.append((char) c);
            } else {
                ascii.append("\\u%04x".formatted(c));
            }
        });
        return ascii.toString();
    }

    private static void parts(JsonWriter json, String field, List<Attachment> attachments, boolean inline) {
        List<Attachment> parts = attachments.stream().filter(attachment -> attachment.isInline() == inline).toList();
        if (parts.isEmpty()) {
            return;
        }
        json.startArray(field);
        for (Attachment part : parts) {
            // attachments are filed by their filenames, inlines by their content ids
            String filename = inline ? part.contentId().orElseThrow() : part.filename().orElseThrow();
            json.startObject()
                    .field("filename", filename)
                    .base64("fileblob", part.content())
                    .field("mimetype", part.contentType())
                    .end();
        }
        json.end();
    }

}
