/*
 * Runs SmtpTransport against a GreenMail SMTP server on loopback, with one known user. One test
 * sends a full email built from properties and takes apart the received MIME tree: recipients,
 * subject, Message-ID, extra headers, and the nesting of text, HTML, inline image and attachment.
 * Other tests cover a batch split across connections, a wrong password, and a config with several
 * mistakes reported in one exception. The received-message counts assume the server's store holds
 * only the current test's mail.
 */
package io.obronia.mailroom.smtp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import io.obronia.mailroom.Attachment;
import io.obronia.mailroom.Email;
import io.obronia.mailroom.FailureKind;
import io.obronia.mailroom.InvalidConfigException;
import io.obronia.mailroom.Mailroom;
import io.obronia.mailroom.Secret;
import io.obronia.mailroom.SendFailedException;
import io.obronia.mailroom.SendResult;
import io.obronia.mailroom.spi.BatchItemResult;
import io.obronia.mailroom.spi.SendContext;

import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class SmtpTransportTest {

    /**
     * The attachment bytes are ASCII text here, while the PNG bytes hold 0x00 and 0xFF, so the
     * image round trip also checks binary transfer encoding.
     */
    private static final byte[] PDF = "%PDF-1.4 report".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xFF};

    @RegisterExtension
    static final GreenMailExtension SERVER = new GreenMailExtension(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort())
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("desk@example.com", "desk", "right"));

    /**
     * Reads the port GreenMail picked when it started, so each use gets the live value.
     */
    private static int port() {
        return SERVER.getSmtp().getPort();
    }

    @Test
    void sendsAFullEmailThroughFromProperties() throws Exception {
        Email email = Email.builder()
                .from("Desk <desk@example.com>")
                .to("ada@example.com")
                .cc("bob@example.org")
                .subject("Monthly report ✓")
                .text("The report is attached.")
                .html("<p>The report <img src=\"cid:logo\"></p>")
                .attach(Attachment.of("report.pdf", "application/pdf", PDF))
                .attach(Attachment.inline("logo", "image/png", PNG))
                .header("X-Campaign", "autumn")
                .tag("monthly", "report")
                .metadata("order_id", "A-1")
                .build();
        SendResult result;
        // Security none matches GreenMail's plain SMTP listener, and the transport name "out"
        // comes from the property prefix.
        try (Mailroom mailroom = Mailroom.fromProperties(Map.of(
                "transports.out.type", "smtp",
                "transports.out.host", "127.0.0.1",
                "transports.out.port", String.valueOf(port()),
                "transports.out.security", "none"))) {
            result = mailroom.send(email);
        }
        assertEquals("out", result.transportName());
        assertEquals("smtp", result.providerId());

        MimeMessage[] received = SERVER.getReceivedMessages();
        assertEquals(2, received.length); // one copy per recipient
        MimeMessage message = received[0];
        assertEquals("ada@example.com", message.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("bob@example.org", message.getRecipients(Message.RecipientType.CC)[0].toString());
        assertEquals("Monthly report ✓", message.getSubject());
        // The provider message id the transport returns is the Message-ID header it wrote.
        assertEquals(result.providerMessageId().orElseThrow(), message.getMessageID());
        assertEquals("autumn", message.getHeader("X-Campaign", null));
        // Tags are joined with ", " into one header, and metadata is written as a JSON object in
        // another.
        assertEquals("monthly, report", message.getHeader("X-Mailroom-Tags", null));
        assertEquals("{\"order_id\":\"A-1\"}", message.getHeader("X-Mailroom-Metadata", null));

        // mixed[alternative[plain, related[html, image]], pdf]
        MimeMultipart mixed = (MimeMultipart) message.getContent();
        assertTrue(mixed.getContentType().startsWith("multipart/mixed"));
        // Part 0 of mixed is the alternative body, and part 1 is the PDF checked below.
        MimeMultipart alternative = (MimeMultipart) mixed.getBodyPart(0).getContent();
        assertTrue(alternative.getContentType().startsWith("multipart/alternative"));
        assertEquals("The report is attached.", alternative.getBodyPart(0).getContent());
        MimeMultipart related = (MimeMultipart) alternative.getBodyPart(1).getContent();
        assertTrue(related.getContentType().startsWith("multipart/related"));
        assertTrue(related.getBodyPart(0).isMimeType("text/html"));
        BodyPart image = related.getBodyPart(1);
        // The inline attachment named "logo" gets the Content-ID <logo>, which the HTML's cid:logo
        // points to.
        assertEquals("<logo>", image.getHeader("Content-ID")[0]);
        assertEquals(Part.INLINE, image.getDisposition());
        assertArrayEquals(PNG, image.getInputStream().readAllBytes());
        BodyPart pdf = mixed.getBodyPart(1);
        assertEquals(Part.ATTACHMENT, pdf.getDisposition());
        assertEquals("report.pdf", pdf.getFileName());
        assertArrayEquals(PDF, pdf.getInputStream().readAllBytes());
    }

    @Test
    void aBatchSharesConnectionsUpToItsQuota() {
        // With two messages per connection, the three emails below need two connections: two on
        // the first and one on the second.
        try (SmtpTransport transport = SmtpTransport.builder().host("127.0.0.1").port(port())
                .security(SmtpSecurity.NONE).messagesPerConnection(2).build()) {
            List<Email> emails = Arrays.asList(email("one"), email("two"), email("three"));
            List<BatchItemResult> results = transport.sendBatch(emails, SendContext.builder().build());
            assertEquals(3, results.size());
            // The results list is the assertion message, so a failure shows which item failed and
            // why.
            assertTrue(results.stream().allMatch(BatchItemResult::succeeded), results.toString());
        }
        assertEquals(3, SERVER.getReceivedMessages().length);
    }

    @Test
    void aWrongPasswordIsAnAuthenticationFailure() {
        // The login "desk" exists, but "wrong" is not its password, so the server refuses the AUTH
        // step.
        try (SmtpTransport transport = SmtpTransport.builder().host("127.0.0.1").port(port())
                .security(SmtpSecurity.NONE).username("desk").password(Secret.of("wrong")).build()) {
            SendFailedException e = assertThrows(SendFailedException.class,
                    () -> transport.send(email("locked out"), SendContext.builder().build()));
            assertEquals(FailureKind.AUTHENTICATION, e.kind(), e.getMessage());
            assertEquals("smtp", e.providerId().orElseThrow());
        }
        // Nothing reached the server, because the refusal came before MAIL FROM.
        assertEquals(0, SERVER.getReceivedMessages().length);
    }

    @Test
    void configMistakesAreReportedTogether() {
        // All four mistakes come back in one exception, in this order: port above 65535, "ssl" not
        // a known security, a username without a password, and a zero read timeout. The host
        // raises no problem.
        InvalidConfigException e = assertThrows(InvalidConfigException.class, () -> Mailroom.fromProperties(Map.of(
                "transports.out.type", "smtp",
                "transports.out.host", "mail.example.com",
                "transports.out.port", "70000",
                "transports.out.security", "ssl",
                "transports.out.username", "desk",
                "transports.out.read-timeout", "0s")));
        assertEquals(List.of(
                "transport 'out': 'port' must be from 1 to 65535",
                "transport 'out': 'security' must be starttls, smtps or none",
                "transport 'out': 'username' needs 'password'",
                "transport 'out': 'read-timeout' must be from 1ms to 2147483647ms"), e.problems());
    }

    /**
     * The smallest email these tests need: a sender, one recipient, a subject and a text body.
     */
    private static Email email(String subject) {
        return Email.builder().from("desk@example.com").to("ada@example.com").subject(subject).text("Hi").build();
    }
}
