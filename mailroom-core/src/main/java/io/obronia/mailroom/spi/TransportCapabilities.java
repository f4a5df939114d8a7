/*
 * Describes what a transport can do: the Capability tokens it supports, the EmailExtension classes
 * it handles natively, and optional caps on recipients per message and on message size in bytes.
 * The Builder collects these in insertion-ordered sets, and build() passes them to the canonical
 * constructor, which copies, validates and freezes them. supports and understands then answer
 * membership queries against the frozen sets.
 */
package io.obronia.mailroom.spi;

import io.obronia.mailroom.EmailExtension;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * What one transport can do — supported {@linkplain Capability capabilities} and understood
 * {@linkplain EmailExtension extension types} plus optional hard limits.
 */
public record TransportCapabilities(
        Set<Capability> supported,
        Set<Class<? extends EmailExtension>> understood,
        OptionalInt maxRecipientsPerMessage,
        OptionalLong maxMessageSize) {

    /**
     * Validates and freezes the capabilities.
     *
     * @param supported                the supported capabilities
     * @param understood               the extension types the transport understands natively
     * @param maxRecipientsPerMessage  the per-message recipient cap, if any
     * @param maxMessageSize           the per-message size cap in bytes, if any
     */
    public TransportCapabilities {
        // Copying into a new LinkedHashSet detaches the record from the caller's set, so later
        // additions through a reused Builder do not change an instance already built. The copy
        // also keeps insertion order for toString.
        supported = Collections.unmodifiableSet(new LinkedHashSet<>(Objects.requireNonNull(supported, "supported")));
        understood = Collections.unmodifiableSet(new LinkedHashSet<>(Objects.requireNonNull(understood, "understood")));
        // Runs on the copy, because a LinkedHashSet accepts a null element; a null anywhere makes
        // construction fail with a NullPointerException.
        supported.forEach(capability -> Objects.requireNonNull(capability, "capability"));
        understood.forEach(type -> Objects.requireNonNull(type, "extensionType"));
        Objects.requireNonNull(maxRecipientsPerMessage, "maxRecipientsPerMessage");
        Objects.requireNonNull(maxMessageSize, "maxMessageSize");
        // Caps, when present, must be positive: OptionalInt.of(0) is rejected, while an empty
        // Optional means no limit.
        if (maxRecipientsPerMessage.isPresent() && maxRecipientsPerMessage.getAsInt() < 1) {
            throw new IllegalArgumentException("maxRecipientsPerMessage must be at least 1");
        }
        if (maxMessageSize.isPresent() && maxMessageSize.getAsLong() < 1) {
            throw new IllegalArgumentException("maxMessageSize must be at least 1");
        }
    }

    /** @return a builder for assembling the capabilities */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Whether this transport supports {@code capability}.
     *
     * @param capability the capability to check
     * @return {@code true} when supported
     */
    public boolean supports(Capability capability) {
        // Membership uses record equality, so a custom Capability.of("html") is found as HTML; a
        // null argument throws instead of returning false.
        return supported.contains(Objects.requireNonNull(capability, "capability"));
    }

    /**
     * Whether this transport natively understands {@code extensionType}.
     *
     * @param extensionType the extension type to check
     * @return {@code true} when understood
     */
    public boolean understands(Class<? extends EmailExtension> extensionType) {
        // Matches the exact Class object only, so a subclass of an understood extension type is
        // not reported as understood.
        return understood.contains(Objects.requireNonNull(extensionType, "extensionType"));
    }

    @Override
    public String toString() {
        // Extension types appear by simple name, so two types with the same simple name in
        // different packages look alike here.
        StringBuilder s = new StringBuilder("TransportCapabilities[supports=").append(supported)
                .append(", understands=[")
                .append(understood.stream().map(Class::getSimpleName).collect(Collectors.joining(", ")))
                .append(']');
        // Limits are printed only when set, for example TransportCapabilities[supports=[html,
        // text], understands=[], maxMessageSize=1024].
        maxRecipientsPerMessage.ifPresent(max -> s.append(", maxRecipientsPerMessage=").append(max));
        maxMessageSize.ifPresent(max -> s.append(", maxMessageSize=").append(max));
        return s.append(']').toString();
    }

    /** Assembles a {@link TransportCapabilities}. */
    public static final class Builder {

        /**
         * Set semantics drop duplicates, so calling supports(HTML) twice leaves one entry.
         */
        private final Set<Capability> supported = new LinkedHashSet<>();
        private final Set<Class<? extends EmailExtension>> understood = new LinkedHashSet<>();
        private OptionalInt maxRecipientsPerMessage = OptionalInt.empty();
        private OptionalLong maxMessageSize = OptionalLong.empty();

        private Builder() {}

        /**
         * Adds supported capabilities.
         *
         * @param capabilities the capabilities the transport supports
         */
        public Builder supports(Capability... capabilities) {
            // A null varargs array or any null element throws; elements before the null have
            // already been added.
            for (Capability capability : Objects.requireNonNull(capabilities, "capabilities")) {
                supported.add(Objects.requireNonNull(capability, "capability"));
            }
            return this;
        }

        /**
         * Adds understood extension types.
         *
         * @param extensionTypes the extension types the transport understands natively
         */
        @SafeVarargs
        public final Builder understands(Class<? extends EmailExtension>... extensionTypes) {
            for (Class<? extends EmailExtension> type : Objects.requireNonNull(extensionTypes, "extensionTypes")) {
                understood.add(Objects.requireNonNull(type, "extensionType"));
            }
            return this;
        }

        /**
         * Declares the per-message recipient cap.
         *
         * @param max the maximum recipients per message (at least 1)
         * @throws IllegalArgumentException if {@code max} is below 1
         */
        public Builder maxRecipientsPerMessage(int max) {
            // Validated here as well as in the constructor, so the error surfaces at the call that
            // set the bad value.
            if (max < 1) {
                throw new IllegalArgumentException("maxRecipientsPerMessage must be at least 1");
            }
            this.maxRecipientsPerMessage = OptionalInt.of(max);
            return this;
        }

        /**
         * Declares the per-message size cap, in bytes.
         *
         * @param bytes the maximum message size (at least 1)
         * @throws IllegalArgumentException if {@code bytes} is below 1
         */
        public Builder maxMessageSize(long bytes) {
            if (bytes < 1) {
                throw new IllegalArgumentException("maxMessageSize must be at least 1");
            }
            this.maxMessageSize = OptionalLong.of(bytes);
            return this;
        }

        /** @return the built capabilities */
        public TransportCapabilities build() {
            // Passes the live builder sets; the constructor's copies keep the result independent
            // of further use of the builder.
            return new TransportCapabilities(supported, understood, maxRecipientsPerMessage, maxMessageSize);
        }
    }
}
