package net.draberia.viabedrock.api.util;

/**
 * Helpers for strings put into Java resource locations.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * The text with every character that a resource location path may not hold (anything but
     * a-z, 0-9, "_", "-", ".", "/") replaced by "_", and upper case letters lowered:
     * "Geyser:Bow" becomes "geyser_bow".
     */
    public static String makeIdentifierValueSafe(final String text) {
        final StringBuilder safe = new StringBuilder(text.length());
        for (final char c : text.toCharArray()) {
            final char lower = Character.toLowerCase(c);
            safe.append(lower >= 'a' && lower <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || c == '/' ? lower : '_');
        }
        return safe.toString();
    }

}
