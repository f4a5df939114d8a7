/*
 * Supplies transports of one type: id names the type, configKeys declares the keys that
 * TransportConfig.of validates against, and create builds a named MailTransport from the resulting
 * config.
 */
package io.obronia.mailroom.spi;

import java.util.Collections;
import java.util.Set;

/**
 * Creates {@link MailTransport} implementations of one transport type.
 */
public interface TransportProvider {

    /**
     * The transport type this provider supplies.
     *
     * @return the transport-type token
     */
    String id();

    /**
     * Creates a transport instance named {@code name} from {@code config}.
     *
     * @param name   the transport name
     * @param config the transport's configuration
     * @return the transport instance
     */
    MailTransport create(String name, TransportConfig config);

    /**
     * The configuration keys this provider understands.
     *
     * @return the known configuration keys (read-only)
     */
    default Set<ConfigKey> configKeys() {
        // With no declared keys, TransportConfig.of reports every supplied property as unknown, so
        // only an empty property map validates.
        return Collections.emptySet();
    }

    /**
     * The core version this provider requires.
     */
    default String requiresCore() {
        return "0.1";
    }
}
