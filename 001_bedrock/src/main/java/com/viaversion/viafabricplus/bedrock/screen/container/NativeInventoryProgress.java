/*
 * Turns a laid-out box into the rectangles of a progress bar: an optional black drop shadow, a
 * background, and a value part whose width follows current over total. Flags in the node's
 * property_bag select durability, storage, rounding and shadow behaviour, and colors come from
 * node vectors with defaults. Edges are snapped to a grid of 1/scale. The quads are returned in
 * the order shadow, background, value, and Color.argb packs them into ints.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;

import java.util.ArrayList;
import java.util.List;

final class NativeInventoryProgress {
    private NativeInventoryProgress() {
    }

    static List<Quad> quads(final NativeUiLayout.Box box, final float opacity, final float scale) {
        final NativeUiScene.Node node = box.node();
        final JsonObject bag = node.has("property_bag") ? node.properties().getAsJsonObject("property_bag") : new JsonObject();
        final boolean storage = flag(bag, "is_storage_bar");
        final boolean durability = flag(bag, "is_durability");
        // A hidden bar yields an empty list before any input is checked. Durability bars use
        // touch_progress_bar_visible instead of progress_bar_visible.
        if (!node.flag(durability ? "touch_progress_bar_visible" : "progress_bar_visible", false)) return List.of();
        final float total = node.number("progress_bar_total_amount", 0F);
        final float current = node.number("progress_bar_current_amount", 0F);
        // A missing total defaults to 0, so a visible bar without one throws.
        if (!Float.isFinite(scale) || scale <= 0 || total <= 0 || current < 0) {
            throw new IllegalArgumentException("Unsupported native inventory progress input");
        }
        // The fill fraction is capped at 1, so current 12 of total 10 fills the bar exactly.
        final float percent = Math.min(current / total, 1F);
        final boolean shadow = flag(bag, "drop_shadow");
        final float x0 = box.bounds().x();
        final float y0 = box.bounds().y();
        // A shadow enlarges the area by one unit right and down. The background and value then
        // shrink back by one, which leaves the shadow showing as a one-unit edge.
        final float totalWidth = box.bounds().width() + (shadow ? 1 : 0);
        final float height = box.bounds().height() + (shadow ? 1 : 0);
        final float x0q = quantize(x0, scale);
        final float y0q = quantize(y0, scale);
        final float x2q = quantize(x0 + totalWidth, scale);
        final float y2q = quantize(y0 + height, scale);
        final List<Quad> quads = new ArrayList<>();
        if (shadow) quads.add(quad(x0q, y0q, x2q, y2q, new Color(0F, 0F, 0F, opacity)));
        final Color background = durability
            ? new Color(0F, 0F, 0F, opacity)
            : color(node, "secondary_color", 0.3F, 0.3F, 0.3F, opacity);
        quads.add(quad(x0q, y0q, x2q - (shadow ? 1 : 0), y2q - (shadow ? 1 : 0), background));
        float x1 = quantize(x0 + totalWidth * percent, scale);
        // With a shadow, the value edge is kept at least one unit left of the outer edge, so it
        // never covers the shadow strip.
        if (shadow && x2q - x1 < 1) x1 = x2q - 1;
        // This replaces the snapped edge with the raw x0 plus a whole-unit floor. For example,
        // width 13 at 0.5 gives x0 + 6.
        if (flag(bag, "round_value")) x1 = x0 + (float) Math.floor(totalWidth * percent);
        // Storage bars override both rules above. With width 10, percent 0.5 gives floor(5.5) = 5,
        // and percent 0 still fills 1 unit.
        if (storage) x1 = x0 + Math.min(totalWidth, (float) Math.floor((totalWidth - 1F) * percent + 1F));
        // The durability color runs from red to green. At 0.25 it is red 1, green 0.5; at 0.75 it
        // is red 0.5, green 1. full_storage_color is used only when the node defines it.
        final Color value = durability
            ? new Color(Math.min(1F, 2F - 2F * percent), Math.min(1F, 2F * percent), 0F, opacity)
            : storage && percent == 1F && node.has("full_storage_color")
            ? color(node, "full_storage_color", 1F, 0.4F, 0.4F, opacity)
            : color(node, "primary_color", 0F, 1F, 0F, opacity);
        quads.add(quad(x0q, y0q, x1, y2q - (shadow ? 1 : 0), value));
        return List.copyOf(quads);
    }

    private static boolean flag(final JsonObject bag, final String name) {
        final JsonElement element = bag.get(name);
        return element != null && element.isJsonPrimitive()
            && element.getAsJsonPrimitive().isBoolean() && element.getAsBoolean();
    }

    private static float quantize(final float value, final float scale) {
        // The cast truncates toward zero onto the 1/scale grid. For example, 10.7 at scale 2
        // becomes (int) 21.4 = 21, which gives 10.5.
        return (int) (value * scale) / scale;
    }

    private static Quad quad(final float x0, final float y0, final float x1, final float y1, final Color color) {
        return new Quad(new NativeUiLayout.Rect(x0, y0, x1 - x0, y1 - y0), color);
    }

    private static Color color(
        final NativeUiScene.Node node,
        final String name,
        final float red,
        final float green,
        final float blue,
        final float alpha
    ) {
        // Each channel reads vector component 0, 1 or 2 of the named property and falls back to
        // the given default.
        return new Color(
            NativeUiLayout.vector(node, name, 0, red),
            NativeUiLayout.vector(node, name, 1, green),
            NativeUiLayout.vector(node, name, 2, blue),
            alpha
        );
    }

    record Quad(NativeUiLayout.Rect bounds, Color color) {
    }

    record Color(float red, float green, float blue, float alpha) {
        int argb() {
            // Channels are clamped to [0, 1] before scaling, so out-of-range inputs cannot spill
            // into neighbouring bytes. For example, 0.3 becomes round(76.5) = 77.
            return Math.round(Math.clamp(alpha, 0F, 1F) * 255F) << 24
                | Math.round(Math.clamp(red, 0F, 1F) * 255F) << 16
                | Math.round(Math.clamp(green, 0F, 1F) * 255F) << 8
                | Math.round(Math.clamp(blue, 0F, 1F) * 255F);
        }
    }
}
