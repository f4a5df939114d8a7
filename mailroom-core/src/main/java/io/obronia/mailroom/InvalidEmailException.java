/*
 * Carries a non-empty, unmodifiable list of problems with one email and joins them into the
 * exception message.
 */
package io.obronia.mailroom;

import java.util.Collections;
import java.util.List;

/**
 * The email cannot be sent as it is: an address, an attachment or the email as a whole is
 * malformed.
 *
 * <p>Like {@link InvalidConfigException}, every problem found is reported at once.</p>
 */
public non-sealed class InvalidEmailException extends MailroomException {

    private static final long serialVersionUID = 1L;

    private final List<String> problems;

    /** Creates an exception for a single problem. */
    public InvalidEmailException(String problem) {
        this(Collections.singletonList(problem));
    }

    /** Creates an exception for one or more problems. */
    public InvalidEmailException(List<String> problems) {
        super(message(problems));
        this.problems = List.copyOf(problems);
    }

    /** The problems found, each a short human-readable statement. Unmodifiable. */
    public List<String> problems() {
        return problems;
    }

    // Joins the problems with "; ", so ["a", "b"] gives "Invalid email: a; b".
    private static String message(List<String> problems) {
        if (problems.isEmpty()) {
            throw new IllegalArgumentException("problems must not be empty");
        }
        return "Invalid email: " + String.join("; ", problems);
    }
}
