/*
 * Tests Email, Address and Attachment through their builders and factories. A full email keeps and
 * normalizes what it is given. A bad email or attachment reports all its problems in one
 * InvalidEmailException, malformed addresses are refused, and addresses shown by toString or in
 * failure messages are masked.
 */
package io.obronia.mailroom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class EmailTest {

    @Test
    void composesAnEmailWithAttachmentsAndAnInlinePart() {
        // The display name is quoted because it holds a comma, the domain is in mixed case, the
        // content type has spaces around it and the header value holds a tab; the assertions below
        // show what each of these becomes.
        Email email = Email.builder()
                .from("\"Lovelace, Ada\" <ada@Example.COM>")
                .to("bob@example.com")
                .cc(Address.of("Carol", "carol@example.org"))
                .subject("Report")
                .text("See attached.")
                .html("<img src=\"cid:logo\">")
                .attach(Attachment.of("report.pdf", " application/pdf ", "%PDF".getBytes(StandardCharsets.US_ASCII)))
                .attach(Attachment.inline("logo", "image/png", new byte[] {1, 2, 3}))
                .header("X-Trace", "t\t1")
                .tag("monthly")
                .metadata("order_id", "A-1")
                .build();

        Address from = email.from().orElseThrow();
        assertEquals("Lovelace, Ada", from.displayName().orElseThrow());
        // The domain comes back lowercased.
        assertEquals("ada@example.com", from.address());
        // format() puts the display name back inside quotes.
        assertEquals("\"Lovelace, Ada\" <ada@example.com>", from.format());
        // recipients() gives the to address and then the cc address, in that order.
        assertEquals(List.of(Address.parse("bob@example.com"), Address.of("Carol", "carol@example.org")),
                email.recipients());
        // The spaces around the content type are trimmed.
        assertEquals("application/pdf", email.attachments().get(0).contentType());
        assertFalse(email.attachments().get(0).isInline());
        assertTrue(email.attachments().get(1).isInline());
        // Rebuilding from toBuilder() gives an equal Email.
        assertEquals(email, email.toBuilder().build());
    }

    @Test
    void aBadEmailReportsEveryProblemAtOnce() {
        // Five mistakes at once: no recipient, a blank subject, no body, a line break in a header
        // value and a tag with spaces; build() throws a single exception that lists every one of
        // them.
        InvalidEmailException e = assertThrows(InvalidEmailException.class, () -> Email.builder()
                .from("ada@example.com")
                .subject(" ")
                .tag("no spaces allowed")
                .header("X-Note", "line\nbreak")
                .build());
        // The list is compared in full, so the order of the checks is fixed: recipients, subject,
        // body, headers, then tags, with tags counted from 1.
        assertEquals(List.of(
                "at least one recipient (to, cc or bcc) is required",
                "a subject is required",
                "a text body, an HTML body or both are required",
                "the value of header 'X-Note' must not contain line breaks or other control characters",
                "tag 1 must be 1 to 64 ASCII letters, digits, '_' or '-'"), e.problems());
        assertTrue(e.getMessage().startsWith("Invalid email: at least one recipient"));

        InvalidEmailException attachment = assertThrows(InvalidEmailException.class,
                () -> Attachment.of("../x", "pdf", new byte[0]));
        // Only the number of problems is checked, not their wording.
        assertEquals(2, attachment.problems().size());
    }

    @Test
    void addressRulesRefuseMalformedAddresses() {
        // Each string breaks one address rule: a second @, a dot at either end, a domain label
        // starting with a hyphen, a quoted local part, a literal IP domain, or unbalanced quotes
        // or brackets. The input is passed as the assertion message, so a failure names it.
        for (String bad : new String[] {"", "ada", "a@b@c.com", "ada@", "@example.com", ".ada@example.com",
                "ada@example.com.", "ada@-example.com", "a d@example.com", "\"q\"@example.com",
                "ada@[192.0.2.1]", "Ada <ada@example.com", "\"Ada <ada@example.com>", "Ad\"a <ada@example.com>"}) {
            assertThrows(InvalidEmailException.class, () -> Address.parse(bad), bad);
        }
        // Address.of also refuses a CR LF in the display name, not only parse.
        assertThrows(InvalidEmailException.class, () -> Address.of("Ada\r\nBcc: x@y.com", "ada@example.com"));
        // Escaped quotes inside a display name survive a parse and format round trip.
        assertEquals("\"A \\\"B\\\"\" <ab@example.com>", Address.parse("\"A \\\"B\\\"\" <ab@example.com>").format());
        // Angle brackets with no display name format as the bare address.
        assertEquals("ab@example.com", Address.parse("<ab@example.com>").format());
    }

    @Test
    void addressesAreMaskedWhereTheyAreShown() {
        Address ada = Address.parse("Ada <ada.lovelace@example.com>");
        // toString() must not show the local part in full.
        assertFalse(ada.toString().contains("ada.lovelace@"));
        assertTrue(ada.toString().endsWith("@example.com"));

        // The provider text holds a full address, and the exception's message must not contain it.
        SendFailedException failure = SendFailedException.builder(FailureKind.REJECTED,
                "550 mailbox ada.lovelace@example.com unknown").transportName("smtp").build();
        assertFalse(failure.getMessage().contains("ada.lovelace@example.com"), failure.getMessage());
        // masking what is already masked changes nothing
        assertEquals(failure.getMessage(), failure.toBuilder().transportName("smtp").build().getMessage());
    }
}
