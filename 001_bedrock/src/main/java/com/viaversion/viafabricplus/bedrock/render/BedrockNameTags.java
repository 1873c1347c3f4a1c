/*
 * Helpers for drawing Bedrock-style name tags: colour and scale adjustments, splitting a
 * multi-line name into positioned lines, and one background box shared by several text parts. The
 * capture calls collect Parts into one static list. beginCapture clears that list, sets the flag
 * and returns the list; capture appends to it; endCapture drops the flag. suppress sets a separate
 * flag that other code reads through suppressing(). These statics have no synchronization, and a
 * later beginCapture empties the list an earlier caller still holds.
 */
package com.viaversion.viafabricplus.bedrock.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

import org.joml.Matrix4f;

public final class BedrockNameTags {
    private static final int LINE_ADVANCE = 10;

    private BedrockNameTags() {
    }

    /**
     * With vanilla 0xFFFFFFFF, NORMAL mode on a non-see-through tag gives 0x20FFFFFF, and
     * SEE_THROUGH mode sets alpha to 0xFF; every other case keeps vanilla.
     */
    public static int foregroundColor(final boolean nativeContext, final boolean seeThrough, final Font.DisplayMode mode, final int vanilla) {
        if (!nativeContext) return vanilla;
        return !seeThrough && mode == Font.DisplayMode.NORMAL
                // Normal-mode text of a non-see-through tag gets a faint alpha; see-through text is forced opaque.
                ? (vanilla & 0x00FFFFFF) | 0x20000000
                : mode == Font.DisplayMode.SEE_THROUGH ? vanilla | 0xFF000000 : vanilla;
    }

    /**
     * A record scale of 1.0 gives 1.6 / 60, about 0.0267.
     */
    public static float pixelScale(final float recordScale) {
        return recordScale * 1.6f * (1.0f / 60.0f);
    }

    /**
     * For example, -4.5 becomes 4.5, then 4, then -4.0; 3.5 becomes -3.5, then -3, then 3.0.
     */
    public static float centerX(final float javaCenter) {
        // Truncates the center offset to whole pixels.
        return -(float) (int) -javaCenter;
    }

    /**
     * Zero or one row gives no lift; three rows give 2 × 0.125 = 0.25.
     */
    public static double rowLift(final int rows) {
        return Math.max(0, rows - 1) * 0.125D;
    }

    /**
     * An empty name yields no lines, and a name without newlines yields one line at the baseline.
     * Otherwise each styled segment is split at '\n' with its style kept, empty rows are dropped,
     * and the remaining rows sit 10 apart: "a\n\nb" at baseline 0 gives "a" at 0 and "b" at 10.
     */
    public static List<Line> layout(final Component name, final int baseline) {
        if (name.getString().isEmpty()) return List.of();
        if (!name.getString().contains("\n")) return List.of(new Line(name, baseline));
        final List<MutableComponent> rows = new ArrayList<>();
        // One open row is seeded for the visitor to append into; each newline opens another.
        rows.add(Component.empty());
        name.visit((style, text) -> {
            int start = 0;
            for (int index = 0; index < text.length(); index++) {
                if (text.charAt(index) == '\n') {
                    append(rows.getLast(), text.substring(start, index), style);
                    rows.add(Component.empty());
                    start = index + 1;
                }
            }
            append(rows.getLast(), text.substring(start), style);
            // Returning empty makes visit continue through every segment.
            return Optional.empty();
        }, Style.EMPTY);
        rows.removeIf(row -> row.getString().isEmpty());
        final List<Line> lines = new ArrayList<>(rows.size());
        for (int index = 0; index < rows.size(); index++) lines.add(new Line(rows.get(index), baseline + index * LINE_ADVANCE));
        return List.copyOf(lines);
    }

    private static void append(final MutableComponent line, final String text, final Style style) {
        if (!text.isEmpty()) line.append(Component.literal(text).setStyle(style));
    }

    /**
     * Pads one unit left and top and assumes 9 units of text height: parts at (0, 0) width 20 and
     * (-5, 10) width 30 give (-6, -1, 25, 19). An empty list returns the extreme starting values.
     */
    public static Box sharedBackground(final List<Part> parts) {
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (final var part : parts) {
            x0 = Math.min(x0, part.x() - 1.0f);
            x1 = Math.max(x1, part.x() + part.width());
            y0 = Math.min(y0, part.y() - 1.0f);
            y1 = Math.max(y1, part.y() + 9.0f);
        }
        return new Box(x0, y0, x1, y1);
    }

    public record Line(Component text, int baseline) {
    }

    public record Part(Matrix4f pose, float x, float y, int width, int color, Font.DisplayMode mode, int light) {
    }

    public record Box(float x0, float y0, float x1, float y1) {
    }

    private static final List<Part> CAPTURED = new ArrayList<>();
    private static boolean capturing;
    private static boolean suppressing;

    public static boolean capturing() {
        return capturing;
    }

    public static boolean suppressing() {
        return suppressing;
    }

    public static void capture(final Part part) {
        CAPTURED.add(part);
    }

    /**
     * The returned list is the shared static one, so later capture calls fill it directly.
     */
    public static List<Part> beginCapture() {
        CAPTURED.clear();
        capturing = true;
        return CAPTURED;
    }

    public static void endCapture() {
        capturing = false;
    }

    public static void suppress(final boolean value) {
        suppressing = value;
    }
}
