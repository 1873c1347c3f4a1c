// Stand-in for the game's client class StringSplitter (plain).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Style;
import org.jspecify.annotations.Nullable;

public class StringSplitter {
    private final WidthProvider widthProvider;

    public StringSplitter(final WidthProvider widthProvider) {
        this.widthProvider = widthProvider;
    }

    public float width(final int codepoint, final Style style) {
        return this.widthProvider.getWidth(codepoint, style);
    }

    public float stringWidth(final @Nullable String text) {
        if (text == null) return 0.0F;
        float width = 0.0F;
        for (int i = 0; i < text.length(); ) {
            final int codepoint = text.codePointAt(i);
            width += this.widthProvider.getWidth(codepoint, Style.EMPTY);
            i += Character.charCount(codepoint);
        }
        return width;
    }

    public String plainHeadByWidth(final String text, final int maxWidth) {
        float width = 0.0F;
        for (int i = 0; i < text.length(); ) {
            final int codepoint = text.codePointAt(i);
            width += this.widthProvider.getWidth(codepoint, Style.EMPTY);
            if (width > maxWidth) return text.substring(0, i);
            i += Character.charCount(codepoint);
        }
        return text;
    }

    public List<String> splitLines(final String text, final int maxWidth) {
        final List<String> lines = new ArrayList<>();
        for (final String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (final String word : paragraph.split(" ", -1)) {
                final String candidate = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && this.stringWidth(candidate) > maxWidth) {
                    lines.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(candidate);
                }
            }
            lines.add(line.toString());
        }
        return lines;
    }

    @FunctionalInterface
    public interface WidthProvider {
        float getWidth(int codepoint, Style style);
    }
}
