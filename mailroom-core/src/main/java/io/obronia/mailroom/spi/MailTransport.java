/*
 * Defines the contract a provider's transport fulfils: callers may ask precheck to reject an email
 * up front, then deliver it through the blocking send that every implementation must supply. The
 * default sendAsync and sendBatch are both built on send, so a transport that overrides only send
 * still gets working asynchronous and batch paths. The SendContext passed in supplies the executor
 * that the asynchronous path uses.
 */
package io.obronia.mailroom.spi;

import io.obronia.mailroom.Email;
import io.obronia.mailroom.SendFailedException;
import io.obronia.mailroom.SendResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;

/**
 * Delivers mailroom {@link Email}s to one provider over its API or protocol. A transport is
 * closeable.
 *
 * <p>Implementations are created by a {@link TransportProvider} and declare their
 * {@linkplain #capabilities() capabilities}.
 */
public interface MailTransport extends AutoCloseable {

    /** @return this transport's resolved name */
    String name();

    /** @return the id of the provider that created it */
    String providerId();

    /** @return what this transport supports */
    TransportCapabilities capabilities();

    /**
     * Prechecks {@code email} before sending.
     *
     * <p>The default accepts everything; transports override this to reject what they cannot
     * deliver.
     *
     * @param email the email the caller intends to send
     * @return a rejection with a reason, or {@link Precheck#ok()}
     */
    default Precheck precheck(Email email) {
        return Precheck.ok();
    }

    /**
     * Hands {@code email} to the provider.
     *
     * @param email the email to send
     * @param ctx   the per-attempt context: attempt number, deadline, executor, clock
     * @return the provider's result
     * @throws SendFailedException if the send fails
     */
    SendResult send(Email email, SendContext ctx);

    /**
     * Non-blocking send. The default runs the blocking {@link #send} on the context's executor.
     *
     * @param email the email to send
     * @param ctx   the per-attempt context
     * @return a stage completing with the result, or with a {@link SendFailedException}
     */
    default CompletionStage<SendResult> sendAsync(Email email, SendContext ctx) {
        // supplyAsync runs send on the context's executor; with SendContext's default
        // calling-thread executor, the send finishes before this method returns and the stage is
        // already complete. A thrown SendFailedException completes the stage exceptionally,
        // wrapped in a CompletionException for dependent stages.
        return CompletableFuture.supplyAsync(new Supplier<SendResult>() {
            @Override
            public SendResult get() {
                return send(email, ctx);
            }
        }, ctx.executor());
    }

    /**
     * Sends several emails, in input order, and reports each outcome. The default sends one by
     * one, catching each {@link SendFailedException} as that item's failure; a transport with a
     * native batch endpoint overrides this and declares {@link Capability#BATCH}.
     *
     * @param emails the emails to send
     * @param ctx    the context applied to every item
     * @return one outcome per input email, in order
     */
    default List<BatchItemResult> sendBatch(List<Email> emails, SendContext ctx) {
        // Presized to the input, since exactly one result is added per email.
        List<BatchItemResult> results = new ArrayList<>(emails.size());
        for (Email email : emails) {
            // Only SendFailedException becomes an item failure; any other exception leaves the
            // loop, discards the results collected so far and propagates to the caller.
            try {
                results.add(BatchItemResult.succeeded(send(email, ctx)));
            } catch (SendFailedException failure) {
                results.add(BatchItemResult.failed(failure));
            }
        }
        return results;
    }

    /** Releases any resources the transport holds; the default does nothing. */
    @Override
    default void close() {}
}
