/*
 * Round-trips values through JsonWriter and JsonValue, and checks what each one refuses. The first
 * test writes one object with every kind of field, parses it back and compares each value and the
 * re-serialised text. The second test covers truncated input, trailing input, nesting past 100
 * levels on both sides, a writer left unusable after a failed write, and lone UTF-16 surrogates.
 */
package io.obronia.mailroom.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void writtenJsonParsesBackIntact() {
        // Optional.empty() for subject writes no field at all, which is why the field reads back
        // as missing below.
        JsonWriter writer = JsonWriter.object()
                .field("sender", "Zoë <z@example.com>")
                .strings("to", List.of("a@example.com", "b@example.com"))
                .field("subject", Optional.empty())
                .field("id", 9007199254740993L)
                .field("draft", false)
                .base64("blob", new byte[] {0, 1, (byte) 0xFF})
                .value("data", Map.of("price", new BigDecimal("1.50")))
                .startArray("headers").startObject().field("header", "X-A").field("value", "1").end().end();
        String json = writer.toJson();

        JsonValue value = JsonValue.parse(json);
        assertEquals("Zoë <z@example.com>", value.get("sender").asString().orElseThrow());
        assertEquals("b@example.com", value.get("to").get(1).asString().orElseThrow());
        assertTrue(value.get("subject").isMissing());
        // 9007199254740993 is 2^53 + 1, which a double cannot hold, so an exact match shows the
        // number kept its precision on the way through.
        assertEquals(9007199254740993L, value.get("id").asLong().getAsLong());
        assertEquals(false, value.get("draft").asBoolean().orElseThrow());
        // Base64 of the bytes 00 01 FF is "AAH/": the 24 bits split into the six-bit groups 0, 0,
        // 7 and 63.
        assertEquals("AAH/", value.get("blob").asString().orElseThrow());
        assertEquals("1.50", value.get("data").get("price").asString().orElseThrow());
        assertEquals("X-A", value.get("headers").get(0).get("header").asString().orElseThrow());
        // Re-serialising the parsed value gives the exact written text, so field order and number
        // forms survive the round trip.
        assertEquals(json, value.toJson());
        // With a duplicate key the later value wins and only one field is kept.
        assertEquals("{\"k\":2}", JsonValue.parse("{\"k\":1,\"k\":2}").toJson());
    }

    @Test
    void malformedOrUnwritableJsonIsRefused() {
        IllegalArgumentException cut = assertThrows(IllegalArgumentException.class, () -> JsonValue.parse("{\"a\": [1, 2"));
        assertTrue(cut.getMessage().startsWith("the input ends before the JSON value is complete"), cut.getMessage());
        assertThrows(IllegalArgumentException.class, () -> JsonValue.parse("{} {}"));
        // 101 nested arrays is one level past the limit, so the parser refuses it even though the
        // brackets balance.
        assertThrows(IllegalArgumentException.class, () -> JsonValue.parse("[".repeat(101) + "]".repeat(101)));

        Map<String, Object> loop = new HashMap<>();
        loop.put("self", loop);
        JsonWriter writer = JsonWriter.object();
        IllegalArgumentException deep = assertThrows(IllegalArgumentException.class, () -> writer.value("loop", loop));
        assertTrue(deep.getMessage().startsWith("the JSON nests deeper than 100 levels"), deep.getMessage());
        // Once a write has failed, the writer refuses toJson rather than emit a half-built object.
        assertThrows(IllegalStateException.class, writer::toJson);

        List<Object> deepest = new ArrayList<>();
        List<Object> inner = deepest;
        for (int i = 0; i < 98; i++) {
            List<Object> next = new ArrayList<>();
            inner.add(next);
            inner = next;
        }
        // The outer writer array plus deepest and its 98 nested lists make exactly 100 levels, and
        // 100 bracket pairs come to 200 characters, so 100 levels is allowed.
        assertEquals(99 * 2 + 2, JsonWriter.array().itemValue(deepest).toJson().length());

        // A lone high surrogate and, on the next line, a lone low surrogate are refused, while the
        // full pair below round-trips.
        assertThrows(IllegalArgumentException.class, () -> JsonWriter.object().field("s", "\uD83D"));
        assertThrows(IllegalArgumentException.class, () -> JsonWriter.object().field("s", "a\uDE00b"));
        assertEquals("\uD83D\uDE00",
                JsonValue.parse(JsonWriter.array().item("\uD83D\uDE00").toJson()).get(0).asString().orElseThrow());
    }
}
