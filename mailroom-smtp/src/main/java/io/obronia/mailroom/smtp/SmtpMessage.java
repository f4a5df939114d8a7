/*
 * Uses the Message-ID the caller chose: saveChanges() calls updateMessageID(), which here writes
 * that id.
 */
package io.obronia.mailroom.smtp;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;

import org.eclipse.angus.mail.smtp.SMTPMessage;

/**
 * A message that keeps the Message-ID it was given instead of having {@code saveChanges()}
 * generate one.
 */
final class SmtpMessage extends SMTPMessage {

    private final String messageId;

    SmtpMessage(Session session, String messageId) {
        super(session);
        this.messageId = messageId;
    }

    String messageId() {
        return messageId;
    }

    @Override
    protected void updateMessageID() throws MessagingException {
        // setHeader replaces any Message-ID already set rather than adding a second one.
        setHeader("Message-ID", messageId);
    }
}
