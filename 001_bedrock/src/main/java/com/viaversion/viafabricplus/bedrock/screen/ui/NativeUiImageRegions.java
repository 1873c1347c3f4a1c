/*
 * Turns an image node plus its layout bounds into rectangles, each pairing a screen area with a
 * texture area. The public entry reads the source rectangle from the node's uv and uv_size. The
 * package-level overload then builds one of three shapes: a tiled grid when tiled is set without
 * nine-slice or clipping, a single rectangle that may be fitted, filled or clipped, or up to nine
 * nine-slice cells. The single and nine-slice paths share clip and clipFraction, and any region
 * with a non-finite coordinate is dropped before the list is returned.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class NativeUiImageRegions {
    /**
     * Cells as {column, row} of the nine-slice grid: corners first, then edges, and the center
     * last. The result list keeps this order.
     */
    private static final int[][] ORDER = {
        {0, 0}, {2, 0}, {0, 2}, {2, 2},
        {0, 1}, {1, 0}, {2, 1}, {1, 2}, {1, 1}
    };
    /**
     * Above this tile count, tiles returns one stretched region instead of a grid.
     */
    private static final int MAX_TILES = 1024;

    private NativeUiImageRegions() {
    }

    /**
     * uv defaults to 0,0 and uv_size to the full texture size, so a node without them maps the
     * whole texture.
     */
    public static List<Region> regions(NativeUiScene.Node node, NativeUiLayout.Rect bounds, int textureWidth, int textureHeight) {
        return regions(node, bounds, new Source(
            NativeUiLayout.vector(node, "uv", 0, 0.0f),
            NativeUiLayout.vector(node, "uv", 1, 0.0f),
            NativeUiLayout.vector(node, "uv_size", 0, textureWidth),
            NativeUiLayout.vector(node, "uv_size", 1, textureHeight)
        ));
    }

    /**
     * Returns an immutable list. It is empty when the source has no positive width or height, when
     * the node is clipped with a ratio of exactly 1, or when every region is non-finite. Throws
     * IllegalArgumentException for a nine-slice border outside 0..16384.
     */
    static List<Region> regions(NativeUiScene.Node node, NativeUiLayout.Rect bounds, Source source) {
        float u = source.u(), v = source.v(), textureWidth = source.width(), textureHeight = source.height();
        if (textureWidth <= 0 || textureHeight <= 0) return List.of();
        // Directions become codes 1 to 5, which clip, retainedBorder and discardedBorder share;
        // any other value means no clipping.
        int clip = switch (node.string("clip_direction", "none")) {
            case "left" -> 1;
            case "right" -> 2;
            case "up" -> 3;
            case "down" -> 4;
            case "center" -> 5;
            default -> 0;
        };
        float ratio = node.number("clip_ratio", 0.0f);
        if (clip != 0 && ratio == 1.0f) return List.of();
        boolean pixelPerfect = node.flag("clip_pixelperfect", true);
        // nine_slice takes precedence over nineslice_size when both are present.
        JsonElement slice = node.get(node.has("nine_slice") ? "nine_slice" : "nineslice_size");
        float width = bounds.width(), height = bounds.height();
        // tiles returns null when the node is not tiled, so control falls through to the plain
        // path.
        if (slice == null && clip == 0) {
            List<Region> tiles = tiles(node, bounds, u, v, textureWidth, textureHeight);
            if (tiles != null) return tiles;
        }
        // Fit and fill apply only to unsliced images whose clip has no effect; !(ratio > 0) also
        // treats a NaN ratio as no clip.
        if (slice == null && (clip == 0 || !(ratio > 0.0f)) && node.flag("keep_ratio", true)) {
            if (node.flag("fill", false) && width > 0.0f && height > 0.0f) {
                // "fill" covers the bounds and crops the source texture.
                float scale = Math.max(width / textureWidth, height / textureHeight);
                // Example: bounds 100x50 and a 64x64 source give scale 1.5625, a 64x32 crop, and v
                // moved down by 16.
                float croppedWidth = width / scale;
                float croppedHeight = height / scale;
                u += (textureWidth - croppedWidth) / 2.0f;
                v += (textureHeight - croppedHeight) / 2.0f;
                textureWidth = croppedWidth;
                textureHeight = croppedHeight;
            } else {
                // Fits inside the bounds: bounds 100x50 and a 64x64 source give scale 0.78125 and
                // a 50x50 image, which the centering below offsets by 25 on x.
                float scale = Math.min(width / textureWidth, height / textureHeight);
                width = textureWidth * scale;
                height = textureHeight * scale;
            }
        }
        // Centers a fitted image in the bounds; when width and height are unchanged the offsets
        // are zero.
        float x = bounds.x() + (bounds.width() - width) / 2.0f;
        float y = bounds.y() + (bounds.height() - height) / 2.0f;
        if (slice == null) {
            Region region = new Region(x, y, x + width, y + height, u, v, u + textureWidth, v + textureHeight);
            region = clip == 0 || !(ratio > 0.0f) ? region : clip(region, clip, ratio, pixelPerfect);
            return region.finite() ? List.of(region) : List.of();
        }
        float[] borders = new float[4];
        // A four-element array gives the left, top, right and bottom borders, and a single number
        // gives all four; any other form leaves every border at zero.
        if (slice.isJsonArray() && slice.getAsJsonArray().size() == 4) {
            for (int i = 0; i < 4; ++i) borders[i] = slice.getAsJsonArray().get(i).getAsFloat();
        } else if (slice.isJsonPrimitive() && slice.getAsJsonPrimitive().isNumber()) {
            Arrays.fill(borders, slice.getAsFloat());
        }
        for (float border : borders) {
            if (!Float.isFinite(border) || border < 0.0f || border > 16384.0f) {
                throw new IllegalArgumentException("Invalid native UI nine-slice");
            }
        }
        // A zero side must not keep the corresponding texture border.
        if (width == 0.0f) { borders[0] = 0.0f; borders[2] = 0.0f; }
        if (height == 0.0f) { borders[1] = 0.0f; borders[3] = 0.0f; }
        float baseWidth = NativeUiLayout.vector(node, "base_size", 0, 0.0f);
        float baseHeight = NativeUiLayout.vector(node, "base_size", 1, 0.0f);
        // Without a usable base_size, borders are taken in source units.
        if (baseWidth == 0.0f || baseHeight == 0.0f) {
            baseWidth = textureWidth;
            baseHeight = textureHeight;
        }
        // Screen grid edges: cell (c, r) spans dx[c]..dx[c+1] and dy[r]..dy[r+1], and sx, sy give
        // the matching texture splits.
        float[] dx = {x, x + borders[0], x + width - borders[2], x + width};
        float[] dy = {y, y + borders[1], y + height - borders[3], y + height};
        // Nine-slice sizes are in base_size units; the source borders are scaled to the UV size.
        float[] sx = {u, u + borders[0] * textureWidth / baseWidth, u + textureWidth - borders[2] * textureWidth / baseWidth, u + textureWidth};
        // Example: uv_size 32 wide, base_size 16 and a left border of 4 put the texture split at u
        // + 8, while the screen split stays at x + 4.
        float[] sy = {v, v + borders[1] * textureHeight / baseHeight, v + textureHeight - borders[3] * textureHeight / baseHeight, v + textureHeight};
        List<Region> result = new ArrayList<>(9);
        for (int[] cell : ORDER) {
            Region slot = new Region(dx[cell[0]], dy[cell[1]], dx[cell[0] + 1], dy[cell[1] + 1],
                sx[cell[0]], sy[cell[1]], sx[cell[0] + 1], sy[cell[1] + 1]);
            // Without clipping, or with a zero ratio, all nine cells are kept unclipped.
            if (clip == 0 || ratio == 0.0f) { result.add(slot); continue; }
            // Corners are only kept on the retained side; edges and the center are clipped per cell.
            if (cell[0] == 1 || cell[1] == 1) {
                // For a left clip, the left edge stays whole, the top and bottom edges and the
                // center are clipped, and the right edge is dropped. A center clip keeps no corner
                // and clips every edge.
                if (ratio > 0.0f && retainedBorder(cell, clip)) result.add(slot);
                else if (cell[0] == 1 && cell[1] == 1 || ratio > 0.0f && !discardedBorder(cell, clip))
                    result.add(clip(slot, clip, ratio, pixelPerfect));
            } else if (ratio > 0.0f && retainedBorder(cell, clip)) {
                result.add(slot);
            }
        }
        // Drops cells made non-finite, for example a zero-extent source cell whose pixel-perfect
        // fraction divides zero by zero.
        result.removeIf(region -> !region.finite());
        return List.copyOf(result);
    }

    /**
     * Returns null when tiled is absent, not a primitive, false, not x, y or xy in any case, or
     * when the bounds are empty. Otherwise the tiles start at the top-left of the bounds, with no
     * fitting or centering.
     */
    private static List<Region> tiles(NativeUiScene.Node node, NativeUiLayout.Rect bounds, float u, float v, float textureWidth, float textureHeight) {
        // Only used for plain images without nine-slice or clipping.
        JsonElement tiled = node.get("tiled");
        if (tiled == null || !tiled.isJsonPrimitive()) return null;
        String axes = tiled.getAsJsonPrimitive().isBoolean() ? (tiled.getAsBoolean() ? "xy" : "") : tiled.getAsString().toLowerCase(Locale.ROOT);
        if (!Set.of("xy", "x", "y").contains(axes) || bounds.width() <= 0.0f || bounds.height() <= 0.0f)
            return null;
        // An untiled axis uses one tile as long as the bounds, so the texture stretches along that
        // axis.
        float tileWidth = axes.contains("x") ? textureWidth : bounds.width();
        float tileHeight = axes.contains("y") ? textureHeight : bounds.height();
        double count = Math.ceil(bounds.width() / tileWidth) * Math.ceil(bounds.height() / tileHeight);
        if (count > MAX_TILES) { // Avoid creating an unbounded number of components for one malformed image.
            return List.of(new Region(bounds.x(), bounds.y(), bounds.x() + bounds.width(), bounds.y() + bounds.height(),
                u, v, u + textureWidth, v + textureHeight));
        }
        List<Region> result = new ArrayList<>();
        for (float y = 0; y < bounds.height(); y += tileHeight) {
            float h = Math.min(tileHeight, bounds.height() - y);
            for (float x = 0; x < bounds.width(); x += tileWidth) {
                // The last row and column are cut short and sample a matching share of the
                // texture: 100-wide bounds with 32-wide tiles end in a 4-wide tile mapped to
                // u..u+4.
                float w = Math.min(tileWidth, bounds.width() - x);
                result.add(new Region(bounds.x() + x, bounds.y() + y, bounds.x() + x + w, bounds.y() + y + h,
                    u, v, u + textureWidth * w / tileWidth, v + textureHeight * h / tileHeight));
            }
        }
        return List.copyOf(result);
    }

    /**
     * True for the grid column or row on the side the clip direction keeps; center and unknown
     * directions keep none.
     */
    private static boolean retainedBorder(int[] cell, int direction) {
        return switch (direction) {
            case 1 -> cell[0] == 0; // left
            case 2 -> cell[0] == 2; // right
            case 3 -> cell[1] == 0; // up
            case 4 -> cell[1] == 2; // down
            default -> false;
        };
    }

    /**
     * The opposite side, whose cells are dropped; false for center and unknown directions.
     */
    private static boolean discardedBorder(int[] cell, int direction) {
        return switch (direction) {
            case 1 -> cell[0] == 2;
            case 2 -> cell[0] == 0;
            case 3 -> cell[1] == 2;
            case 4 -> cell[1] == 0;
            default -> false;
        };
    }

    /**
     * Keeps a 1 - amount share along each clipped axis and shifts screen and texture by the same
     * fraction, so the texture is cropped rather than squashed. Left and up keep the start, right
     * and down keep the end, and center trims amount/2 from both sides of both axes.
     */
    private static Region clip(Region region, int direction, float ratio, boolean pixelPerfect) {
        float textureWidth = region.u1() - region.u0();
        float textureHeight = region.v1() - region.v0();
        float amountX = direction == 1 || direction == 2 || direction == 5 ? clipFraction(ratio, textureWidth, pixelPerfect) : 0.0f;
        float amountY = direction == 3 || direction == 4 || direction == 5 ? clipFraction(ratio, textureHeight, pixelPerfect) : 0.0f;
        // Offset of the kept part, as a fraction of the region.
        float startX = direction == 2 ? amountX : direction == 5 ? amountX / 2.0f : 0.0f;
        float startY = direction == 4 ? amountY : direction == 5 ? amountY / 2.0f : 0.0f;
        float width = region.x1() - region.x0(), height = region.y1() - region.y0();
        float x0 = region.x0() + width * startX, y0 = region.y0() + height * startY;
        float u0 = region.u0() + textureWidth * startX, v0 = region.v0() + textureHeight * startY;
        return new Region(x0, y0, x0 + (width - width * amountX), y0 + (height - height * amountY),
            u0, v0, u0 + (textureWidth - textureWidth * amountX), v0 + (textureHeight - textureHeight * amountY));
    }

    /**
     * With pixel-perfect clipping, the removed share is rounded down to whole source units: ratio
     * 0.3 over 16 units floors 4.8 to 4 and removes 0.25. Otherwise the ratio is used as is.
     */
    private static float clipFraction(float ratio, float textureExtent, boolean pixelPerfect) {
        return pixelPerfect ? (float) Math.floor(ratio * textureExtent) / textureExtent : ratio;
    }

    /**
     * Source rectangle in texture units, as read from uv and uv_size.
     */
    record Source(float u, float v, float width, float height) {}

    /**
     * Screen corners x0,y0 to x1,y1 paired with texture corners u0,v0 to u1,v1, both in
     * unnormalized units.
     */
    public record Region(float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1) {
        boolean finite() {
            return Float.isFinite(x0) && Float.isFinite(y0) && Float.isFinite(x1) && Float.isFinite(y1)
                && Float.isFinite(u0) && Float.isFinite(v0) && Float.isFinite(u1) && Float.isFinite(v1);
        }
    }
}
