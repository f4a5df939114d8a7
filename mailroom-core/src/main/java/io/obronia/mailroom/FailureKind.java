package io.obronia.mailroom;

/**
 * Why a send did not succeed.
 *
 * <p>Lets callers decide how to react – retry, alert an operator, fix the input – without
 * inspecting the error codes of each transport.</p>
 */
public enum FailureKind {

    /** The email itself is invalid. Retrying it does not help. */
    INVALID_MESSAGE,

    /** The transport rejected this particular email. */
    REJECTED,

    /** The credentials for the transport are not accepted. */
    AUTHENTICATION,

    /** The transport asked us to slow down; the message may be retried later. */
    RATE_LIMITED,

    /** The transport is unreachable or failed for a reason not specific to the message. */
    UNAVAILABLE,

    /** The request reached the transport, but the outcome is unknown. */
    UNKNOWN_OUTCOME
}
