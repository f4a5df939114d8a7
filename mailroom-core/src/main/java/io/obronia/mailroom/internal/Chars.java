/*
 * Character tests shared by Address, Attachment and Email when they check what they are given.
 */
package io.obronia.mailroom.internal;

/** Small character-class checks on strings. */
public final class Chars {

    private Chars() {
    }

    /** Whether the text is empty or holds only whitespace. */
    public static boolean isBlank(String s) {
        return s.isBlank();
    }

    /** Whether the text holds any control character, tab and line breaks included. */
    public static boolean hasControl(String s) {
        return s.chars().anyMatch(Character::isISOControl);
    }

    /** Whether the text holds a control character other than tab. */
    public static boolean hasControlExceptTab(String s) {
        return s.chars().anyMatch(c -> c != '\t' && Character.isISOControl(c));
    }

    /** Whether the text is non-empty and every character is visible ASCII, {@code !} to {@code ~}. */
    public static boolean isVisibleAscii(String s) {
        return !s.isEmpty() && s.chars().allMatch(c -> c >= '!' && c <= '~');
    }

    /** Whether the text is 1 to {@code max} ASCII letters, digits, {@code _} or {@code -}. */
    public static boolean isToken(String s, int max) {
        return !s.isEmpty() && s.length() <= max && s.chars().allMatch(c -> (c >= 'a' && c <= 'z')
                || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-');
    }
}
