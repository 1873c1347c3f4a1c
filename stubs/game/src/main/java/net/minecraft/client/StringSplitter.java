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
            // Every code point is measured, formatting codes included, unlike the game's splitter,
            // which reads those codes as style changes.
            final int codepoint = text.codePointAt(i);
            width += this.widthProvider.getWidth(codepoint, Style.EMPTY);
            i += Character.charCount(codepoint);
        }
        return width;
    }

    public float stringWidth(final net.minecraft.network.chat.FormattedText text) {
        final float[] width = {0.0F};
        text.visit((style, part) -> {
            for (int i = 0; i < part.length(); ) {
                final int codepoint = part.codePointAt(i);
                width[0] += this.widthProvider.getWidth(codepoint, style);
                i += Character.charCount(codepoint);
            }
            return java.util.Optional.empty();
        }, Style.EMPTY);
        return width[0];
    }

    public float stringWidth(final net.minecraft.util.FormattedCharSequence text) {
        final float[] width = {0.0F};
        text.accept((index, style, codepoint) -> {
            width[0] += this.widthProvider.getWidth(codepoint, style);
            return true;
        });
        return width[0];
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
                // A word wider than maxWidth stays whole on a line of its own, unlike the game,
                // which breaks such a word across lines.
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
