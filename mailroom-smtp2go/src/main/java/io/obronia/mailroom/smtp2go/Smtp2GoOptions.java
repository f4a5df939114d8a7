/*
 * Carries an SMTP2GO template id and the data that fills it, attached to an Email as an extension.
 * The Builder collects both and refuses data without an id. It then does a trial JSON write, so
 * unsendable values fail at build time rather than at send time. Last, it deep-copies the data
 * through frozen into unmodifiable maps and lists. Smtp2GoRequest reads templateId and
 * templateData to write template_id and template_data, and the transport treats a present template
 * id as the email's content.
 */
package io.obronia.mailroom.smtp2go;

import io.obronia.mailroom.EmailExtension;
import io.obronia.mailroom.http.JsonWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * SMTP2GO's template fields: {@code template_id} and {@code template_data}.
 *
 * <p>{@code template_data} is a JSON object of anything, so it is held copied
 * and read-only, checked to be sendable as JSON when the options are built.
 */
public final class Smtp2GoOptions implements EmailExtension {

    private final String templateId;
    private final Map<String, Object> templateData;

    private Smtp2GoOptions(String templateId, Map<String, Object> templateData) {
        this.templateId = templateId;
        this.templateData = templateData;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The template to fill in, absent for a plain email request. */
    public Optional<String> templateId() {
        // Null only when the builder's templateId was never called.
        return Optional.ofNullable(templateId);
    }

    /** The values the template takes: copied and read-only, ready to be sent as they are. */
    public Map<String, Object> templateData() {
        return templateData;
    }

    /** Essential only when a template is set. */
    @Override
    public boolean essential() {
        // Without an id, Smtp2GoRequest writes no template fields, so the options change nothing
        // in the request.
        return templateId != null;
    }

    /** A template supplies the email's content. */
    @Override
    public boolean providesContent() {
        return templateId != null;
    }

    @Override
    public boolean equals(Object other) {
        // templateData is never null here, because build always passes a frozenMap copy.
        return other instanceof Smtp2GoOptions that
                       && Objects.equals(templateId, that.templateId)
                       && templateData.equals(that.templateData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(templateId, templateData);
    }

    @Override
    public String toString() {
        if (templateId == null) {
            return "Smtp2GoOptions[no template]";
        }
        // Only the number of entries is printed, never the template values.
        int size = templateData.size();
        return "Smtp2GoOptions[templateId=" + templateId + ", templateData=" + size + (size == 1 ? " entry]" : " entries]");
    }

    /**
     * Copies text, maps, iterables and arrays into read-only values, so the
     * options can't be changed from the outside.
     */
    private static Object frozen(Object value) {
        // Recursive, so nested maps, iterables and arrays are copied at every depth. A
        // CharSequence such as a StringBuilder becomes a String, so later changes to it don't
        // reach the options. Numbers, booleans and other values are kept as they are.
        return switch (value) {
            case null -> null;
            case CharSequence text -> text.toString();
            case Map<?, ?> map -> frozenMap(map);
            case Iterable<?> items -> {
                List<Object> list = new ArrayList<>();
                items.forEach(item -> list.add(frozen(item)));
                yield Collections.unmodifiableList(list);
            }
            // Stream.toList gives an unmodifiable list. Primitive arrays such as int[] are not
            // Object[], so they fall to default and are kept uncopied.
            case Object[] array -> Arrays.stream(array).map(Smtp2GoOptions::frozen).toList();
            default -> value;
        };
    }

    private static Map<String, Object> frozenMap(Map<?, ?> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        map.forEach((key, value) -> copy.put((String) key, frozen(value)));
        return Collections.unmodifiableMap(copy);
    }

    public static final class Builder {

        private String templateId;
        /**
         * A LinkedHashMap keeps the caller's insertion order through the copy and into the JSON.
         */
        private final Map<String, Object> templateData = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder templateId(String templateId) {
            Objects.requireNonNull(templateId, "templateId");
            if (templateId.isBlank()) {
                throw new IllegalArgumentException("the template id must not be blank");
            }
            // Rejects characters such as tab or newline anywhere in the id, after the null and
            // blank checks.
            if (templateId.chars().anyMatch(Character::isISOControl)) {
                throw new IllegalArgumentException("the template id must not contain control characters");
            }
            this.templateId = templateId;
            return this;
        }

        /** Replaces the template data: the values SMTP2GO's template reads. */
        public Builder templateData(Map<String, ?> templateData) {
            Objects.requireNonNull(templateData, "templateData");
            // Replaces rather than merges. The null check comes first, so a null argument leaves
            // the existing data untouched.
            this.templateData.clear();
            this.templateData.putAll(templateData);
            return this;
        }

        public Builder templateData(String name, Object value) {
            // The name must not be null, but a null value is accepted; frozen keeps it as null.
            templateData.put(Objects.requireNonNull(name, "name"), value);
            return this;
        }

        public Smtp2GoOptions build() {
            // Data without an id is refused, while an id without data is fine and sends no
            // template_data.
            if (templateId == null && !templateData.isEmpty()) {
                throw new IllegalStateException("template data needs a template id: call templateId(...)");
            }
            try {
                // Trial encoding of the builder's own map: the bytes are thrown away, and only an
                // IllegalArgumentException matters. That exception is rethrown with the cause
                // kept.
                JsonWriter.object().value("template_data", templateData).toBytes();
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("the template data can't be sent as JSON: " + e.getMessage(), e);
            }
            // The copy is taken after the check, so later calls on this builder don't change the
            // built options.
            return new Smtp2GoOptions(templateId, frozenMap(templateData));
        }
    }

}
