/*
 * Sealed root of the library's unchecked exceptions. The permits clause allows only the four
 * listed classes as direct subclasses, so callers can catch this one type for any of them.
 */
package io.obronia.mailroom;

/**
 * The base of the exceptions mailroom throws: {@link InvalidConfigException},
 * {@link InvalidEmailException}, {@link NoEligibleTransportException} and
 * {@link SendFailedException}.
 */
public sealed class MailroomException extends RuntimeException permits
        InvalidConfigException, InvalidEmailException, NoEligibleTransportException, SendFailedException {

    private static final long serialVersionUID = 1L;

    public MailroomException(String message) {
        super(message);
    }

    public MailroomException(String message, Throwable cause) {
        super(message, cause);
    }
}
