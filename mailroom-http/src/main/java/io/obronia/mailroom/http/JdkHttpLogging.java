/*
 * Pins the JDK's HttpURLConnection logger at INFO when nothing has configured it, so the JDK's
 * header logging stays off, and otherwise only warns, once per class loader, when that logger was
 * set to FINE or finer. The static block resolves both loggers, guard() does the work and may be
 * called any number of times, and the two test hooks expose the logger and re-arm the one-shot
 * warning.
 */
package io.obronia.mailroom.http;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the JDK's own {@code HttpURLConnection} logging from recording
 * request headers.
 *
 * <p>The JDK logs every request header under
 * {@code sun.net.www.protocol.http.HttpURLConnection} at {@code FINE} and
 * below. {@link #guard()} sets that logger to {@code INFO} when it has no
 * level of its own, and warns once when it was set to {@code FINE} or
 * below.
 *
 * <p>{@code WARNED} latches for the class loader, so within a process the
 * warning fires at most once. Tests call {@code resetForTests} to re-arm it.
 */
final class JdkHttpLogging {

    /** The logger category the JDK uses. */
    static final String JDK_LOGGER = "sun.net.www.protocol.http.HttpURLConnection";

    /**
     * Held in a static field because the log manager keeps loggers only weakly; a level set on a
     * logger nothing references could be lost when it is collected.
     */
    private static final Logger JDK;
    private static final Logger LOG;
    private static final AtomicBoolean WARNED;

    static {
        // Load the JDK class first, so its own static set-up has run
        // before the logger is looked up; a missing class is not an error.
        try {
            Class.forName(JDK_LOGGER);
        } catch (ClassNotFoundException | LinkageError | SecurityException e) { }
        JDK    = Logger.getLogger(JDK_LOGGER);
        LOG    = Logger.getLogger("io.obronia.mailroom.http");
        WARNED = new AtomicBoolean();
    }

    private JdkHttpLogging() { }

    /**
     * Sets the JDK's {@code HttpURLConnection} logger to {@code INFO} when
     * it has no level of its own. A level of {@code FINE} or below is left
     * as it is, with a warning, once.
     */
    static void guard() {
        final Level level = JDK.getLevel();
        // A null level means the level is inherited from a parent; only then is INFO set, so an
        // explicit level is never overridden.
        if (level == null) {
            JDK.setLevel(Level.INFO);
        } else if (level.intValue() <= Level.FINE.intValue() && WARNED.compareAndSet(false, true)) {
            // FINEST, FINER, FINE: the JDK logs the request head.
            LOG.warning(JDK_LOGGER + " is at FINE or below, so the JDK logs every request header,"
                + " credentials included; set it to INFO or above");
        }
    }

    /** The logger the guard acts on. For tests. */
    static Logger logger() {
        return JDK;
    }

    /** Re-arms the warning. For tests. */
    static void resetForTests() {
        WARNED.set(false);
    }
}
