/*
 * Masks email addresses for logs and exception messages: the local part keeps its first character
 * and the rest becomes ***, while the domain stays readable. A masked address is masked again to
 * itself, so text that passes through several layers is never changed twice.
 */
package io.obronia.mailroom.internal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Renders addresses so that they are never shown in full. */
public final class Masking {

    /** A local part of letters, digits and the symbols Address allows, then a dotted domain. */
    private static final Pattern ADDRESS = Pattern.compile(
            "[A-Za-z0-9.!#$%&'*+/=?^_`{|}~-]+@([A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?"
                    + "(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)*)");

    private Masking() {
    }

    /** The address with its local part hidden: {@code ada@example.com} gives {@code a***@example.com}. */
    public static String address(String address) {
        int at = address.lastIndexOf('@');
        return address.charAt(0) + "***" + address.substring(at);
    }

    /** The text with every address in it masked as {@link #address(String)} does; the rest is kept. */
    public static String addressesIn(String text) {
        Matcher m = ADDRESS.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(address(m.group())));
        }
        return m.appendTail(out).toString();
    }
}
