// Stand-in for the game's class net.minecraft.util.StringDecomposer: walks text, applying section-sign formatting codes.
package net.minecraft.util;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Style;

public final class StringDecomposer {
    private StringDecomposer() {
    }

    public static boolean iterateFormatted(final String text, final Style style, final FormattedCharSink sink) {
        return iterateFormatted(text, 0, style, sink);
    }

    public static boolean iterateFormatted(final String text, final int offset, final Style base, final FormattedCharSink sink) {
        Style style = base;
        for (int i = offset; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == ChatFormatting.PREFIX_CODE) {
                if (i + 1 >= text.length()) break;
                final ChatFormatting formatting = ChatFormatting.getByCode(text.charAt(i + 1));
                // applyFormat only adds the code; the game applies legacy format, where a colour
                // code also clears bold, italic and the other flags.
                if (formatting != null) style = formatting == ChatFormatting.RESET ? base : style.applyFormat(formatting);
                i++;
            } else if (Character.isHighSurrogate(c) && i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1))) {
                if (!sink.accept(i, style, Character.toCodePoint(c, text.charAt(i + 1)))) return false;
                i++;
            } else if (!sink.accept(i, style, c)) {
                return false;
            }
        }
        return true;
    }
}
