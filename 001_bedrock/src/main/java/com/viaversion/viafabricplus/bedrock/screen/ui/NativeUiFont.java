package com.viaversion.viafabricplus.bedrock.screen.ui;

/**
 * Label text metrics in native UI units: the font scale of a node, how wide its lines may be,
 * its line height and where a line's origin lands on the device pixel grid.
 */
public final class NativeUiFont {
    /** The game font's line height in unscaled units. */
    private static final float LINE_HEIGHT = 9;

    private NativeUiFont() {
    }

    public record Origin(float x, float y) {
    }

    /** font_size names a step (normal 1, large 1.5, extra_large 2), times font_scale_factor. */
    public static float scale(final NativeUiScene.Node node) {
        final float size = switch (node.string("font_size", "normal")) {
            case "large" -> 1.5f;
            case "extra_large" -> 2f;
            default -> 1f;
        };
        return size * node.number("font_scale_factor", 1);
    }

    /** The wrap bound in unscaled advances for a box this wide; 0 at zero scale. */
    public static int wrapWidth(final NativeUiScene.Node node, final float width) {
        final float scale = scale(node);
        return scale <= 0 ? 0 : Math.max(0, (int) Math.floor(width / scale + 0.001f));
    }

    /** An unscaled line width from its advances; the scale does not change it. */
    public static float lineWidth(final float advances, final float scale) {
        return advances;
    }

    /** font_line_height when the program set it, else the game font's. */
    public static float lineHeight(final NativeUiScene.Node node) {
        return node.number("font_line_height", LINE_HEIGHT);
    }

    /** How many whole lines fit the height, at least one; max_lines caps it when set. */
    public static int visibleLines(final NativeUiScene.Node node, final float height) {
        final float line = lineHeight(node) * scale(node);
        int lines = line <= 0 ? 0 : Math.max(1, (int) Math.floor(height / line + 0.001f));
        final int max = (int) node.number("max_lines", 0);
        return max > 0 ? Math.min(lines, max) : lines;
    }

    /** The size of a label whose widest line has this unscaled width. */
    public static NativeUiLayout.Size intrinsic(final NativeUiScene.Node node, final float width, final int lines) {
        final float scale = scale(node);
        return new NativeUiLayout.Size(width * scale, visible(node, lines) * lineHeight(node) * scale);
    }

    /** The size of a label wrapped inside the given width. */
    public static NativeUiLayout.Size constrained(final NativeUiScene.Node node, final float width, final int lines) {
        return new NativeUiLayout.Size(width, visible(node, lines) * lineHeight(node) * scale(node));
    }

    private static int visible(final NativeUiScene.Node node, final int lines) {
        final int max = (int) node.number("max_lines", 0);
        return max > 0 ? Math.min(lines, max) : lines;
    }

    /** Centres a line of unrounded width in the box, snapped to whole device pixels. */
    public static float msdfCenterOffset(final float boxWidth, final float lineWidth, final float scale, final int uiScale) {
        return Math.round((boxWidth - lineWidth) / 2 * uiScale) / (float) uiScale;
    }

    /**
     * With font_origin_snap (the default) the origin goes to the device pixel grid, in steps of
     * font_origin_scale pixels when the font asks for coarser ones.
     */
    public static Origin origin(final NativeUiScene.Node node, final float x, final float y, final float scale, final int uiScale) {
        if (!node.flag("font_origin_snap", true)) return new Origin(x, y);
        final float step = Math.max(1, node.number("font_origin_scale", 1)) / uiScale;
        return new Origin(Math.round(x / step) * step, Math.round(y / step) * step);
    }
}
