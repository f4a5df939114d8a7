package io.obronia.mailroom;

/**
 * Optional callbacks for observing sends. Every method does nothing by default.
 */
public interface MailroomListener {

    /**
     * An attempt to send the email.
     */
    default void onAttempt(Email email, Attempt attempt) {
    }

    /**
     * The email was sent, with the given result.
     */
    default void onSuccess(Email email, SendResult result) {
    }

    /**
     * The email could not be sent.
     */
    default void onFailure(Email email, MailroomException failure) {
    }

    /**
     * A transport was passed over for the email, with the reason why.
     */
    default void onSkip(Email email, String transport, String reason) {
    }
}
