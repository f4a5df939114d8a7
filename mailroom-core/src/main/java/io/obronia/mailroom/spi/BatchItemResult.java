/*
 * Records the per-email outcome that MailTransport.sendBatch collects, holding either a SendResult
 * or a SendFailedException; the factories pick the side, and the constructor enforces that exactly
 * one Optional is filled.
 */
package io.obronia.mailroom.spi;

import io.obronia.mailroom.SendFailedException;
import io.obronia.mailroom.SendResult;

import java.util.Objects;
import java.util.Optional;

/**
 * The outcome of one email within a batch send — either a {@link SendResult} or the
 * {@link SendFailedException} that ended the attempt. Exactly one of the two is present.
 */
public record BatchItemResult(Optional<SendResult> result, Optional<SendFailedException> failure) {

    public BatchItemResult {
        Objects.requireNonNull(result, "result");
        Objects.requireNonNull(failure, "failure");
        // Equal presence flags mean both are filled or both are empty, and both cases are
        // rejected, so succeeded() returning false proves that a failure is present.
        if (result.isPresent() == failure.isPresent()) {
            throw new IllegalArgumentException("a batch item has either a result or a failure");
        }
    }

    /** The item sent, yielding {@code result}. */
    public static BatchItemResult succeeded(SendResult result) {
        return new BatchItemResult(Optional.of(result), Optional.empty());
    }

    /** The item's send failed with {@code failure}. */
    public static BatchItemResult failed(SendFailedException failure) {
        return new BatchItemResult(Optional.empty(), Optional.of(failure));
    }

    /** Whether the item has a result. */
    public boolean succeeded() {
        return result.isPresent();
    }

    @Override
    public String toString() {
        // failure.get() cannot throw here, because the constructor guarantees a failure whenever
        // result is empty.
        return "BatchItemResult[" + result.map(SendResult::toString)
                .orElseGet(() -> failure.get().getMessage()) + "]";
    }
}
