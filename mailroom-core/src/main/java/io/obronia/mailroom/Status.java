package io.obronia.mailroom;

/**
 * The status of a successful {@linkplain SendResult send}.
 */
public enum Status {

    /**
     * The transport accepted the message.
     */
    ACCEPTED,

    /**
     * The message was scheduled for later delivery.
     */
    SCHEDULED
}
