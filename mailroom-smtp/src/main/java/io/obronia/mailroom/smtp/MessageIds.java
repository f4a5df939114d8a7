/*
 * Builds Message-ID values of the form <32 hex digits.send time in base 36@domain>, joining 128
 * random bits to the send time in milliseconds.
 */
package io.obronia.mailroom.smtp;

import java.security.SecureRandom;
import java.time.Instant;

/**
 * RFC 5322 {@code Message-ID} values: random hex, the time in base 36, and the given domain as the
 * id-right.
 */
final class MessageIds {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private MessageIds() {
    }

    /** Mints a Message-ID for a domain, from 16 bytes of {@code SecureRandom} and the given time. */
    static String next(String domain, Instant now) {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder id = new StringBuilder(domain.length() + 64).append('<');
        for (byte one : bytes) {
            // The mask after the shift drops sign extension: byte 0xA7 (-89) shifts to -6, which
            // masks to 10, and its low nibble is 7, giving "a7".
            id.append(HEX[(one >> 4) & 0x0F]).append(HEX[one & 0x0F]);
        }
        // Epoch milliseconds in base 36; for example 36 ms gives "10".
        id.append('.').append(Long.toString(now.toEpochMilli(), 36));
        return id.append('@').append(domain).append('>').toString();
    }
}
