/*
 * Streams a JSON document into a Jackson generator over an in-memory buffer, with every public
 * method checking its arguments, then the writer's state and scope, before it touches the
 * generator. depth counts open containers so end() and toBytes() can refuse an unbalanced close,
 * while the generator's own output context decides whether the innermost scope is an object or an
 * array. Once a write may have left a partial value, or toBytes() has returned, the failed or
 * finished flag turns every later call into IllegalStateException through usable(). writeAny is
 * the one recursive path, shared by value() and itemValue() for arbitrary objects.
 */
package io.obronia.mailroom.http;

import com.fasterxml.jackson.core.Base64Variants;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.exc.StreamConstraintsException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Builds a JSON document one value after another, each written straight
 * into a Jackson generator over an in-memory buffer. {@link #toBytes()}
 * closes the document and returns its UTF-8 bytes.
 *
 * <h2>Shape</h2>
 *
 * <ul>
 * <li>A writer starts as an object ({@link #object()}) or an array
 * ({@link #array()});</li>
 * <li>{@link #field(String, String)} puts the key and its value in one call,
 * so a key without a value is not a state the writer can be in;</li>
 * <li>the methods that take a name write into an object, the item methods
 * into an array, and a call in the wrong scope is refused where it is
 * made;</li>
 * <li>nested objects and arrays are closed with {@link #end()}; the
 * outermost one only by {@link #toBytes()} or {@link #toJson()}, which
 * refuse while a nested one is still open.</li>
 * </ul>
 *
 * <p>Nothing is sorted and nothing is de-duplicated: fields appear in the
 * order they were written.
 *
 * <h2>What is refused</h2>
 *
 * <p>{@code IllegalArgumentException} names a name or value that cannot be
 * written, including a string holding a broken UTF-16 surrogate.
 * {@link #value(String, Object)} and {@link #itemValue(Object)} accept
 * {@code null}, {@code CharSequence}, {@code Boolean}, the standard number
 * types, a {@code Map} with {@code String} keys, an {@code Iterable}, an
 * object array and a {@link JsonValue}; anything else is refused rather
 * than written as its {@code toString()}.
 *
 * <p>A writer whose write failed partway, or whose document is finished,
 * answers every further call with {@code IllegalStateException};
 * {@link #toString()} says which is the case.
 */
public final class JsonWriter {

    /** The document's bytes, as the generator writes them. */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream(256);
    /**
     * Created once per writer over out; the close() in toBytes() is what flushes its buffer into
     * out.
     */
    private final JsonGenerator g;

    /** Open objects and arrays, the document's outermost one included. */
    private int     depth = 1;
    /** {@link #toBytes()} ran: the whole document was produced. */
    private boolean finished;
    /** A written value may be half in the generator's buffer: closed for good. */
    private boolean failed;

    /**
     * Not public: whether a document is an object or an array is settled
     * by which factory method opened it.
     */
    private JsonWriter(boolean array) {
        // The outermost container is opened here, so depth starts at 1 for it and no call can
        // leave the writer without a scope.
        try {
            g = JsonSupport.FACTORY.createGenerator(out);
            if (array) {
                g.writeStartArray();
            } else {
                g.writeStartObject();
            }
        } catch (IOException e) {
            // No flag is set: a failing constructor never hands out the writer.
            throw new UncheckedIOException("writing to memory failed", e);
        }
    }

    /** Starts a document that writes named fields. */
    public static JsonWriter object() {
        return new JsonWriter(false);
    }

    /** Starts a document that writes elements. */
    public static JsonWriter array() {
        return new JsonWriter(true);
    }

    // --- named fields --------------------------------------------------

    /**
     * Writes a field. Name and value cannot drift apart, because one call
     * accepts both.
     *
     * @throws IllegalArgumentException a surrogate is broken
     * @throws NullPointerException     {@code name} or {@code value} is null;
     *                                 write JSON null with {@link #value}
     * @throws IllegalStateException    this is an array, or the document has
     *                                 ended
     */
    public JsonWriter field(String name, String value) {
        // Arguments are checked before usable() and the scope, so a null or broken string throws
        // NullPointerException or IllegalArgumentException without marking the writer failed; on a
        // finished writer the argument error is the one seen.
        final String n = name(name);
        final String v = text(Objects.requireNonNull(value, "value"));
        inObject("field");
        try {
            g.writeFieldName(n);
            g.writeString(v);
        } catch (IOException e) {
            // Only here, after the generator has been touched, does a failure close the writer for
            // good.
            throw failed(e);
        }
        return this;
    }

    /**
     * Writes the field only if there is something to write.
     *
     * <p>An empty {@code value} writes nothing, but its name and the
     * current scope are still checked.
     *
     * @throws IllegalArgumentException the name has a broken surrogate
     * @throws IllegalStateException    this is an array, or the document has
     *                     ended
     */
    public JsonWriter field(String name, Optional<String> value) {
        Objects.requireNonNull(value, "value");
        if (value.isPresent()) {
            // A present value goes through the plain overload, which checks the same name and
            // scope.
            return field(name, value.get());
        }
        // Validated with the result discarded, so field("x", Optional.empty()) in an array scope
        // still throws, just as a present value would.
        name(name);
        inObject("field");
        return this;
    }

    /**
     * Writes the field as a JSON number, so values past 2^53 do not round
     * through a double on the way.
     *
     * @throws IllegalArgumentException the name has a broken surrogate
     */
    public JsonWriter field(String name, long value) {
        final String n = name(name);
        inObject("field");
        try {
            g.writeFieldName(n);
            // writeNumber(long) prints exact digits, e.g. 9007199254740993 stays as written.
            g.writeNumber(value);
        } catch (IOException e) {
            throw failed(e);
        }
        return this;
    }

    /**
     * Writes the field as a JSON {@code true} or {@code false}.
     *
     * @throws IllegalArgumentException the name has a broken surrogate
     */
    public JsonWriter field(String name, boolean value) {
        final String n = name(name);
        inObject("field");
        try {
            g.writeFieldName(n);
            g.writeBoolean(value);
        } catch (IOException e) {
            throw failed(e);
        }
        return this;
    }

    /**
     * Writes the field as an array of strings. Every element is checked
     * before anything is written.
     *
     * @throws NullPointerException     {@code values} or an element is null
     * @throws IllegalArgumentException a string or the {@code name} has a
     *                     broken surrogate
     * @throws IllegalStateException    this is an array, or the document has
     *                     ended
     */
    public JsonWriter strings(String name, Iterable<String> values) {
        final String n = name(name);
        Objects.requireNonNull(values, "values");
        // Every element is checked into this list first; a null third element throws before
        // writeFieldName, so no half-written array reaches the generator. The writes then come
        // from this copy, not from a second pass over values.
        final List<String> copy = new ArrayList<String>();
        for (String v : values) {
            copy.add(text(Objects.requireNonNull(v, "values element")));
        }
        inObject("strings");
        try {
            g.writeFieldName(n);
            // The array is opened inside the same try, so an IOException midway marks the writer
            // failed instead of leaving an open array that depth does not count.
            g.writeStartArray();
            for (String v : copy) {
                g.writeString(v);
            }
            g.writeEndArray();
        } catch (IOException e) {
            throw failed(e);
        }
        return this;
    }

    /**
     * Writes the field as a base64 JSON string. The bytes are written at
     * once, so changing the array afterwards changes nothing written.
     *
     * @throws IllegalArgumentException the {@code name} has a broken surrogate
     */
    public JsonWriter base64(String name, byte[] bytes) {
        final String n = name(name);
        // A null array throws NullPointerException before the scope check, leaving the writer
        // usable.
        Objects.requireNonNull(bytes, "bytes");
        inObject("base64");
        try {
            g.writeFieldName(n);
            // No line wraps inside a value.
            g.writeBinary(Base64Variants.MIME_NO_LINEFEEDS, bytes, 0, bytes.length);
        } catch (IOException e) {
            throw failed(e);
        }
        return this;
    }

    /**
     * Writes a named value of the type it {@code instanceof} says:
     *
     * <ul>
     *   <li>{@code null} writes JSON {@code null};</li>
     *   <li>{@code String} and other {@code CharSequence};</li>
     *   <li>{@code Boolean};</li>
     *   <li>integral {@code Number}s: {@code Integer}, {@code Long},
     *       {@code Short}, {@code Byte} and {@code BigInteger};</li>
     *   <li>decimal {@code Number}s: {@code BigDecimal},
     *       {@code Double} and {@code Float}; a {@code NaN} or an
     *       infinite value is refused, because JSON has no way to write
     *       it;</li>
     *   <li>{@code Map}, by its {@code String} keys, in its own order;</li>
     *   <li>{@code Iterable} and object arrays, element by element;</li>
     *   <li>{@link JsonValue}, copied through.</li>
     * </ul>
     *
     * <p>Any other type is refused with {@code IllegalArgumentException}
     * rather than written as its {@code toString()}.
     *
     * @throws IllegalArgumentException the name has a broken surrogate, or
     *                     {@code value} holds one, cannot be represented as
     *                     JSON, or nests too deeply
     * @throws IllegalStateException    the document has ended, or the current
     *                     scope is an array
     */
    public JsonWriter value(String name, Object value) {
        // The field name is written before writeAny runs, so a value refused even at the top, e.g.
        // a LocalDate, leaves "name": with nothing after it; that is why the RuntimeException
        // branch sets failed.
        final String n = name(name);
        inObject("value");
        try {
            g.writeFieldName(n);
            writeAny(value);
        } catch (IOException e) {
            // IOException, StreamConstraintsException included, maps through failed(), which sets
            // the flag itself.
            throw failed(e);
        } catch (RuntimeException e) {
            // The failing value may be half in the generator's buffer:
            // the document will not reach toBytes() in one piece.
            failed = true;
            throw e;
        }
        return this;
    }

    /**
     * Opens a named object inside this one; close it with {@link #end()}.
     *
     * @throws IllegalArgumentException the {@code name} has a broken surrogate
     */
    public JsonWriter startObject(String name) {
        final String n = name(name);
        inObject("startObject(name)");
        try {
            g.writeFieldName(n);
            g.writeStartObject();
        } catch (IOException e) {
            throw failed(e);
        }
        depth++; // only after both calls landed: a failed open has no end()
        return this;
    }

    /**
     * Opens a named array inside this object; close it with {@link #end()}.
     *
     * @throws IllegalArgumentException the {@code name} has a broken surrogate
     */
    public JsonWriter startArray(String name) {
        final String n = name(name);
        inObject("startArray(name)");
        try {
            g.writeFieldName(n);
            g.writeStartArray();
        } catch (IOException e) {
            throw failed(e);
        }
        depth++;
        return this;
    }

    // --- elements ------------------------------------------------------

    /**
     * Writes a string element.
     *
     * @throws IllegalArgumentException a surrogate is broken
     * @throws NullPointerException     {@code value} is null
     * @throws IllegalStateException    the current scope is an object, or
     *                     the document has ended
     */
    public JsonWriter item(String value) {
        // Checked before the scope, as in field: a bad string throws without failing the writer.
        final String v = text(Objects.requireNonNull(value, "value"));
        inArray("item");
        try {
            g.writeString(v);
        } catch (IOException e) {
            throw failed(e);
        }
        return this;
    }

    /** Writes an integral element as a JSON number. */
    public JsonWriter item(long value) {
        // With no argument to check, the scope test is the only refusal before writing.
        inArray("item");
        try {
            g.writeNumber(value);
        } catch (IOException e) {
            throw failed(e);
        }
        return this;
    }

    /** Writes {@code value} as a JSON {@code true} or {@code false}. */
    public JsonWriter item(boolean value) {
        inArray("item");
        try {
            g.writeBoolean(value);
        } catch (IOException e) {
            throw failed(e);
        }
        return this;
    }

    /**
     * Writes an element of the type it {@code instanceof} says, with
     * exactly {@link #value}'s rules.
     *
     * @throws IllegalArgumentException the {@code value} cannot be written
     * @throws IllegalStateException    the current scope is an object, or
     *                     the document has ended
     */
    public JsonWriter itemValue(Object value) {
        // No name precedes the value here, yet failed is still set on every runtime failure,
        // including a byte[] or Optional that writeAny refuses before writing anything, since the
        // method does not track how far writeAny got.
        inArray("itemValue");
        try {
            writeAny(value);
        } catch (IOException e) {
            throw failed(e);
        } catch (RuntimeException e) {
            failed = true; // same as value(): the element may be half in
            throw e;
        }
        return this;
    }

    /**
     * Opens an object as an element of this array; close it with
     * {@link #end()}.
     *
     * @throws IllegalStateException the current scope is an object, or
     *                               the document has ended
     */
    public JsonWriter startObject() {
        // No name is written, so only the array scope is tested; depth rises after the write as in
        // the named form.
        inArray("startObject()");
        try {
            g.writeStartObject();
        } catch (IOException e) {
            throw failed(e);
        }
        depth++;
        return this;
    }

    /**
     * Opens an array as an element of this array; close it with
     * {@link #end()}.
     *
     * @throws IllegalStateException the current scope is an object, or
     *                               the document has ended
     */
    public JsonWriter startArray() {
        inArray("startArray()");
        try {
            g.writeStartArray();
        } catch (IOException e) {
            throw failed(e);
        }
        depth++;
        return this;
    }

    // --- closing -------------------------------------------------------

    /**
     * Closes the innermost open object or array.
     *
     * <p>It cannot close the outermost one: that is {@link #toBytes()}.
     *
     * @throws IllegalStateException only the outermost object or array is
     *                     open, or the document has ended
     */
    public JsonWriter end() {
        // State is checked before the depth test, so on a finished writer end() reports finished
        // rather than nothing to end.
        usable();
        // depth 1 means only the outermost container is open; closing it here would leave
        // toBytes() nothing to close.
        if (depth == 1) {
            throw new IllegalStateException("nothing to end: only the outermost "
                    + (g.getOutputContext().inArray() ? "array" : "object")
                    + " is open, and toBytes() or toJson() closes it");
        }
        try {
            // The generator's context, not depth, tells which closer to write, so one end() serves
            // both objects and arrays.
            if (g.getOutputContext().inArray()) {
                g.writeEndArray();
            } else {
                g.writeEndObject();
            }
        } catch (IOException e) {
            throw failed(e);
        }
        // Decremented only after the closer was written, mirroring the increment in the start
        // methods.
        depth--;
        return this;
    }

    /**
     * Closes the document and returns its bytes. The writer is finished
     * afterwards, and every further call throws.
     *
     * @throws IllegalStateException a nested object or array is still open,
     *                     naming how many, the document is already
     *                     finished, or a value failed mid-write
     */
    public byte[] toBytes() {
        usable();
        // Example: after startObject("a") and startArray("b"), depth is 3, so open is 2 and the
        // message reads "2 nested objects or arrays are still open; close them with end()".
        if (depth > 1) {
            final int open = depth - 1;
            throw new IllegalStateException(open + (open == 1 ? " nested object or array is"
                    : " nested objects or arrays are") + " still open; close "
                    + (open == 1 ? "it" : "them") + " with end()");
        }
        try {
            if (g.getOutputContext().inArray()) {
                g.writeEndArray();
            } else {
                g.writeEndObject();
            }
            // close() flushes the generator into out; reading out earlier could miss the
            // document's tail.
            g.close();
        } catch (IOException e) {
            throw failed(e);
        }
        // Set only after a clean close: a failure above sets failed instead, and toString reports
        // that.
        finished = true;
        return out.toByteArray();
    }

    /** {@link #toBytes()} decoded as UTF-8, for code that wants the text. */
    public String toJson() {
        // Goes through toBytes, so it finishes the writer too; toJson followed by toBytes throws.
        return new String(toBytes(), StandardCharsets.UTF_8);
    }

    /** Says whether the writer is finished, failed, or open and how deep. */
    @Override
    public String toString() {
        // finished is tested before failed; the two are never both set, since toBytes sets
        // finished only on success.
        return "JsonWriter[" + (finished ? "finished"
                : failed ? "failed" : "open, depth " + depth) + "]";
    }

    // --- internals ------------------------------------------------------

    /**
     * Writes {@code value} whole, recursing into containers. The
     * generator's nesting limit stops a map or list that contains itself.
     */
    @SuppressWarnings("unchecked")
    private void writeAny(Object value) throws IOException {
        // A null anywhere, at the top or inside a map, list or array, becomes JSON null rather
        // than being dropped.
        if (value == null) {
            g.writeNull();
        } else if (value instanceof CharSequence) {
            // Any CharSequence, e.g. a StringBuilder, is written as its toString() after the
            // surrogate check.
            g.writeString(text(value.toString()));
        } else if (value instanceof Boolean) {
            g.writeBoolean((Boolean) value);
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short
                || value instanceof Byte) {
            // The four boxed integral types widen to long without loss; BigInteger and BigDecimal
            // keep their full digits below.
            g.writeNumber(((Number) value).longValue());
        } else if (value instanceof BigInteger) {
            g.writeNumber((BigInteger) value);
        } else if (value instanceof BigDecimal) {
            // BigDecimal keeps its scale, so 1.50 is written as 1.50.
            g.writeNumber((BigDecimal) value);
        } else if (value instanceof Double || value instanceof Float) {
            // NaN and the infinities have no JSON form.
            final double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new IllegalArgumentException("JSON has no NaN or infinity");
            }
            if (value instanceof Float) {
                // Written as a float, so 0.1f stays 0.1 rather than the
                // text of its widened double.
                g.writeNumber(((Float) value).floatValue());
            } else {
                g.writeNumber(d);
            }
        } else if (value instanceof Map) {
            // Map is tested before Iterable, so a class that is both is written as an object.
            g.writeStartObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                final Object key = e.getKey();
                // Example: an Integer key 1 gives "a map key must be a String, not
                // java.lang.Integer"; the entries already written stay in the generator, which is
                // why callers mark the writer failed.
                if (!(key instanceof String)) {
                    // A JSON field name is a String and nothing else.
                    throw new IllegalArgumentException(key == null
                            ? "a map key is null"
                            : "a map key must be a String, not " + typeName(key));
                }
                g.writeFieldName(text((String) key));
                writeAny(e.getValue());
            }
            g.writeEndObject();
        } else if (value instanceof Iterable) {
            g.writeStartArray();
            // Each element goes through the full writeAny rules, so a list may mix strings,
            // numbers and nested maps.
            for (Object element : (Iterable<Object>) value) {
                writeAny(element);
            }
            g.writeEndArray();
        } else if (value instanceof Object[]) {
            g.writeStartArray();
            for (Object element : (Object[]) value) {
                writeAny(element);
            }
            g.writeEndArray();
        } else if (value instanceof JsonValue) {
            ((JsonValue) value).writeTo(g);
        } else if (value instanceof byte[]) {
            // byte[] gets its own message pointing at base64, which writes a string rather than an
            // array of numbers.
            throw new IllegalArgumentException("write byte[] with base64(name, bytes)");
        } else if (value instanceof Optional) {
            // An Optional is refused wherever it sits, at the top or inside a map or list; only
            // field(name, Optional) accepts one.
            throw new IllegalArgumentException("unwrap the Optional first; field(name, Optional)"
                    + " leaves an empty one out");
        } else {
            // No fallback to toString(): that is right for a String and
            // for no other type.
            throw new IllegalArgumentException("cannot write a " + typeName(value)
                    + " as JSON; convert it to a String, number, Boolean, Map or List first");
        }
    }

    private static String typeName(Object o) {
        // getCanonicalName is null for anonymous and local classes, so those fall back to the
        // binary name, e.g. Outer$1.
        final String name = o.getClass().getCanonicalName();
        return name == null ? o.getClass().getName() : name;
    }

    private void usable() {
        // finished is tested first, so a writer that completed reports that rather than a failure.
        if (finished) {
            throw new IllegalStateException("this JsonWriter is finished");
        }
        if (failed) {
            throw new IllegalStateException("this JsonWriter failed earlier"
                    + " and may hold half a value");
        }
    }

    /** The methods that take a field name write here and nowhere else. */
    private void inObject(String method) {
        usable();
        // The generator's context reflects the innermost open container, so after startArray("b")
        // a field call is refused until end().
        if (!g.getOutputContext().inObject()) {
            throw new IllegalStateException(method + " writes a named field,"
                    + " but the current scope is an array; use the item methods there");
        }
    }

    /** {@code item}, {@code itemValue}, {@code startObject()} and {@code startArray()} write here and nowhere else. */
    private void inArray(String method) {
        usable();
        // Mirror of inObject: an item call inside a nested object is refused until end() closes
        // it.
        if (!g.getOutputContext().inArray()) {
            throw new IllegalStateException(method + " writes an array element,"
                    + " but the current scope is an object; use the methods that take a field name there");
        }
    }

    /**
     * A null name throws NullPointerException labelled "name" before the surrogate check.
     */
    private static String name(String name) {
        // A name follows the same surrogate rule as a value.
        return text(Objects.requireNonNull(name, "name"));
    }

    private static String text(String s) {
        // The same rule JsonValue.checkText applies when a tree is written, so a string refused
        // here is also refused when it arrives through writeAny inside a JsonValue.
        if (JsonSupport.hasBrokenSurrogate(s)) {
            throw new IllegalArgumentException("a string has a broken UTF-16 surrogate pair");
        }
        return s;
    }

    /** Marks the writer failed and maps an {@link IOException} to an unchecked one. */
    private RuntimeException failed(IOException e) {
        // Set before mapping, so the writer is closed whichever exception is returned; callers
        // throw the result.
        failed = true;
        // The generator's nesting limit: most likely a map or list that
        // contains itself.
        if (e instanceof StreamConstraintsException) {
            return new IllegalArgumentException("the JSON nests deeper than 100 levels;"
                    + " does a map or list contain itself?");
        }
        if (e instanceof JsonGenerationException) {
            // getOriginalMessage gives Jackson's text without the location suffix it otherwise
            // appends.
            return new IllegalStateException(((JsonGenerationException) e).getOriginalMessage());
        }
        // Anything else is an I/O failure of the byte buffer, kept as the cause.
        return new UncheckedIOException("writing to memory failed", e);
    }
}
