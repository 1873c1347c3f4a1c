package com.viaversion.viafabricplus.bedrock.render.oreui;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Shapes text in the bundled OreUI faces with the JDK's layout engine (kerning, ligatures and
 * right-to-left runs included). Advances are in 1/64 pixel at the size it was shaped at.
 */
public final class OreUiText implements AutoCloseable {
    private static final FontRenderContext CONTEXT = new FontRenderContext(null, true, true);
    private final OreUiAssets assets;
    private final Map<OreUiAssets.Face, Font> fonts = new HashMap<>();

    private OreUiText(final OreUiAssets assets) {
        this.assets = assets;
    }

    public static OreUiText bundled() throws IOException {
        return new OreUiText(OreUiAssets.bundled());
    }

    public OreUiAssets assets() {
        return assets;
    }

    /** One shaped line: its glyphs, the pen advance in 1/64 px, and the font's ascent and descent. */
    public record Run(GlyphVector glyphs, int advanceX, float ascent, float descent) {
    }

    /** A line shaped at shapingPixels pixels per em. */
    public record Prepared(Run run, int shapingPixels) {
    }

    /** Shapes with the face's default features; right to left for Arabic locales. */
    public Prepared prepareDefault(final OreUiAssets.Face face, final int pixels, final String text, final String lang) throws IOException {
        final Font font = font(face).deriveFont((float) pixels);
        final char[] chars = text.toCharArray();
        final int flags = lang.startsWith("ar") ? Font.LAYOUT_RIGHT_TO_LEFT : Font.LAYOUT_LEFT_TO_RIGHT;
        final GlyphVector glyphs = font.layoutGlyphVector(CONTEXT, chars, 0, chars.length, flags);
        final LineMetrics metrics = font.getLineMetrics(text, CONTEXT);
        final int advance = Math.round((float) glyphs.getGlyphPosition(glyphs.getNumGlyphs()).getX() * 64);
        return new Prepared(new Run(glyphs, advance, metrics.getAscent(), metrics.getDescent()), pixels);
    }

    private synchronized Font font(final OreUiAssets.Face face) throws IOException {
        Font font = fonts.get(face);
        if (font == null) {
            try {
                font = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(assets.font(face)));
            } catch (final FontFormatException invalid) {
                throw new IOException("Invalid OreUI font " + face.file(), invalid);
            }
            fonts.put(face, font);
        }
        return font;
    }

    @Override
    public synchronized void close() throws IOException {
        fonts.clear();
    }
}
