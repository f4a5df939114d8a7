/*
 * Turns one JSON document into an immutable tree and back: read opens a Jackson parser,
 * readDocument and readValue walk its tokens recursively into shared singletons, unmodifiable maps
 * and lists, and writeTo walks the tree into a Jackson generator. Number text is stored verbatim
 * and is expanded into a BigDecimal only by decimalOrNull, which the typed accessors, equals and
 * hashCode all share. Every parse failure leaves as IllegalArgumentException naming the caller's
 * subject, whether it came from Jackson through malformed or from the structural checks here.
 * Lookups never throw; they fall back to the shared MISSING instance.
 */
package io.obronia.mailroom.http;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.exc.StreamConstraintsException;
import com.fasterxml.jackson.core.io.JsonEOFException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;

/**
 * An immutable tree holding one parsed JSON value: an object, an array, a
 * string, a number, a boolean, or {@code null}.
 *
 * <p>No JSON library's types appear anywhere in this class's public
 * contract.
 *
 * <p>A value comes from {@link #parse(String)} or {@link #parse(byte[])}.
 * It owns no file, no socket and no stream, so it needs no {@code close()}.
 * {@link #toJson()} serializes it back, key order and number text intact.
 *
 * <h2>Reading</h2>
 *
 * <p>{@code get(String)} on a missing field and {@code get(int)} past the
 * end of an array return {@link #MISSING} rather than throwing. That is
 * what lets a caller write {@code value.get("a").get("b").asLong()} and
 * have it answer "absent" when anything along the way is. {@link #MISSING}
 * is not {@code null}: {@link #isNull()} is false for it and it carries no
 * value, so code that must tell "explicitly null" from "not there" can ask
 * {@link #isMissing()}.
 *
 * <p>A typed accessor ({@link #asString()}, {@link #asLong()},
 * {@link #asDecimal()}, {@link #asBoolean()}) returns an empty result
 * when the value is {@link #MISSING}, {@code null} or of a type it cannot
 * read. {@link #asLong()} is also empty when the value does not fit a
 * {@code long}, whether as a fraction, as an integer too large, or as
 * number text too long to expand.
 *
 * <p>Numbers are not converted on entry: a {@code JsonValue} keeps exactly
 * the text {@code parse} saw.
 *
 * <h2>Depth</h2>
 *
 * <p>Nesting deeper than 100 levels is rejected by {@code parse} rather
 * than built. The tree is read and written recursively, one stack frame
 * per level.
 *
 * <h2>Duplicate field names</h2>
 *
 * <p>The later value wins. {@code get} returns the last of them,
 * {@link #fields()} holds one entry per name, and {@link #size()} counts
 * distinct names. Three facts about the same field, therefore:
 * {@code v.get("k")} equals {@code v.fields().get("k")},
 * {@code v.size()} equals {@code v.fields().size()}, and
 * {@code v.fields().values()} contains {@code v.get("k")}, not necessarily
 * the first value written.
 *
 * <p>{@link #fields()} iterates in the order the names first appeared.
 */
public final class JsonValue {

    /** The deepest nesting {@code parse} accepts. */
    private static final int MAX_DEPTH = 100;

    /** The longest number text the typed accessors expand. */
    private static final int MAX_NUMBER_TEXT = 1000;

    /**
     * MISSING is never produced by parse; it comes only from the get methods, and toJson and
     * writeTo refuse it.
     */
    public static enum Type {
        OBJECT, ARRAY, STRING, NUMBER, BOOLEAN, NULL,
        /** A lookup missed; see {@link JsonValue#isMissing()}. */
        MISSING
    }

    /**
     * Shared instances: every parsed true, false and null is one of these, and every failed lookup
     * returns the same MISSING, so identity tells nothing while equals still compares type and
     * value.
     */
    private static final JsonValue MISSING = new JsonValue(Type.MISSING, null);
    private static final JsonValue NULL    = new JsonValue(Type.NULL, null);
    private static final JsonValue TRUE    = new JsonValue(Type.BOOLEAN, Boolean.TRUE);
    private static final JsonValue FALSE   = new JsonValue(Type.BOOLEAN, Boolean.FALSE);

    /**
     * Decides how value is cast; every accessor checks it before casting, so a mismatch answers
     * empty or MISSING instead of throwing ClassCastException.
     */
    private final Type   type;
    /**
     * STRING {@code String}, NUMBER {@code String} (its original text),
     * BOOLEAN {@code Boolean}, OBJECT {@code Map<String,JsonValue>},
     * ARRAY {@code List<JsonValue>}, NULL and MISSING {@code null}.
     */
    private final Object value;

    /**
     * Private, so instances come only from readValue and the constants, which keeps value matching
     * type.
     */
    private JsonValue(Type type, Object value) {
        this.type  = type;
        this.value = value;
    }

    // --- building -----------------------------------------------------

    /**
     * Parses one JSON value.
     *
     * <p>There is no close to forget. The tree owns no file, no socket,
     * no stream and no library handle.
     */
    public static JsonValue parse(String json) {
        // The lambda defers createParser into read, so a failure to open is mapped by the same
        // catch as a failure to parse.
        Objects.requireNonNull(json, "json");
        return read(() -> JsonSupport.FACTORY.createParser(json), "the input");
    }

    /** Parses one JSON value from its bytes. */
    public static JsonValue parse(byte[] json) {
        // Null is refused here; the package-private overload below does not repeat the check.
        final byte[] data = Objects.requireNonNull(json, "json");
        return parse(data, "the input");
    }

    /** Parses the bytes, naming them {@code subject} in error messages. */
    static JsonValue parse(byte[] json, String subject) {
        // subject is spliced into every message, giving for example "the input is empty" from the
        // public overloads.
        return read(() -> JsonSupport.FACTORY.createParser(json), subject);
    }

    /**
     * Reads one document from a parser {@code src} opens, and closes that
     * parser before answering.
     */
    private static JsonValue read(Source src, String subject) {
        try {
            // The inner try closes the parser whether readDocument returns or throws; an
            // IllegalArgumentException from the structural checks passes through untouched, while
            // an IOException from opening, reading or closing becomes malformed's
            // IllegalArgumentException.
            final JsonParser p = src.open();
            try {
                return readDocument(p, subject);
            } finally {
                p.close();
            }
        } catch (IOException e) {
            throw malformed(subject, e);
        }
    }

    /** How {@link #read} opens its parser; the one checked exception. */
    private static interface Source {
        JsonParser open() throws IOException;
    }

    // --- inspection ---------------------------------------------------

    public Type type() {
        return type;
    }

    /** True if this is the result of a lookup that found nothing. */
    public boolean isMissing() {
        return type == Type.MISSING;
    }

    /** True if this is JSON {@code null}. A {@link #MISSING} value is not. */
    public boolean isNull() {
        return type == Type.NULL;
    }

    /**
     * Returns the named field of this object.
     *
     * @return the field's value, or {@link #MISSING} if the field is
     *         absent, or if this is not an object
     */
    public JsonValue get(String name) {
        // A null name throws even on a non-object, before the type check.
        Objects.requireNonNull(name, "name");
        if (type != Type.OBJECT) {
            return MISSING;
        }
        final JsonValue v = fieldMap().get(name);
        return v == null ? MISSING : v;
    }

    /**
     * Returns the element of this array at {@code index}.
     *
     * @return the element, or {@link #MISSING} if there is none, or if
     *         this is not an array
     */
    public JsonValue get(int index) {
        // The bounds check covers negatives too: get(-1) and get(size()) on an array both answer
        // MISSING, and get(0) on an object does as well.
        if (type != Type.ARRAY || index < 0 || index >= elementList().size()) {
            return MISSING;
        }
        return elementList().get(index);
    }

    /**
     * The entries of this object, in the order the names first appeared.
     * Empty if this is not an object.
     *
     * <p>One entry per name: a duplicate resolves as {@link #get(String)}
     * resolves it, so the value seen here is the later one.
     */
    public Map<String, JsonValue> fields() {
        // The same unmodifiable map the tree holds, so a caller cannot change the value through
        // it.
        return type == Type.OBJECT ? fieldMap() : Collections.<String, JsonValue>emptyMap();
    }

    /** The elements of this array, in order. Empty if this is not an array. */
    public List<JsonValue> elements() {
        return type == Type.ARRAY ? elementList() : Collections.<JsonValue>emptyList();
    }

    /**
     * The number of fields in this object, the number of elements in this
     * array, or 0 for any other type. A string is not counted in
     * characters and a number not in digits; to weigh one, use
     * {@code asString().get().length()}.
     */
    public int size() {
        if (type == Type.OBJECT) {
            return fieldMap().size();
        }
        if (type == Type.ARRAY) {
            return elementList().size();
        }
        return 0;
    }

    // --- typed access -------------------------------------------------

    public Optional<String> asString() {
        // A number answers its stored text, so 1.50 gives "1.50", and a boolean gives "true" or
        // "false"; NULL, MISSING and containers fall to empty.
        switch (type) {
            case STRING:
            case NUMBER:  return Optional.of((String) value);
            case BOOLEAN: return Optional.of(value.toString());
            default:      return Optional.empty();
        }
    }

    public OptionalLong asLong() {
        // Strings count too: decimalOrNull parses trimmed STRING text, so " 42 " gives 42.
        final BigDecimal d = decimalOrNull();
        if (d == null) {
            return OptionalLong.empty();
        }
        try {
            // longValueExact accepts a zero fraction and the exponent form, so 1.0 gives 1 and 1e3
            // gives 1000, but throws for 1.5 or anything past Long.MAX_VALUE, which the catch
            // turns into empty.
            return OptionalLong.of(d.longValueExact());
        } catch (ArithmeticException e) {
            return OptionalLong.empty();
        }
    }

    public Optional<BigDecimal> asDecimal() {
        // Same parsing as asLong without the range test, so "1.50" keeps its scale.
        return Optional.ofNullable(decimalOrNull());
    }

    public Optional<Boolean> asBoolean() {
        if (type == Type.BOOLEAN) {
            return Optional.of((Boolean) value);
        }
        if (type == Type.STRING) {
            // Trimmed and lower-cased in the root locale, so " TRUE " reads as true; any other
            // text, including "1" or "yes", falls through to empty.
            final String s = ((String) value).trim().toLowerCase(Locale.ROOT);
            if (s.equals("true"))  return Optional.of(Boolean.TRUE);
            if (s.equals("false")) return Optional.of(Boolean.FALSE);
        }
        return Optional.empty();
    }

    // --- serializing --------------------------------------------------

    /**
     * Serializes this value as JSON. Keys keep the order they were parsed
     * in, and a number keeps the text it came with.
     */
    public String toJson() {
        if (type == Type.MISSING) {
            // There is no JSON for "nothing here", and writing null would
            // change a document rather than transcribe it.
            throw new IllegalStateException("a missing value has no JSON form");
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            final JsonGenerator g = JsonSupport.FACTORY.createGenerator(out);
            writeTo(g);
            // The generator buffers internally, so close() must run before out is read; otherwise
            // the tail of the document could be missing.
            g.close();
        } catch (IOException e) {
            throw new UncheckedIOException("writing to memory failed", e);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // --- value semantics ----------------------------------------------

    /**
     * Two numbers are equal when their values are, so {@code 1} equals
     * {@code 1.0}; {@link #hashCode()} agrees with that.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof JsonValue)) {
            return false;
        }
        final JsonValue that = (JsonValue) o;
        // A NUMBER never equals a STRING, even with the same text.
        if (type != that.type) {
            return false;
        }
        if (type == Type.NUMBER) {
            final BigDecimal a = decimalOrNull();
            final BigDecimal b = that.decimalOrNull();
            // When either side has text decimalOrNull cannot expand, such as text over 1000
            // characters, the raw texts are compared instead.
            if (a != null && b != null) {
                return a.compareTo(b) == 0;
            }
            return value.equals(that.value);
        }
        return Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        if (type == Type.NUMBER) {
            final BigDecimal d = decimalOrNull();
            // stripTrailingZeros gives 1, 1.0 and 1.00 the same BigDecimal and so the same hash,
            // matching compareTo in equals; 100 and 1E+2 likewise both become 1E+2.
            return d != null ? d.stripTrailingZeros().hashCode() : value.hashCode();
        }
        // The type is mixed in so NULL and MISSING, both holding a null value, hash apart.
        return type.hashCode() * 31 + Objects.hashCode(value);
    }

    @Override
    public String toString() {
        switch (type) {
            // Containers and strings print their size, never their contents.
            case OBJECT: return "JsonValue[object, " + count(fieldMap().size(), "field") + "]";
            case ARRAY:  return "JsonValue[array, " + count(elementList().size(), "element") + "]";
            case STRING: return "JsonValue[string, " + count(((String) value).length(), "char") + "]";
            // Numbers and booleans print only their type, e.g. JsonValue[number]; a one-element
            // array prints JsonValue[array, 1 element].
            default:     return "JsonValue[" + type.name().toLowerCase(Locale.ROOT) + "]";
        }
    }

    // --- internals ----------------------------------------------------

    /** Writes this value into {@code g}, recursing into containers. */
    void writeTo(JsonGenerator g) throws IOException {
        switch (type) {
            case OBJECT:
                g.writeStartObject();
                for (Map.Entry<String, JsonValue> field : fieldMap().entrySet()) {
                    // Keys pass the same surrogate check as strings, so toJson can throw
                    // IllegalArgumentException for a tree whose key or string holds a broken
                    // surrogate.
                    g.writeFieldName(checkText(field.getKey()));
                    field.getValue().writeTo(g);
                }
                g.writeEndObject();
                break;
            case ARRAY:
                g.writeStartArray();
                for (JsonValue element : elementList()) {
                    element.writeTo(g);
                }
                g.writeEndArray();
                break;
            case STRING:
                // A broken surrogate is refused rather than written.
                g.writeString(checkText((String) value));
                break;
            case NUMBER:
                // Written as the text it came with.
                g.writeNumber((String) value);
                break;
            case BOOLEAN:
                g.writeBoolean((Boolean) value);
                break;
            case NULL:
                g.writeNull();
                break;
            // Only a direct call can get here with MISSING, since parse never puts one inside a
            // tree; toJson refuses it earlier with IllegalStateException.
            case MISSING:
                throw new IllegalArgumentException("a missing JsonValue cannot be written");
        }
    }

    private static String checkText(String s) {
        if (JsonSupport.hasBrokenSurrogate(s)) {
            throw new IllegalArgumentException("a string has a broken UTF-16 surrogate pair");
        }
        return s;
    }

    @SuppressWarnings("unchecked")
    private Map<String, JsonValue> fieldMap() {
        // The cast holds because readValue only ever builds OBJECT with a map; callers check type
        // first.
        return (Map<String, JsonValue>) value;
    }

    @SuppressWarnings("unchecked")
    private List<JsonValue> elementList() {
        return (List<JsonValue>) value;
    }

    /**
     * The number as a {@link BigDecimal}. Returns null for non-numeric
     * input or text too long to expand, so the typed accessors answer
     * "absent" rather than throw.
     */
    private BigDecimal decimalOrNull() {
        // Booleans, null and containers have no numeric reading, so every typed number accessor
        // answers empty for them.
        if (type != Type.NUMBER && type != Type.STRING) {
            return null;
        }
        // Only STRING text is trimmed; number text from the parser has no surrounding space.
        final String s = type == Type.STRING ? ((String) value).trim() : (String) value;
        // Text over 1000 characters is never handed to BigDecimal, and empty STRING text is absent
        // rather than an error.
        if (s.isEmpty() || s.length() > MAX_NUMBER_TEXT) {
            return null;
        }
        try {
            // BigDecimal also rejects NaN, Infinity and hex text, each of which becomes null here.
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String count(int n, String noun) {
        // Plural by a bare s: 1 field, 0 fields, 2 elements.
        return n + " " + noun + (n == 1 ? "" : "s");
    }

    // --- reading the tree ----------------------------------------------

    /**
     * Reads one document: the first value, and then the end of input,
     * because a second value is not ignorable data.
     */
    private static JsonValue readDocument(JsonParser p, String subject) throws IOException {
        // A null first token means the input held nothing but whitespace, or nothing at all.
        final JsonToken first = p.nextToken();
        if (first == null) {
            throw new IllegalArgumentException(subject + " is empty");
        }
        // The root starts at depth 1, so a root container plus 99 nested ones are accepted and the
        // 101st level is refused.
        final JsonValue root = readValue(p, first, 1, subject);
        // This extra read also makes the parser look past the root: "{} {}" fails here with more
        // than one value, while trailing text such as "{} x" fails inside the parser and reaches
        // malformed.
        if (p.nextToken() != null) {
            throw new IllegalArgumentException(subject + " has more than one JSON value"
                    + at(p.currentTokenLocation()));
        }
        return root;
    }

    /**
     * Reads the value that starts with {@code first}, consuming through
     * its end. A nested value is read one level below its container, and
     * a container deeper than {@link #MAX_DEPTH} is refused before it is
     * read.
     */
    private static JsonValue readValue(JsonParser p, JsonToken first, int depth, String subject)
            throws IOException {
        switch (first) {
            case START_OBJECT: {
                checkDepth(p, depth, subject);
                // LinkedHashMap.put on a repeated name replaces the value but keeps the first
                // position, which gives fields() its first-appearance order together with
                // last-value-wins.
                final Map<String, JsonValue> fields = new LinkedHashMap<String, JsonValue>();
                JsonToken t = p.nextToken();
                while (t == JsonToken.FIELD_NAME) {
                    final String name = p.currentName();
                    fields.put(name, readValue(p, nextValue(p, subject), depth + 1, subject));
                    t = p.nextToken();
                }
                // Anything but END_OBJECT here, in practice the end of input, means the object was
                // never closed.
                if (t != JsonToken.END_OBJECT) {
                    throw cutShort(p, subject);
                }
                // Wrapped so the map reachable through fields() cannot be changed; the array case
                // does the same with its list.
                return new JsonValue(Type.OBJECT, Collections.unmodifiableMap(fields));
            }
            case START_ARRAY: {
                checkDepth(p, depth, subject);
                final List<JsonValue> elements = new ArrayList<JsonValue>();
                JsonToken t;
                while ((t = p.nextToken()) != JsonToken.END_ARRAY) {
                    // Null is the end of input before END_ARRAY, e.g. "[1, 2".
                    if (t == null) {
                        throw cutShort(p, subject);
                    }
                    elements.add(readValue(p, t, depth + 1, subject));
                }
                return new JsonValue(Type.ARRAY, Collections.unmodifiableList(elements));
            }
            case VALUE_STRING:
                // getText returns the decoded string, escapes resolved.
                return new JsonValue(Type.STRING, p.getText());
            case VALUE_NUMBER_INT:
            case VALUE_NUMBER_FLOAT:
                // Kept as text; converted only by the typed accessors.
                return new JsonValue(Type.NUMBER, p.getText());
            case VALUE_TRUE:
                return TRUE;
            case VALUE_FALSE:
                return FALSE;
            case VALUE_NULL:
                return NULL;
            default:
                // A token that cannot start a value.
                throw new IllegalArgumentException(subject + " is not valid JSON"
                        + at(p.currentTokenLocation()));
        }
    }

    /** The token that starts a field's value; the input must not end here. */
    private static JsonToken nextValue(JsonParser p, String subject) throws IOException {
        final JsonToken t = p.nextToken();
        if (t == null) {
            throw cutShort(p, subject);
        }
        return t;
    }

    private static void checkDepth(JsonParser p, int depth, String subject) {
        // Checked only when a container opens, so a scalar one level below the deepest container
        // never counts against the limit.
        if (depth > MAX_DEPTH) {
            throw new IllegalArgumentException(subject + " nests deeper than " + MAX_DEPTH
                    + " levels" + at(p.currentTokenLocation()));
        }
    }

    /** The input ran out inside a value. */
    private static IllegalArgumentException cutShort(JsonParser p, String subject) {
        // Uses the parser's current location, where input ran out, rather than where the token
        // started.
        return new IllegalArgumentException(subject + " ends before the JSON value is complete"
                + at(p.currentLocation()));
    }

    /** Maps a parser failure to an {@link IllegalArgumentException}. */
    private static IllegalArgumentException malformed(String subject, IOException e) {
        // Checked before any location is taken, so a constraint failure is reported without a
        // position.
        if (e instanceof StreamConstraintsException) {
            return new IllegalArgumentException(subject
                    + " has a number, string or name longer than the parser allows,"
                    + " or nests too deeply");
        }
        final String where = e instanceof JsonProcessingException
                ? at(((JsonProcessingException) e).getLocation())
                : "";
        // Jackson raises JsonEOFException when input ends inside a token or structure, so it gets
        // the same wording as cutShort.
        if (e instanceof JsonEOFException) {
            return new IllegalArgumentException(subject
                    + " ends before the JSON value is complete" + where);
        }
        return new IllegalArgumentException(subject + " is not valid JSON" + where);
    }

    /** {@code " (line 3, column 8)"}, or nothing if there is no position. */
    private static String at(JsonLocation location) {
        // A line below 1 marks an unknown position, which adds nothing to the message.
        if (location == null || location.getLineNr() < 1) {
            return "";
        }
        return " (line " + location.getLineNr() + ", column " + location.getColumnNr() + ")";
    }
}
