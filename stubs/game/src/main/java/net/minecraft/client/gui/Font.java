// Stand-in for the game's client class Font (plain).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;
    /**
     * Every glyph is 6 wide and a space is 4, whatever the style, unlike the game, which measures
     * each glyph from its loaded fonts.
     */
    private final StringSplitter splitter = new StringSplitter((codepoint, style) -> codepoint == ' ' ? 4.0F : 6.0F);

    public StringSplitter getSplitter() {
        return this.splitter;
    }

    public int width(final String text) {
        return (int) Math.ceil(this.splitter.stringWidth(text));
    }

    public int width(final Component text) {
        return this.width(text.getString());
    }

    public int width(final FormattedCharSequence text) {
        final float[] width = {0.0F};
        text.accept((index, style, codepoint) -> {
            width[0] += this.splitter.width(codepoint, style);
            return true;
        });
        return (int) Math.ceil(width[0]);
    }

    public String plainSubstrByWidth(final String text, final int maxWidth) {
        return this.splitter.plainHeadByWidth(text, maxWidth);
    }

    public List<FormattedCharSequence> split(final Component text, final int maxWidth) {
        final List<FormattedCharSequence> lines = new ArrayList<>();
        for (final String line : this.splitter.splitLines(text.getString(), maxWidth)) lines.add(FormattedCharSequence.forward(line, text.getStyle()));
        return lines;
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}
