/*
 * Checks how SmtpFailures.classify sorts a failed SMTP exchange into a FailureKind. It uses the
 * reply code, the step the exchange had reached, the enhanced status code and the reply text, or,
 * when there was no reply, the network exception and the step. It also checks the message text it
 * builds and the short reason it derives from a Jakarta Mail error.
 */
package io.obronia.mailroom.smtp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.obronia.mailroom.FailureKind;
import io.obronia.mailroom.SendFailedException;
import io.obronia.mailroom.smtp.internal.SmtpWire.Reply;
import io.obronia.mailroom.smtp.internal.SmtpWire.Step;

import jakarta.mail.MessagingException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class SmtpFailuresTest {

    /**
     * Parses the reply for the given step and classifies it as a failure against the endpoint
     * "mx:25", with the reply text also carried in the MessagingException.
     */
    private static SendFailedException reply(Step step, int code, String text) {
        return SmtpFailures.classify(new MessagingException(text), Reply.parse(step, code, text), step, "mx:25");
    }

    @Test
    void serverRepliesAreSortedByCodeStepAndText() {
        // A 550 at RCPT is a refusal of the recipient, and its enhanced code 5.1.1 becomes the
        // provider code and appears in the message.
        SendFailedException unknownUser = reply(Step.RCPT, 550, "550 5.1.1 <ada@example.com>: user unknown");
        assertEquals(FailureKind.REJECTED, unknownUser.kind());
        assertEquals(550, unknownUser.statusCode().getAsInt());
        assertEquals(Optional.of("5.1.1"), unknownUser.providerCode());
        assertEquals("REJECTED: the SMTP server at mx:25 refused the email (550 5.1.1 to RCPT TO)",
                unknownUser.getMessage());

        // 552 and 554 after the body was sent blame the message itself.
        assertEquals(FailureKind.INVALID_MESSAGE, reply(Step.END, 552, "552 message too big").kind());
        assertEquals(FailureKind.INVALID_MESSAGE, reply(Step.END, 554, "554 5.6.0 bad media").kind());
        // The same 501 sorts differently by step: at MAIL it is an invalid message, at DATA a
        // rejection.
        assertEquals(FailureKind.INVALID_MESSAGE, reply(Step.MAIL, 501, "501 syntax").kind());
        assertEquals(FailureKind.REJECTED, reply(Step.DATA, 501, "501 syntax").kind());
        assertEquals(FailureKind.AUTHENTICATION, reply(Step.MAIL, 530, "530 5.7.0 Authentication required").kind());
        assertEquals(FailureKind.AUTHENTICATION, reply(Step.AUTH, 535, "535 5.7.8 bad credentials").kind());
        // A 451 whose text says rate limit, and a 421 after the body with enhanced code 4.7.28,
        // are rate limits. The 454 "throttled" at AUTH and the 421 at the greeting below are not.
        assertEquals(FailureKind.RATE_LIMITED, reply(Step.RCPT, 451, "451 4.7.1 Rate limit exceeded").kind());
        assertEquals(FailureKind.RATE_LIMITED, reply(Step.END, 421, "421 4.7.28 slow down").kind());
        assertEquals(FailureKind.UNAVAILABLE, reply(Step.AUTH, 454, "454 throttled, try later").kind());
        assertEquals(FailureKind.UNAVAILABLE, reply(Step.GREETING, 421, "421 shutting down").kind());
        // an enhanced code of another class than the reply is not taken
        assertEquals(Optional.empty(), reply(Step.RCPT, 451, "451 5.7.1 odd").providerCode());
    }

    @Test
    void aLostConnectionIsSortedByTheStepItReached() {
        // With no reply, a ConnectException cause yields the "could not connect" message with the
        // phrase "connection refused".
        MessagingException refused = new MessagingException("connect failed", new ConnectException("refused"));
        assertEquals("UNAVAILABLE: could not connect to the SMTP server at mx:25: connection refused",
                SmtpFailures.classify(refused, null, Step.GREETING, "mx:25").getMessage());
        MessagingException timeout = new MessagingException("lost", new SocketTimeoutException("read timed out"));
        // A read timeout at END leaves it unknown whether the server took the message, so the kind
        // is UNKNOWN_OUTCOME. The same timeout at RCPT is plain UNAVAILABLE.
        SendFailedException afterData = SmtpFailures.classify(timeout, null, Step.END, "mx:25");
        assertEquals(FailureKind.UNKNOWN_OUTCOME, afterData.kind());
        assertEquals(FailureKind.UNAVAILABLE, SmtpFailures.classify(timeout, null, Step.RCPT, "mx:25").kind());
        // reason() turns the long Jakarta Mail STARTTLS error into a short phrase.
        assertEquals("the server doesn't offer STARTTLS",
                SmtpFailures.reason(new MessagingException("STARTTLS is required but host does not support STARTTLS")));
    }
}
