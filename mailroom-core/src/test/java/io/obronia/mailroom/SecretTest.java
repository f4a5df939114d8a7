/*
 * Tests that a Secret shows its value only through reveal(). toString hides it, an
 * environment-backed secret reads its variable when revealed, and a TransportConfig key marked
 * secret comes back as a Secret.
 */
package io.obronia.mailroom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.obronia.mailroom.spi.ConfigKey;
import io.obronia.mailroom.spi.TransportConfig;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SecretTest {

    @Test
    void secretsAreRevealedOnlyOnRequest() {
        Secret fixed = Secret.of("s3cret-value");
        assertEquals("s3cret-value", fixed.reveal());
        assertEquals("Secret[******]", fixed.toString());

        Map<String, String> environment = new java.util.HashMap<>();
        // The lookup runs at reveal, not here: while the name is unset reveal throws, and once the
        // map holds it the same Secret returns the value.
        Secret fromEnv = Secret.env("SMTP_PASSWORD", environment::get);
        IllegalStateException unset = assertThrows(IllegalStateException.class, fromEnv::reveal);
        assertEquals("The environment variable SMTP_PASSWORD is not set", unset.getMessage());
        environment.put("SMTP_PASSWORD", "read-at-use");
        assertEquals("read-at-use", fromEnv.reveal());

        TransportConfig config = TransportConfig.of("out", Map.of("password", "s3cret-value"),
                Set.of(ConfigKey.of("password").secret()));
        assertEquals("s3cret-value", config.secret("password").orElseThrow().reveal());
        // Neither the config's toString nor the secret's may include the value.
        assertFalse(config.toString().contains("s3cret"), config.toString());
        assertFalse(config.secret("password").orElseThrow().toString().contains("s3cret"));
    }
}
