/*
 * Keeps Angus Mail and the mailroom wire code from logging the SMTP conversation. The static block
 * resolves six loggers once and splits them into parents, whose level this class may set, and
 * children, which it only reads. guard() gives each parent that has no level of its own INFO, and
 * it notes the name of any logger explicitly set to FINE or finer. A shared AtomicBoolean makes
 * the resulting warning appear once per JVM, whatever thread calls guard() and however often,
 * until resetForTests() re-arms it.
 */
package io.obronia.mailroom.smtp;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps Angus Mail from logging the SMTP conversation: the parent loggers
 * {@code org.eclipse.angus.mail}, {@code jakarta.mail} and {@code io.obronia.mailroom.smtp.internal}
 * are pinned to INFO when they have no level of their own, and a warning is logged at most once
 * when any of them, or one of the protocol loggers below them, is set to FINE or lower.
 */
final class AngusLogging {

    static final String JAKARTA = "jakarta.mail";
    static final String ANGUS = "org.eclipse.angus.mail";
    static final String SMTP = "org.eclipse.angus.mail.smtp";
    static final String PROTOCOL = "org.eclipse.angus.mail.smtp.protocol";
    static final String WIRE = "io.obronia.mailroom.smtp.internal";
    static final String WIRE_PROTOCOL = "io.obronia.mailroom.smtp.internal.protocol";

    /** The loggers whose level we own: pinned to INFO rather than inheriting something lower. */
    private static final Logger[] PINNED;

    /** The loggers we read but leave alone. */
    private static final Logger[] CHILDREN;

    /**
     * Logger for the warning itself; it is an ancestor of the wire logger, not a descendant of any
     * pinned logger, so pinning never changes its level.
     */
    private static final Logger LOG = Logger.getLogger(
            "io.obronia.mailroom.smtp");
    private static final AtomicBoolean WARNED = new AtomicBoolean();

    static {
        Logger ANGUS_LOGGER = Logger.getLogger(ANGUS);
        Logger JAKARTA_LOGGER = Logger.getLogger(JAKARTA);
        Logger WIRE_LOGGER = Logger.getLogger(WIRE);
        Logger SMTP_LOGGER = Logger.getLogger(SMTP);
        Logger PROTOCOL_LOGGER = Logger.getLogger(PROTOCOL);
        Logger WIRE_PROTOCOL_LOGGER = Logger.getLogger(WIRE_PROTOCOL);
        PINNED = new Logger[]{ANGUS_LOGGER, JAKARTA_LOGGER, WIRE_LOGGER};
        CHILDREN = new Logger[]{SMTP_LOGGER, PROTOCOL_LOGGER, WIRE_PROTOCOL_LOGGER};
    }

    private AngusLogging() {
    }

    /**
     * Pin the parent loggers to INFO and warn, once, if anything at FINE or lower is set. An
     * explicitly configured level on a parent is left alone. The children are read but never
     * touched, so an operator can still enable the protocol transcript for debugging.
     */
    static void guard() {
        // Holds the name of a logger at FINE or finer; when several qualify, the last one checked
        // is reported, and children are checked after parents.
        String too = null;
        for (Logger pinned : PINNED) {
            Level level = pinned.getLevel();
            // A null level means the logger inherits, so setting INFO stops a FINE root or
            // ancestor from reaching the mail loggers, while a level someone set explicitly is
            // kept.
            if (level == null) {
                pinned.setLevel(Level.INFO);
            } else if (level.intValue() <= Level.FINE.intValue()) {
                too = pinned.getName();
            }
        }
        for (Logger child : CHILDREN) {
            Level level = child.getLevel();
            // A child with no level of its own inherits from a parent that the first loop has just
            // pinned, so only an explicit child level can be too verbose.
            if (level != null && level.intValue() <= Level.FINE.intValue()) {
                too = child.getName();
            }
        }
        // compareAndSet lets exactly one caller log, even when guard() runs concurrently; later
        // calls stay silent even if a different logger has become verbose since.
        if (too != null && WARNED.compareAndSet(false, true)) {
            LOG.warning(too + " is at FINE or below, so Angus Mail logs the SMTP conversation, "
                    + "addresses and message content included; set it to INFO or above");
        }
    }

    /** Re-arms the one-time warning, for tests. */
    static void resetForTests() {
        WARNED.set(false);
    }
}
