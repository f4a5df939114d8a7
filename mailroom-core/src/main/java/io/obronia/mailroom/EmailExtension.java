/*
 * Defines the optional data an Email can carry, with two flags that default to false.
 * Email.Builder.build() reads providesContent() to excuse a missing subject or body, and
 * essential() marks an extension the email must carry to be sent.
 */
package io.obronia.mailroom;

/**
 * Optional data that travels with an {@link Email}, attached with
 * {@link Email.Builder#with(EmailExtension)} and handed back by type with
 * {@link Email#extension}. An email carries at most one extension of each type.
 */
public interface EmailExtension {

    /**
     * Whether the email must carry this extension to be sent at all. The default is
     * {@code false}.
     */
    default boolean essential() {
        return false;
    }

    /**
     * Whether the extension can supply the email's content, so that
     * {@link Email.Builder#build()} accepts an email without a subject or a body.
     * The default is {@code false}.
     */
    default boolean providesContent() {
        return false;
    }
}
