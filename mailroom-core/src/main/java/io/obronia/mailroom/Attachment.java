/*
 * Holds one email file part in memory and validates its metadata at creation. The factory of
 * builds a regular attachment, and both inline factories build inline parts through createInline.
 * Each collects problems from checkFilename, checkContentType and, for inline parts, the
 * content-id test into one list, then throws a single InvalidEmailException carrying it. The
 * presence of a content id alone marks a part as inline. The byte array is copied on construction
 * and again by content(), so callers never hold the stored array.
 */
package io.obronia.mailroom;

import io.obronia.mailroom.internal.Chars;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * A file carried by an email: either a regular attachment, or an {@linkplain #inline(String, String,
 * byte[]) inline} part referenced from the HTML body as {@code cid:}.
 *
 * <p>
 * The content is held in memory as a {@code byte[]}.
 *
 * <p>
 * Instances are immutable, and the class offers value semantics: equality and {@code hashCode}
 * compare the content too.
 */
public final class Attachment {

    private static final int MAX_FILENAME = 255;
    /**
     * Characters allowed in a type, a subtype, a parameter name or an unquoted parameter value.
     */
    private static final String TOKEN = "[A-Za-z0-9!#$&^_.+-]+";
    /**
     * Matches the whole trimmed value: type/subtype, then any number of ';name=value' parameters.
     * A value is either a token or a double-quoted string with no quote, backslash or control
     * character inside. 'text/plain; charset=utf-8' and 'multipart/related; type="text/html"'
     * match, while 'text' and 'text/plain;' do not.
     */
    private static final Pattern CONTENT_TYPE = Pattern.compile(TOKEN + "/" + TOKEN
            + "(\\s*;\\s*" + TOKEN + "=(" + TOKEN + "|\"[^\"\\\\\\p{Cntrl}]*\"))*");

    /**
     * The regular factory always sets this. The three-argument inline factory leaves it null.
     */
    private final String filename;     // may be null for inline parts without one
    private final String contentType;
    /**
     * Whether this is null alone decides isInline.
     */
    private final String contentId;    // null for regular attachments
    private final byte[] content;

    private Attachment(String filename, String contentType, String contentId, byte[] content) {
        this.filename = filename;
        this.contentType = contentType;
        this.contentId = contentId;
        // The copy ensures later changes to the caller's array cannot alter this instance, its
        // equality or its hashCode.
        this.content = content.clone();
    }

    /**
     * Creates a regular attachment.
     *
     * @param filename the file name shown to the recipient; must not contain line breaks or path
     *        separators ({@code /} or {@code \})
     * @param contentType the MIME type, such as {@code application/pdf}
     * @param content the file content, copied defensively
     * @return the attachment
     * @throws InvalidEmailException if the filename or the content type is malformed
     */
    public static Attachment of(String filename, String contentType, byte[] content) {
        Objects.requireNonNull(filename, "filename");
        Objects.requireNonNull(contentType, "contentType");
        Objects.requireNonNull(content, "content");
        // Problems are collected rather than thrown one at a time, so a bad filename and a bad
        // content type are reported together in one exception.
        List<String> problems = new ArrayList<>();
        checkFilename(filename, problems);
        checkContentType(contentType, problems);
        if (!problems.isEmpty()) {
            throw new InvalidEmailException(problems);
        }
        // The stored content type is the trimmed form that was matched, so ' application/pdf ' is
        // kept as 'application/pdf'.
        return new Attachment(filename, contentType.trim(), null, content);
    }

    /**
     * Creates an inline part referenced from the HTML body with {@code <img src="cid:..."/>}. The
     * content id must match that reference.
     *
     * @param contentId the content id, without angle brackets
     * @param contentType the MIME type, such as {@code image/png}
     * @param content the file content, copied defensively
     * @return the inline attachment
     * @throws InvalidEmailException if the content id or the content type is malformed
     */
    public static Attachment inline(String contentId, String contentType, byte[] content) {
        Objects.requireNonNull(contentId, "contentId");
        Objects.requireNonNull(contentType, "contentType");
        Objects.requireNonNull(content, "content");
        // The null checks run first, so a missing argument fails with NullPointerException before
        // any validation message is built.
        return createInline(contentId, null, contentType, content);
    }

    /**
     * Creates an inline part with a file name, referenced from the HTML body as
     * {@code cid:contentId}.
     *
     * @param contentId the content id, without angle brackets
     * @param filename the file name
     * @param contentType the MIME type, such as {@code image/png}
     * @param content the file content, copied defensively
     * @return the inline attachment
     * @throws InvalidEmailException if the content id, filename or content type is malformed
     */
    public static Attachment inline(String contentId, String filename, String contentType, byte[] content) {
        Objects.requireNonNull(contentId, "contentId");
        Objects.requireNonNull(filename, "filename");
        Objects.requireNonNull(contentType, "contentType");
        Objects.requireNonNull(content, "content");
        return createInline(contentId, filename, contentType, content);
    }

    /**
     * Returns the file name, if one was given.
     *
     * @return the file name, or empty
     */
    public Optional<String> filename() {
        return Optional.ofNullable(filename);
    }

    /**
     * Returns the MIME type.
     *
     * @return the MIME type
     */
    public String contentType() {
        return contentType;
    }

    /**
     * Returns the content id of an inline part.
     *
     * @return the content id; empty for a regular attachment
     */
    public Optional<String> contentId() {
        return Optional.ofNullable(contentId);
    }

    /**
     * Tells whether this is an inline part.
     *
     * @return true for an inline attachment
     */
    public boolean isInline() {
        return contentId != null;
    }

    /**
     * Returns the size of the content in bytes.
     *
     * @return the size in bytes
     */
    public int size() {
        return content.length;
    }

    /**
     * Returns a copy of the content, so the stored bytes cannot be changed through the result.
     *
     * @return a copy of the content
     */
    public byte[] content() {
        return content.clone();
    }

    /**
     * Opens a stream over the content in memory.
     *
     * @return a stream over the content
     */
    public InputStream openStream() {
        // The stream reads the stored array directly, with no copy. ByteArrayInputStream only
        // reads from its buffer.
        return new ByteArrayInputStream(content);
    }

    /**
     * {@inheritDoc} Two attachments are equal when their filename, content type, content id and
     * content all match, so the instances behave as ordinary values.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Attachment that)) {
            return false;
        }
        // Content is compared byte by byte with Arrays.equals, because an array's own equals would
        // compare identity.
        return Objects.equals(filename, that.filename)
                && contentType.equals(that.contentType)
                && Objects.equals(contentId, that.contentId)
                && Arrays.equals(content, that.content);
    }

    @Override
    public int hashCode() {
        // Adds Arrays.hashCode of the bytes to the metadata hash, covering the same fields that
        // equals compares. The cost grows with content size.
        return 31 * Objects.hash(filename, contentType, contentId) + Arrays.hashCode(content);
    }

    /**
     * Describes the attachment by kind, type and size only; the content and file name stay out of
     * it, so that instances can appear in logs safely.
     *
     * @return a non-sensitive description
     */
    @Override
    public String toString() {
        return "Attachment[" + (isInline() ? "inline" : "attachment") + ", " + contentType
                + ", " + content.length + " bytes]";
    }

    private static Attachment createInline(String contentId, String filename, String contentType, byte[] content) {
        List<String> problems = new ArrayList<>();
        // The content id is given without angle brackets, so '<' and '>' inside it are refused
        // here. The rest of the rule stated in the message is left to Chars.isVisibleAscii.
        if (!Chars.isVisibleAscii(contentId) || contentId.indexOf('<') >= 0 || contentId.indexOf('>') >= 0) {
            problems.add("an inline attachment's content id must be visible ASCII without '<', '>' or spaces");
        }
        // The three-argument inline factory passes null here, so the filename rules apply only
        // when a name was given.
        if (filename != null) {
            checkFilename(filename, problems);
        }
        checkContentType(contentType, problems);
        if (!problems.isEmpty()) {
            throw new InvalidEmailException(problems);
        }
        return new Attachment(filename, contentType.trim(), contentId, content);
    }

    private static void checkFilename(String filename, List<String> problems) {
        // The branches are exclusive, so only the first failing rule for a filename is reported; a
        // blank name never also reports its length.
        if (Chars.isBlank(filename)) {
            problems.add("an attachment's filename must not be blank");
        } else if (filename.length() > MAX_FILENAME) {
            problems.add("an attachment's filename is longer than " + MAX_FILENAME + " characters");
        } else if (Chars.hasControl(filename) || filename.indexOf('/') >= 0 || filename.indexOf('\\') >= 0) {
            problems.add("an attachment's filename must not contain line breaks, control characters, '/' or '\\'");
        }
    }

    private static void checkContentType(String contentType, List<String> problems) {
        if (!CONTENT_TYPE.matcher(contentType.trim()).matches()) {
            problems.add("an attachment's content type must look like type/subtype, such as application/pdf");
        }
    }
}
