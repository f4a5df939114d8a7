/*
 * Subclasses the Angus SMTP transport to record which dialogue step each server reply answers, and
 * to keep the first failing reply of each message. Every outgoing command is classified by Step.of
 * before it is sent, and finishData marks the end of the body, so readServerResponse already knows
 * the step when the reply arrives. A 4xx or 5xx reply is parsed into a Reply holding the step, the
 * code, a matching enhanced status code and a rate-limit flag. Callers call startMessage before
 * each message and read failure afterwards.
 */
package io.obronia.mailroom.smtp.internal;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.URLName;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.angus.mail.smtp.SMTPTransport;

/**
 * Tracks the SMTP dialogue step by step. Each command announces its step before it is written onto
 * the wire, so when a reply comes back the step that provoked it is already known. The first failing
 * reply is classified by that step and the enhanced status code inside it. This class only describes
 * the failure; it does not decide whether a refusal is worth retrying.
 */
public final class SmtpWire extends SMTPTransport {

    /**
     * A stage of the dialogue, named after the command that provoked the reply.
     */
    public enum Step {
        GREETING("the greeting"),
        EHLO("EHLO"),
        HELO("HELO"),
        STARTTLS("STARTTLS"),
        AUTH("the login"),
        MAIL("MAIL FROM"),
        RCPT("RCPT TO"),
        DATA("DATA"),
        END("the end of data"),
        RSET("RSET"),
        QUIT("QUIT"),
        NOOP("NOOP");

        private final String label;

        Step(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        /**
         * The dialogue stage a command belongs to, read from the verb it begins with.
         */
        public static Step of(String command) {
            // The verb is everything before the first space, upper-cased, so "mail FROM:<a@b>"
            // yields MAIL and a bare "quit" yields QUIT.
            int space = command.indexOf(' ');
            String verb = (space < 0 ? command : command.substring(0, space)).toUpperCase(Locale.ROOT);
            // Both the lone dot that ends a DATA body and a BDAT chunk count as the end of data.
            if (verb.equals(".") || verb.equals("BDAT")) {
                return END;
            }
            for (Step step : values()) {
                // GREETING and END have no verb of their own, so they are never matched by name,
                // and a line such as encoded login data falls through to AUTH.
                if (step != GREETING && step != END && step.name().equals(verb)) {
                    return step;
                }
            }
            // Anything unrecognised is taken to be part of the login.
            return AUTH;
        }

        public boolean isCleanup() {
            return this == RSET || this == QUIT || this == NOOP;
        }
    }

    /**
     * One failing reply: the step that provoked it, the code, the enhanced status code when the
     * reply carried one, and whether anything in it means the receiving server asked for a pause.
     */
    public static final class Reply {

        /**
         * Anchored at the start without the multiline flag, so only the first reply line is
         * searched; "550-5.7.1 Denied" captures 5.7.1.
         */
        private static final Pattern ENHANCED = Pattern.compile("^\\d{3}[ -]([245]\\.\\d{1,3}\\.\\d{1,3})(?=\\s|$)");

        // Phrases by which a receiving server asks the sender to slow down.
        private static final String[] RATE_LIMITS = {
                "rate limit", "ratelimit", "rate-limit", "throttl", "too many messages",
                "too many mails", "too many emails", "too many connections", "too many concurrent",
                "sending limit", "sending quota", "unusual rate", "at a rate that" };

        private final Step step;
        private final int code;
        private final String enhanced;
        private final boolean rateLimited;

        private Reply(Step step, int code, String enhanced, boolean rateLimited) {
            this.step = step;
            this.code = code;
            this.enhanced = enhanced;
            this.rateLimited = rateLimited;
        }

        public static Reply parse(Step step, int code, String response) {
            String text = response == null ? "" : response;

            Matcher matcher = ENHANCED.matcher(text);
            String enhanced = null;
            // With code 550, "550 5.7.1" keeps 5.7.1; with code 451, "451 5.7.1" leaves enhanced
            // null.
            if (matcher.find() && matcher.group(1).charAt(0) == Integer.toString(code).charAt(0)) {
                // The enhanced status code is only accepted when it repeats the class digit of the reply code.
                enhanced = matcher.group(1);
            }

            boolean rateLimited = "4.7.28".equals(enhanced);
            // Lower-casing makes the phrase match ignore case; the 4.7.28 code or any single
            // phrase is enough to set the flag.
            String lower = text.toLowerCase(Locale.ROOT);
            for (String signal : RATE_LIMITS) {
                rateLimited |= lower.contains(signal);
            }

            return new Reply(step, code, enhanced, rateLimited);
        }

        public Step step() {
            return step;
        }

        public int code() {
            return code;
        }

        public String enhanced() {
            return enhanced;
        }

        public boolean rateLimited() {
            return rateLimited;
        }

        /**
         * The reply codes for display, e.g. {@code 550 5.7.1}.
         */
        public String codes() {
            return enhanced == null ? Integer.toString(code) : code + " " + enhanced;
        }
    }

    /**
     * step is the last non-cleanup step and is the one a failure is attributed to; current is the
     * step of the latest command, cleanup included, and decides whether a reply is ignored.
     */
    private Step step = Step.GREETING;
    private Step current = Step.GREETING;
    private Reply failure;

    public SmtpWire(Session session, URLName url, boolean ssl) {
        // With ssl the transport runs as smtps with implicit TLS.
        super(session, url, ssl ? "smtps" : "smtp", ssl);
    }

    public Step step() {
        return step;
    }

    /**
     * The failing reply captured since the last {@link #startMessage()} call, if any.
     */
    public Reply failure() {
        return failure;
    }

    /**
     * Resets the per-message capture, since the transport is reused for many messages.
     */
    public void startMessage() {
        // Only the capture is cleared; step and current carry over from earlier commands on the
        // same connection.
        failure = null;
    }

    @Override
    protected void sendCommand(String command) throws MessagingException {
        // Both are set before the command is written, so the reply read next is attributed to it;
        // an RSET after RCPT leaves step at RCPT.
        current = Step.of(command);
        if (!current.isCleanup()) {
            step = current;
        }
        super.sendCommand(command);
    }

    @Override
    protected void finishData() throws IOException, MessagingException {
        // The reply that follows the message body belongs to the end of data.
        step = Step.END;
        // Set before the superclass finishes the body, so the reply read from then on is
        // attributed to END.
        current = Step.END;
        super.finishData();
    }

    @Override
    protected int readServerResponse() throws MessagingException {
        int code = super.readServerResponse();

        // Only the first failing reply is kept. Replies to cleanup commands say nothing about the
        // message, and a refused EHLO is not treated as a failure of the message.
        if (failure == null && code >= 400 && code <= 599 && !current.isCleanup() && step != Step.EHLO) {
            failure = Reply.parse(step, code, getLastServerResponse());
        }
        return code;
    }
}
