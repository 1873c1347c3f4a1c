/*
 * Turns shaped text lines into GUI textures and draws them tinted. drawLine asks line() for a
 * texture, keyed by the identity of the Prepared object. On a miss, line() draws the glyph vector
 * in white on a Java2D image with a one pixel border, copies it into a NativeImage and registers
 * it with the texture manager under a random id. Every lookup that returns a line stamps it from
 * the shared uses counter. Once more than 256 lines are held, evictOldest releases the one with
 * the lowest stamp, and close releases them all.
 */
package com.viaversion.viafabricplus.bedrock.render.oreui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.textures.GpuSampler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Draws shaped OreUI lines: each line is rasterised once, white with antialiased coverage as
 * alpha, into a texture that is then tinted when drawn. The newest 256 lines keep their textures.
 */
public final class OreUiGlyphs implements AutoCloseable {
    /**
     * When a put takes the map above this size, one entry is evicted, so the map never holds more
     * than this many lines between calls.
     */
    private static final int MAX_LINES = 256;
    /**
     * Keyed by reference, not record equality: a Prepared that is equal but newly built misses and
     * is rasterised into a new texture.
     */
    private final Map<OreUiText.Prepared, Line> lines = new IdentityHashMap<>();
    /**
     * Stamp source; each hit or new line takes the next value, so a larger Line.used means more
     * recently drawn.
     */
    private long uses;

    public record Tint(float r, float g, float b, float a) {
        int argb() {
            // Channels are 0..1 floats packed as ARGB, e.g. Tint(1, 0.5, 0, 1) gives a=255, r=255,
            // g=round(127.5)=128, b=0, which is 0xFFFF8000.
            return channel(a) << 24 | channel(r) << 16 | channel(g) << 8 | channel(b);
        }

        private static int channel(final float value) {
            // Out-of-range values are clamped, e.g. -0.2 gives 0 and 1.5 gives 382 before
            // clamping, so 255.
            return Math.clamp(Math.round(value * 255), 0, 255);
        }
    }

    /**
     * A rasterised line: its texture id, its image size in shaping pixels including the one pixel
     * border, its baseline row and its last-use stamp.
     */
    private static final class Line {
        final Identifier texture;
        final int width;
        final int height;
        final float baseline;
        long used;

        Line(final Identifier texture, final int width, final int height, final float baseline) {
            this.texture = texture;
            this.width = width;
            this.height = height;
            this.baseline = baseline;
        }
    }

    /**
     * Draws the line with its top at y, vertically centred in lineHeight, in the current pose's
     * pixels. The sampler and the last flag are the caller's filtering wishes; the game's textured
     * GUI pipeline filters by itself.
     */
    public void drawLine(final GuiGraphicsExtractor graphics, final OreUiText.Prepared prepared, final float x, final float y,
                         final float size, final float lineHeight, final Tint tint, final GpuSampler sampler, final boolean snap) throws IOException {
        final Line line = line(prepared);
        // Empty or zero-size runs have no texture, and nothing is drawn.
        if (line == null) return;
        line.used = ++uses;
        // The line was shaped at shapingPixels per em; it is scaled to the requested size.
        final float scale = size / prepared.shapingPixels();
        final OreUiText.Run run = prepared.run();
        // Centres the run's ascent and descent in lineHeight, e.g. lineHeight 20, ascent 12,
        // descent 4, scale 0.5 gives y + (20 + 8 * 0.5) / 2 = y + 12.
        final float baseline = y + (lineHeight + (run.ascent() - run.descent()) * scale) / 2;
        final int x0 = Math.round(x);
        // Places the texture's top so its baseline row, scaled, lands on the computed baseline,
        // e.g. line.baseline 13 at scale 0.5 puts the top at round(baseline - 6.5).
        final int y0 = Math.round(baseline - line.baseline * scale);
        graphics.innerBlit(RenderPipelines.GUI_TEXTURED, line.texture, x0, x0 + Math.round(line.width * scale),
            y0, y0 + Math.round(line.height * scale), 0, 1, 0, 1, tint.argb());
    }

    private Line line(final OreUiText.Prepared prepared) {
        final Line cached = lines.get(prepared);
        if (cached != null) return cached;
        final OreUiText.Run run = prepared.run();
        // advanceX is in 1/64 pixel; 6400 gives 100 pixels, plus 2 for the border on each side, so
        // 102.
        final int width = (int) Math.ceil(run.advanceX() / 64f) + 2;
        final int height = (int) Math.ceil(run.ascent() + run.descent()) + 2;
        // Only the border remains, so nothing is cached; such a line is measured again on every
        // draw.
        if (width <= 2 || height <= 2) return null;
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D canvas = image.createGraphics();
        try {
            canvas.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            canvas.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            canvas.setColor(Color.WHITE);
            // Starts one pixel in, with the baseline at 1 + ascent, so antialiased edges stay
            // inside the border.
            canvas.drawGlyphVector(run.glyphs(), 1, 1 + run.ascent());
        } finally {
            canvas.dispose();
        }
        final NativeImage pixels = new NativeImage(width, height, false);
        for (int py = 0; py < height; py++) {
            // Every pixel of the native image is written, so its initial contents do not matter.
            for (int px = 0; px < width; px++) pixels.setPixel(px, py, image.getRGB(px, py));
        }
        // A random path gives every rasterised line its own id; the texture manager holds the
        // texture until it is released.
        final Identifier id = Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "oreui/" + UUID.randomUUID());
        Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, pixels));
        final Line line = new Line(id, width, height, 1 + run.ascent());
        // The new line gets the highest stamp, so the eviction that may follow never removes it.
        line.used = ++uses;
        lines.put(prepared, line);
        if (lines.size() > MAX_LINES) evictOldest();
        return line;
    }

    /**
     * A linear scan over at most MAX_LINES + 1 entries picks the smallest stamp; stamps are
     * unique, so there are no ties.
     */
    private void evictOldest() {
        Map.Entry<OreUiText.Prepared, Line> oldest = null;
        for (final Map.Entry<OreUiText.Prepared, Line> entry : lines.entrySet()) {
            if (oldest == null || entry.getValue().used < oldest.getValue().used) oldest = entry;
        }
        if (oldest != null) {
            // The GPU texture is released before the entry is dropped, so no registered texture is
            // left without its map entry.
            Minecraft.getInstance().getTextureManager().release(oldest.getValue().texture);
            lines.remove(oldest.getKey());
        }
    }

    @Override
    public void close() {
        // Empties the map while releasing each texture, so the instance can be used again
        // afterwards.
        for (final Iterator<Line> iterator = lines.values().iterator(); iterator.hasNext(); ) {
            Minecraft.getInstance().getTextureManager().release(iterator.next().texture);
            iterator.remove();
        }
    }
}
