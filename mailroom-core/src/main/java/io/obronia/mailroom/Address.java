/*
 * Validates and stores an email address with an optional display name, and renders it back for
 * headers and logs. All three factory methods funnel into create, which rejects control characters
 * in the name, splits the address at its single '@', runs checkLocalPart and checkDomain, and
 * lowercases the domain before building the immutable instance. parse also splits 'Name <addr>'
 * text and unquotes the name through parseDisplayName. format reverses that with quoteIfNeeded, so
 * a name parsed from a quoted form is quoted again on output. toString goes through Masking and
 * never prints the address in full.
 */
package io.obronia.mailroom;

import io.obronia.mailroom.internal.Chars;
import io.obronia.mailroom.internal.Masking;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * An email address, optionally with a display name: {@code ada@example.com} or
 * {@code Ada Lovelace <ada@example.com>}.
 *
 * <p>
 * The address is validated as follows: one {@code @}, a local part and a domain within the length
 * limits, dot-atom local parts, and domains with ASCII labels. Quoted local parts (such as
 * {@code "John Q."@example.com}) and domain literals (such as {@code [192.0.2.1]}) are deliberately
 * not supported. Internationalised domains must already be in punycode ({@code xn--} form).
 *
 * <p>
 * Domains are lowercased on creation ({@link #domain()} and {@link #address()} are canonical); the
 * local part keeps its case. Equality compares the canonical form.
 */
public final class Address {

    /**
     * Lengths are counted in Java chars. The later checks accept only ASCII, so a stored address's
     * char length equals its byte length. MAX_ADDRESS is checked on the whole trimmed address
     * before it is split, so a 64-char local part plus a 253-char domain still fails as a whole.
     */
    private static final int MAX_ADDRESS = 254;
    private static final int MAX_LOCAL_PART = 64;
    private static final int MAX_DOMAIN = 253;
    private static final int MAX_LABEL = 63;
    /**
     * Characters are looked up with indexOf, so their order does not matter. '@', double quotes,
     * spaces, parentheses, commas, brackets, ':', ';' and backslash are absent and are therefore
     * rejected in a local part.
     */
    private static final String LOCAL_PART_SYMBOLS = "!#$%&'*+-/=?^_`{|}~"; // symbols allowed besides letters, digits and dots
    /**
     * Any one of these characters in a display name makes quoteIfNeeded wrap the whole name in
     * double quotes.
     */
    private static final String NAME_SPECIALS = "()<>[]:;@\\,.\"";           // display names needing quotes

    /**
     * Stored already trimmed. A blank name is stored as null, so equals and format treat it the
     * same as no name at all.
     */
    private final String displayName;   // null when absent
    private final String localPart;
    private final String domain;        // lowercase in canonical form

    private Address(String displayName, String localPart, String domain) {
        this.displayName = displayName;
        this.localPart = localPart;
        this.domain = domain;
    }

    /**
     * Parses a bare address such as {@code ada@example.com}.
     *
     * @param address the address, trimmed of surrounding whitespace
     * @return the parsed address
     * @throws InvalidEmailException if the address is empty or malformed
     */
    public static Address of(String address) {
        Objects.requireNonNull(address, "address");
        return create(null, address.trim());
    }

    /**
     * Parses an address with a display name, such as {@code ada@example.com} with the name
     * {@code Ada Lovelace}.
     *
     * @param displayName the name shown next to the address; {@code null} or blank means no name
     * @param address the email address, trimmed of surrounding whitespace
     * @return the parsed address
     * @throws InvalidEmailException if the display name or the address is malformed
     */
    public static Address of(String displayName, String address) {
        Objects.requireNonNull(address, "address");
        // Unlike parse, this takes the display name literally. Quotes in it are not stripped, so
        // format escapes them: a name given as "Ada" is written out as "\"Ada\"".
        return create(displayName, address.trim());
    }

    /**
     * Parses {@code Display Name <address>} or a bare {@code address}. A quoted name such as
     * {@code "Public Desk" <press@example.com>} is unquoted, with {@code \"} read as a literal
     * quote.
     *
     * @param text the address text, trimmed of surrounding whitespace
     * @return the parsed address
     * @throws InvalidEmailException if the text is empty, malformed, or has unbalanced angle
     *         brackets or quotes
     */
    public static Address parse(String text) {
        Objects.requireNonNull(text, "text");
        String s = text.trim();
        if (s.isEmpty()) {
            throw new InvalidEmailException("the address is empty");
        }
        if (s.endsWith(">")) {
            int open = s.lastIndexOf('<');
            if (open < 0) {
                throw new InvalidEmailException("the address has a '>' without a matching '<'");
            }
            String name = parseDisplayName(s.substring(0, open).trim());
            return create(name, s.substring(open + 1, s.length() - 1).trim());
        }
        if (s.indexOf('<') >= 0 || s.indexOf('>') >= 0) {
            throw new InvalidEmailException("the address has unbalanced angle brackets");
        }
        return create(null, s);
    }

    /**
     * Returns the bare address, such as {@code ada@example.com}, without any display name.
     *
     * @return the bare address, with the domain in lowercase
     */
    public String address() {
        return localPart + '@' + domain;
    }

    /**
     * Returns the display name if one was given.
     *
     * @return the display name, or empty
     */
    public Optional<String> displayName() {
        return Optional.ofNullable(displayName);
    }

    /**
     * Returns the part of the address before {@code @}.
     *
     * @return the local part, with its original case
     */
    public String localPart() {
        return localPart;
    }

    /**
     * Returns the part of the address after {@code @}.
     *
     * @return the domain, in lowercase
     */
    public String domain() {
        return domain;
    }

    /**
     * Returns the address in header form, {@code Display Name <address>}, quoting the name if it
     * contains special characters; an address without a name is returned bare.
     *
     * @return the formatted address value for a {@code From}, {@code To} or {@code Reply-To} header
     */
    public String format() {
        if (displayName == null) {
            return address();
        }
        return quoteIfNeeded(displayName) + " <" + address() + ">";
    }

    /**
     * The display form: the bare {@linkplain #address() address} masked (see
     * {@link Masking#address(String)}), so that addresses can appear in logs and exception messages
     * safely.
     *
     * @return a masked display form
     */
    @Override
    public String toString() {
        // Only the canonical bare address is masked. The display name never appears in this
        // string.
        return Masking.address(address());
    }

    /**
     * {@inheritDoc} Two addresses are equal when their display name, local part and domain all
     * match, with the domain compared in lowercase (it is always stored that way).
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Address that)) {
            return false;
        }
        return Objects.equals(displayName, that.displayName)
                && localPart.equals(that.localPart)
                && domain.equals(that.domain);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the three fields that equals compares, which keeps the two consistent.
        return Objects.hash(displayName, localPart, domain);
    }

    private static Address create(String displayName, String address) {
        String name = null;
        if (displayName != null) {
            // The check runs on the raw name before trimming, so a trailing line break is rejected
            // rather than trimmed away.
            if (Chars.hasControl(displayName)) {
                throw new InvalidEmailException(
                        "the display name contains a line break or another control character");
            }
            String trimmed = displayName.trim();
            name = trimmed.isEmpty() ? null : trimmed;
        }
        if (address.isEmpty()) {
            throw new InvalidEmailException("the address is empty");
        }
        if (address.length() > MAX_ADDRESS) {
            throw new InvalidEmailException("the address is longer than " + MAX_ADDRESS + " characters");
        }
        // More than one '@' is detected by comparing the last '@' with the first. For 'a@b@c', at
        // is 3 while indexOf gives 1.
        int at = address.lastIndexOf('@');
        if (at < 0) {
            throw new InvalidEmailException("the address has no '@'");
        }
        if (address.indexOf('@') != at) {
            throw new InvalidEmailException("the address has more than one '@'");
        }
        String local = address.substring(0, at);
        String domain = address.substring(at + 1);
        checkLocalPart(local);
        checkDomain(domain);
        // Only the domain is lowercased, and only after it passes validation. Locale.ROOT keeps
        // the result independent of the default locale, for example under Turkish dotted and
        // dotless i rules.
        return new Address(name, local, domain.toLowerCase(Locale.ROOT));
    }

    private static void checkLocalPart(String local) {
        if (local.isEmpty()) {
            throw new InvalidEmailException("the part before '@' is empty");
        }
        if (local.length() > MAX_LOCAL_PART) {
            throw new InvalidEmailException("the part before '@' is longer than " + MAX_LOCAL_PART + " characters");
        }
        // A leading quote gets its own message. Without this check it would still fail below,
        // because '"' is not an allowed character.
        if (local.charAt(0) == '"') {
            throw new InvalidEmailException("quoted local parts are not supported");
        }
        if (local.charAt(0) == '.' || local.charAt(local.length() - 1) == '.' || local.contains("..")) {
            throw new InvalidEmailException("the part before '@' has a dot at the start, at the end or twice in a row");
        }
        for (int i = 0; i < local.length(); i++) {
            char c = local.charAt(i);
            // Non-ASCII gets its own message before the general test. Control characters and
            // spaces are below 0x7E and are caught by the allowed-character test that follows.
            if (c > 0x7E) {
                throw new InvalidEmailException("the part before '@' must be ASCII");
            }
            if (!isLetterOrDigit(c) && c != '.' && LOCAL_PART_SYMBOLS.indexOf(c) < 0) {
                throw new InvalidEmailException("the part before '@' contains a space or a character"
                        + " that is not allowed");
            }
        }
    }

    private static void checkDomain(String domain) {
        if (domain.isEmpty()) {
            throw new InvalidEmailException("the domain is empty");
        }
        if (domain.charAt(0) == '[') {
            throw new InvalidEmailException("domain literals such as [192.0.2.1] are not supported");
        }
        if (domain.length() > MAX_DOMAIN) {
            throw new InvalidEmailException("the domain is longer than " + MAX_DOMAIN + " characters");
        }
        // The -1 limit keeps trailing empty strings, so 'example.com.' yields the labels example,
        // com and an empty one, and is rejected. With the default limit the trailing dot would
        // pass.
        for (String label : domain.split("\\.", -1)) {
            if (label.isEmpty()) {
                throw new InvalidEmailException(
                        "the domain has an empty label (a dot at the start, at the end or twice)");
            }
            if (label.length() > MAX_LABEL) {
                throw new InvalidEmailException("a domain label is longer than " + MAX_LABEL + " characters");
            }
            for (int i = 0; i < label.length(); i++) {
                char c = label.charAt(i);
                if (c > 0x7E) {
                    throw new InvalidEmailException("the domain must be ASCII; give internationalised domains"
                            + " in punycode (xn--)");
                }
                if (!isLetterOrDigit(c) && c != '-') {
                    throw new InvalidEmailException("the domain contains a space or a character that is not allowed");
                }
            }
            // Hyphens are fine inside a label, which lets punycode labels beginning with xn--
            // through. Only a leading or trailing hyphen fails. This runs after the character
            // loop, so a label with both a space and an edge hyphen reports the space.
            if (label.charAt(0) == '-' || label.charAt(label.length() - 1) == '-') {
                throw new InvalidEmailException("a domain label starts or ends with '-'");
            }
        }
    }

    /**
     * Turns the text before '<' into a name. Empty means no name. An unquoted name is returned as
     * is but may contain no quote at all. A quoted name is unwrapped with its backslash escapes
     * removed, so "Lovelace, Ada" in quotes becomes Lovelace, Ada.
     */
    private static String parseDisplayName(String name) {
        if (name.isEmpty()) {
            return null; // "<ada@example.com>" carries no name
        }
        if (name.charAt(0) != '"') {
            if (name.indexOf('"') >= 0) {
                throw new InvalidEmailException("the display name has a stray quote; quote the whole name");
            }
            return name;
        }
        // A lone '"' has length 1. It would pass the first test while being both the opening and
        // the closing quote.
        if (name.length() < 2 || name.charAt(name.length() - 1) != '"') {
            throw new InvalidEmailException("the display name has an unclosed quote");
        }
        StringBuilder unquoted = new StringBuilder();
        int end = name.length() - 1;
        for (int i = 1; i < end; i++) {
            char c = name.charAt(i);
            if (c == '\\') {
                // A backslash directly before the closing quote escapes that quote, which leaves
                // the string open. In "ab\" the last quote would be consumed as a literal.
                if (i + 1 >= end) {
                    throw new InvalidEmailException("the display name has an unclosed quote");
                }
                // The pre-increment copies the escaped character once and skips it, so an escaped
                // quote never reaches the unescaped-quote check. Any character may follow a
                // backslash.
                unquoted.append(name.charAt(++i));
            } else if (c == '"') {
                throw new InvalidEmailException("the display name has a quote that is not escaped");
            } else {
                unquoted.append(c);
            }
        }
        return unquoted.toString();
    }

    /**
     * Scanning stops at the first special character, and names without one are returned unchanged.
     * Otherwise the whole name is wrapped and every quote and backslash is preceded by a
     * backslash, which is the inverse of parseDisplayName's unescaping.
     */
    private static String quoteIfNeeded(String name) {
        boolean needsQuotes = false;
        for (int i = 0; i < name.length() && !needsQuotes; i++) {
            needsQuotes = NAME_SPECIALS.indexOf(name.charAt(i)) >= 0;
        }
        if (!needsQuotes) {
            return name;
        }
        StringBuilder quoted = new StringBuilder().append('"');
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '"' || c == '\\') {
                quoted.append('\\');
            }
            quoted.append(c);
        }
        return quoted.append('"').toString();
    }

    /**
     * Covers ASCII letters and digits only, unlike Character.isLetterOrDigit, which would also
     * accept letters and digits from other scripts.
     */
    private static boolean isLetterOrDigit(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }
}
