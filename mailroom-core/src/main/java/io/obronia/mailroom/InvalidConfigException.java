/*
 * Carries a non-empty, unmodifiable list of configuration problems and joins them into the
 * exception message.
 */
package io.obronia.mailroom;

import java.util.Collections;
import java.util.List;

/**
 * The mailroom configuration cannot be turned into a usable {@link Mailroom}.
 *
 * <p>Like {@link InvalidEmailException}, every problem found is reported at once.</p>
 */
public non-sealed class InvalidConfigException extends MailroomException {

    private static final long serialVersionUID = 1L;

    private final List<String> problems;

    /** Creates an exception for a single problem. */
    public InvalidConfigException(String problem) {
        this(Collections.singletonList(problem));
    }

    /** Creates an exception for one or more problems. */
    public InvalidConfigException(List<String> problems) {
        // message() runs inside the super call, so an empty list throws IllegalArgumentException
        // before the object exists. List.copyOf afterwards also throws if any problem is null.
        super(message(problems));
        this.problems = List.copyOf(problems);
    }

    /** The problems found, each a short human-readable statement. Unmodifiable. */
    public List<String> problems() {
        return problems;
    }

    // Joins the problems with "; ", so ["a", "b"] gives "Invalid mailroom configuration: a; b".
    private static String message(List<String> problems) {
        if (problems.isEmpty()) {
            throw new IllegalArgumentException("problems must not be empty");
        }
        StringBuilder message = new StringBuilder("Invalid mailroom configuration: ");
        for (int i = 0; i < problems.size(); i++) {
            message.append(i == 0 ? "" : "; ").append(problems.get(i));
        }
        return message.toString();
    }
}
