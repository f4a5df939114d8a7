/*
 * Maps a failed SMTP send to a SendFailedException whose kind is one of authentication, rate
 * limiting, unavailability, bad message, rejection or unknown outcome. A recorded server reply
 * decides the kind whenever there is one. Without a reply, an authentication exception decides
 * next, and then the session step that was in progress. Messages name the server and give a short
 * cause from reason(), never the raw exception text. Failures built from a reply also carry its
 * status code and any enhanced code.
 */
package io.obronia.mailroom.smtp;

import io.obronia.mailroom.FailureKind;
import io.obronia.mailroom.SendFailedException;
import io.obronia.mailroom.smtp.internal.SmtpWire;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.MessagingException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * Turns a failed SMTP send into a {@link SendFailedException} with a {@link FailureKind} and a
 * readable message, from the reply and step recorded on the {@link SmtpWire}.
 */
final class SmtpFailures {

    private SmtpFailures() {
    }

    /** Classifies a failure using the failing reply and the step the wire recorded. */
    static SendFailedException classify(MessagingException e, SmtpWire wire, String where) {
        // Reads the failing reply and step from the wire, so the wire passed must be the one used
        // for the failed send.
        return classify(e, wire.failure(), wire.step(), where);
    }

    /**
     * The failure from the server's reply when there was one, otherwise from the exception and the
     * step the session had reached.
     */
    static SendFailedException classify(Throwable e, SmtpWire.Reply reply, SmtpWire.Step step, String where) {
        String subject = "the SMTP server at " + where;
        if (reply != null) {
            FailureKind kind = kind(reply);
            String what;
            switch (kind) {
                case AUTHENTICATION:
                    // 530 asks for a login; any other authentication failure refused one.
                    what = reply.code() == 530 ? subject + " requires a login"
                            : subject + " refused the login";
                    break;
                case RATE_LIMITED:
                    what = subject + " is limiting the sending rate";
                    break;
                case UNAVAILABLE:
                    what = subject + " can't take the email now";
                    break;
                case INVALID_MESSAGE:
                    what = subject + " refused the email itself";
                    break;
                default:
                    what = subject + " refused the email";
                    break;
            }
            // Appends the reply's codes and the label of the step they answered, so the same
            // wording can be told apart by step.
            what = what + " (" + reply.codes() + " to " + reply.step().label() + ")";
            SendFailedException.Builder failure = SendFailedException.builder(kind, what)
                    .statusCode(reply.code());
            // The basic code is always the status code; the enhanced code becomes the provider
            // code only when the reply had one.
            return reply.enhanced() == null ? failure.build()
                    : failure.providerCode(reply.enhanced()).build();
        }
        // With no reply recorded, an AuthenticationFailedException still counts as a refused
        // login, and the step is not consulted.
        if (e instanceof AuthenticationFailedException) {
            return SendFailedException.builder(FailureKind.AUTHENTICATION,
                            subject + " refused the login").build();
        }
        switch (step) {
            // After the end of data the server may already have accepted the message, so the
            // outcome is reported as unknown rather than unavailable.
            case END:
                return SendFailedException.builder(FailureKind.UNKNOWN_OUTCOME,
                                "lost " + subject + " after the end of data, so the email may have been taken"
                                        + " (" + reason(e) + ")").build();
            case MAIL:
            case RCPT:
            case DATA:
                return SendFailedException.builder(FailureKind.UNAVAILABLE,
                                "lost " + subject + " at " + step.label() + ", before the email was complete"
                                        + " (" + reason(e) + ")").build();
            // Any other step, AUTH included, is reported as a failure to connect.
            default:
                return SendFailedException.builder(FailureKind.UNAVAILABLE,
                        "could not connect to " + subject + ": " + reason(e)).build();
        }
    }

    /**
     * Sorts a reply: 530, or any 5xx to AUTH, is an authentication failure; other replies below 500
     * are rate limiting or unavailability; other 5xx blame either the message or its delivery.
     */
    static FailureKind kind(SmtpWire.Reply reply) {
        int code = reply.code();
        // && binds tighter than ||, so this matches 530 at any step or any 5xx at AUTH; for
        // example both 535 to AUTH and 530 to MAIL are authentication failures.
        if (code == 530 || reply.step() == SmtpWire.Step.AUTH && code >= 500) {
            return FailureKind.AUTHENTICATION;
        }
        if (code < 500) {
            // A rate-limited reply to AUTH stays UNAVAILABLE; for example a rate-limited 451 to
            // RCPT is RATE_LIMITED, while a 421 without the flag is UNAVAILABLE.
            return reply.rateLimited() && reply.step() != SmtpWire.Step.AUTH
                    ? FailureKind.RATE_LIMITED : FailureKind.UNAVAILABLE;
        }
        // For example 552, or 550 with 5.6.1, is INVALID_MESSAGE, and 550 with 5.1.1 is REJECTED.
        return isTheEmailsFault(reply) ? FailureKind.INVALID_MESSAGE : FailureKind.REJECTED;
    }

    /**
     * Whether a 5xx blames the message itself: its size (552, 5.3.4, 5.2.3), its media (5.6.x), an
     * address's syntax (5.1.3), or a 501 to MAIL or RCPT.
     */
    private static boolean isTheEmailsFault(SmtpWire.Reply reply) {
        // A missing enhanced code becomes empty, so every string check below simply fails without
        // a null test.
        String enhanced = reply.enhanced() == null ? "" : reply.enhanced();
        boolean addressStep = reply.step() == SmtpWire.Step.MAIL
                || reply.step() == SmtpWire.Step.RCPT;
        // A 501 blames the email only at MAIL or RCPT, where its syntax error concerns an address;
        // a 501 at any other step is REJECTED.
        return reply.code() == 552
                || enhanced.equals("5.3.4")
                || enhanced.equals("5.2.3")
                || enhanced.startsWith("5.6.")
                || enhanced.equals("5.1.3")
                || reply.code() == 501 && addressStep;
    }

    /**
     * A short cause for the failure message: a known cause in the chain, or else the exception's
     * class name, never the exception's own text.
     */
    static String reason(Throwable e) {
        String message = e.getMessage();
        // Only the outer message is matched, by prefix, and only to pick this fixed reason; its
        // text is never copied into the result.
        if (message != null && message.startsWith("STARTTLS is required")) {
            return "the server doesn't offer STARTTLS";
        }
        // Walks the chain through next(), and the first recognised type wins: a MessagingException
        // whose next exception is a ConnectException gives "connection refused".
        for (Throwable cause = e; cause != null; cause = next(cause)) {
            if (cause instanceof UnknownHostException) {
                return "unknown host";
            }
            if (cause instanceof ConnectException) {
                return "connection refused";
            }
            if (cause instanceof SocketTimeoutException) {
                return "timed out";
            }
            if (cause instanceof SSLException) {
                return "TLS failed (" + cause.getClass().getSimpleName() + ")";
            }
        }
        // When nothing is recognised, the outer exception's simple class name is used, for example
        // "MessagingException".
        return e.getClass().getSimpleName();
    }

    private static Throwable next(Throwable e) {
        // A MessagingException keeps its chained exception in getNextException(), which takes
        // precedence over getCause().
        Throwable cause = e instanceof MessagingException ? ((MessagingException) e).getNextException() : null;
        if (cause == null) {
            cause = e.getCause();
        }
        // A cause that is the exception itself ends the walk instead of repeating it.
        return cause == e ? null : cause;
    }
}
