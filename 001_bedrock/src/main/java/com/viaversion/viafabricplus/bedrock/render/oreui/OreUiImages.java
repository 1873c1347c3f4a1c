/*
 * Turns bundle image paths into registered client textures on first use and caches them by path.
 * It also draws those textures either plainly or with CSS-style nine-slice border rules.
 * `texture`, `named` and the draw helpers read the `textures` map, which `close` empties after
 * releasing every registered texture. Once closed, `texture` lookups return null.
 */
package com.viaversion.viafabricplus.bedrock.render.oreui;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

public final class OreUiImages implements AutoCloseable {
    private final OreUiAssets assets;
    private final Map<String, Texture> textures = new HashMap<>();
    private boolean closed;

    public OreUiImages(OreUiAssets assets) {
        this.assets = assets;
    }

    public record Texture(Identifier id, int width, int height) {
    }

    /**
     * Finds the first PNG named `<name>-<hex>.png`, in the bundle's sorted image order. For
     * example, "button" matches "button-1a2b.png" but not "button-hover-1a2b.png", because the
     * rest of the path must be hex digits only. GIF images are never matched.
     */
    public Texture named(String name) {
        var prefix = "hbui/assets/" + name + "-";
        for (var path : assets.images()) {
            if (path.startsWith(prefix) && path.substring(prefix.length()).matches("[0-9a-f]+\\.png")) return texture(path);
        }
        return null;
    }

    public Texture texture(String path) {
        if (closed || path == null) return null;
        var texture = textures.get(path);
        if (texture != null) return texture;
        // Paths outside the bundle's registered images return null without reading anything.
        if (!assets.images().contains(path)) return null;
        try {
            var image = NativeImage.read(assets.image(path));
            // A random identifier gives every upload its own texture id, so one instance's
            // textures cannot clash with another's.
            var id = Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "oreui/" + UUID.randomUUID());
            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, image));
            texture = new Texture(id, image.getWidth(), image.getHeight());
            textures.put(path, texture);
            return texture;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * `widths` (on screen) and `slice` (in texture pixels) are both ordered top, right, bottom,
     * left. A 3x3 grid is built from screen edges `xs`/`ys` and texture edges `u`/`v`, and each
     * cell is drawn from its texture cell. Without `repeat`, each cell is stretched in a single
     * draw. With it, middle cells are tiled at a scaled tile size and the last tile is cropped.
     */
    public static void borderImage(GuiGraphicsExtractor graphics, Texture texture, float x, float y,
                                   float width, float height, int[] slice, float[] widths, boolean repeat, int argb) {
        if (texture == null || width <= 0 || height <= 0) return;
        // Each border width is capped at half the box, so opposite borders never overlap. For
        // example, a 10-high box with a top width of 8 uses 5.
        var top = Math.min(widths[0], height / 2);
        var right = Math.min(widths[1], width / 2);
        var bottom = Math.min(widths[2], height / 2);
        var left = Math.min(widths[3], width / 2);
        var xs = new float[]{x, x + left, x + width - right, x + width};
        var ys = new float[]{y, y + top, y + height - bottom, y + height};
        var u = new int[]{0, slice[3], texture.width - slice[1], texture.width};
        var v = new int[]{0, slice[0], texture.height - slice[2], texture.height};
        // Nine-slice: corners, edges and center, each tiled over its target area
        for (var row = 0; row < 3; row++) for (var column = 0; column < 3; column++) {
            var left0 = xs[column];
            var right0 = xs[column + 1];
            var top0 = ys[row];
            var bottom0 = ys[row + 1];
            var u0 = u[column];
            var u1 = u[column + 1];
            var v0 = v[row];
            var v1 = v[row + 1];
            // Skips cells that are empty on screen or in the texture, such as a zero slice on one
            // side.
            if (right0 <= left0 || bottom0 <= top0 || u1 <= u0 || v1 <= v0) continue;
            var pieceWidth = right0 - left0;
            var pieceHeight = bottom0 - top0;
            // Middle-column tile width is the texture cell width times a scale. The center cell
            // takes the scale from the top border (widths[0] / slice[0]), while the edge rows take
            // their own height ratio. For example, a top slice of 4 px drawn 8 px high gives scale
            // 2, so a 10 px wide middle cell tiles every 20 px.
            if (repeat && column == 1) pieceWidth = (u1 - u0) * (row == 1 ? ratio(widths[0], slice[0]) : (bottom0 - top0) / (v1 - v0));
            if (repeat && row == 1) pieceHeight = (v1 - v0) * (column == 1 ? ratio(widths[3], slice[3]) : (right0 - left0) / (u1 - u0));
            // The 1-pixel minimum keeps the tiling loops advancing even when a computed tile size
            // is zero.
            pieceWidth = Math.max(1f, pieceWidth);
            pieceHeight = Math.max(1f, pieceHeight);
            for (var startY = top0; startY < bottom0; startY += pieceHeight) {
                for (var startX = left0; startX < right0; startX += pieceWidth) {
                    var endX = Math.min(right0, startX + pieceWidth);
                    var endY = Math.min(bottom0, startY + pieceHeight);
                    // For a cropped final tile, the end UV moves only as far as the covered
                    // fraction. For example, 5 px covered of a 20 px tile spanning 10 texels ends
                    // 2.5 texels past u0.
                    blit(graphics, texture, startX, startY, endX, endY,
                        (float) u0 / texture.width, (float) v0 / texture.height,
                        (u0 + (u1 - u0) * (endX - startX) / pieceWidth) / texture.width,
                        (v0 + (v1 - v0) * (endY - startY) / pieceHeight) / texture.height,
                        argb);
                }
            }
        }
    }

    private static float ratio(float amount, int slice) {
        // Falls back to scale 1 when either value is non-positive, which also avoids dividing by a
        // zero slice.
        return slice > 0 && amount > 0 ? amount / slice : 1f;
    }

    public static void image(GuiGraphicsExtractor graphics, Texture texture, float x1, float y1, float x2, float y2, int argb) {
        if (texture == null) return;
        blit(graphics, texture, x1, y1, x2, y2, 0f, 0f, 1f, 1f, argb);
    }

    private static void blit(GuiGraphicsExtractor graphics, Texture texture, float x1, float y1, float x2, float y2,
                             float u1, float v1, float u2, float v2, int argb) {
        // Screen coordinates are rounded to whole pixels, and pieces that round to zero width or
        // height are not drawn.
        int left = Math.round(x1), right = Math.round(x2), top = Math.round(y1), bottom = Math.round(y2);
        if (left >= right || top >= bottom) return;
        graphics.innerBlit(RenderPipelines.GUI_TEXTURED, texture.id, left, right, top, bottom, u1, u2, v1, v2, argb);
    }

    @Override
    public void close() {
        // Repeated calls do nothing, so each texture is released only once.
        if (closed) return;
        closed = true;
        for (var texture : textures.values()) {
            Minecraft.getInstance().getTextureManager().release(texture.id);
        }
        textures.clear();
    }
}
