/*
 * Assembles the TransportCapabilities that both fakes report, from an optional caller-supplied set
 * plus a list of extension types. With no set given, the result starts from a builder supporting
 * the full capability list. Otherwise a fresh builder is filled from the given set's supported
 * capabilities, understood types and any recipient or size limits. Either way the extra types are
 * added last, and a new TransportCapabilities is built on every call.
 */
package io.obronia.mailroom.test;

import io.obronia.mailroom.EmailExtension;
import io.obronia.mailroom.spi.Capability;
import io.obronia.mailroom.spi.TransportCapabilities;

import java.util.List;

/**
 * Shared capability setup for the fakes: capabilities the caller handed to a builder are
 * copied, otherwise a default set supporting everything an email can express is used; any
 * extension types the fake was told to understand are added on top in either case.
 */
final class Defaults {

    private Defaults() {
    }

    /** Everything {@link io.obronia.mailroom.Email} can express, nothing limited. */
    static TransportCapabilities.Builder capabilities() {
        return TransportCapabilities.builder()
                .supports(Capability.HTML,
                        Capability.TEXT,
                        Capability.ATTACHMENTS,
                        Capability.INLINE_IMAGES,
                        Capability.CUSTOM_HEADERS,
                        Capability.TAGS,
                        Capability.METADATA,
                        Capability.SCHEDULING,
                        Capability.IDEMPOTENCY,
                        Capability.MESSAGE_ID);
    }

    static TransportCapabilities build(TransportCapabilities explicit,
                                       List<Class<? extends EmailExtension>> understood) {
        TransportCapabilities.Builder builder;
        if (explicit == null) {
            builder = capabilities();
        } else {
            // Rebuilds from explicit field by field so that the extra understood types below can
            // be added on top of it; a limit absent from explicit stays unset here rather than
            // being given a value.
            builder = TransportCapabilities.builder().supports(
                    explicit.supported().toArray(new Capability[0]));
            for (Class<? extends EmailExtension> type : explicit.understood()) {
                builder.understands(type);
            }
            if (explicit.maxRecipientsPerMessage().isPresent()) {
                builder.maxRecipientsPerMessage(explicit.maxRecipientsPerMessage().getAsInt());
            }
            if (explicit.maxMessageSize().isPresent()) {
                builder.maxMessageSize(explicit.maxMessageSize().getAsLong());
            }
        }
        // Runs on both branches, so a type already in explicit and also listed here is passed to
        // understands twice; what that does is left to the builder.
        for (Class<? extends EmailExtension> type : understood) {
            builder.understands(type);
        }
        return builder.build();
    }
}
