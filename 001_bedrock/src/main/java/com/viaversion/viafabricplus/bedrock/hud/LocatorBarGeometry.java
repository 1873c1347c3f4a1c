/*
 * Works out where and how the locator bar background is drawn, caching the result until the UI
 * program, spectator state or GUI size changes. resolve uses a fixed fallback rectangle unless the
 * pack customizes ui/hud_screen.json; in that case it resolves the pack's
 * experience-bar-and-hotbar tree, lays it out and takes the box whose renderer is locator_bar.
 * borders separately reads nine-slice sizes from the pack's locator_bg.json metadata. clear only
 * forgets the cached inputs, so the next call resolves again.
 */
package com.viaversion.viafabricplus.bedrock.hud;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.api.resourcepack.ui.HudFactoryUi;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;

/**
 * Resolves the active Bedrock pack's locator bar geometry whenever the UI
 * program, spectator state or viewport size changes, and caches the result
 * for the per-frame renderer.
 */
final class LocatorBarGeometry {

    /**
     * Renderer names passed to NativeUiScene.parse when building the scene from the resolved tree.
     */
    private static final Set<String> RENDERERS = Set.of("locator_bar", "horse_jump_renderer", "dash_renderer", "hotbar_slots_renderer");

    private Inputs previous;
    private Geometry geometry;

    Geometry geometry(final JsonUiProgram program, final boolean spectator, final int width, final int height) {
        final Inputs inputs = new Inputs(program, spectator, width, height);
        // Inputs is a record, so any change to the program, spectator flag, width or height
        // triggers a fresh resolve.
        if (!inputs.equals(previous)) {
            geometry = resolve(inputs);
            previous = inputs;
        }
        return geometry;
    }

    void clear() {
        previous = null;
    }

    private static Geometry resolve(final Inputs inputs) {
        final float width = LocatorBarProjection.barWidth(inputs.spectator());
        // Centres a 5-unit-tall bar 30 units above the bottom; on a 427 by 240 GUI, a bar of width
        // w gets x (427 - w) / 2 and y 210.
        final NativeUiLayout.Rect fallback = new NativeUiLayout.Rect((inputs.width() - width) / 2.0F, inputs.height() - 30.0F, width, 5.0F);
        final Borders borders = borders(inputs.program());
        // Without a program, or when the pack leaves hud_screen.json alone, the fallback rectangle
        // is used at full opacity.
        if (inputs.program() == null || !inputs.program().customizes("ui/hud_screen.json")) {
            return new Geometry(fallback, 1.0F, borders);
        }

        // Resolve the pack's experience bar and hotbar tree with desktop HUD bindings,
        // then lay it out to find the locator bar.
        final HudFactoryUi bindings = new HudFactoryUi("", "", Map.of(
            "$desktop_screen", new JsonPrimitive(true),
            "$pocket_screen", new JsonPrimitive(false),
            "$xp_control_offset", pair(0, -13),
            "#is_spectator_mode", new JsonPrimitive(inputs.spectator()),
            "#hotbar_with_locator_bar", new JsonPrimitive(true),
            "#hotbar_grid_dimensions", pair(9, 1)
        )) {
        };
        try {
            final JsonUiProgram.Resolution resolution = inputs.program().resolve("hud.exp_progress_bar_and_hotbar", bindings);
            final JsonObject root = resolution.root();
            // A missing root or any unresolved template also falls back rather than laying out a
            // partial tree.
            if (root == null || !resolution.missingTemplates().isEmpty()) {
                return new Geometry(fallback, 1.0F, borders);
            }
            // Give the hotbar its fixed 9-slot size.
            pinHotbar(root);
            final JsonObject document = new JsonObject();
            document.addProperty("format", 1);
            document.add("root", root);
            final NativeUiScene scene = NativeUiScene.parse(document, RENDERERS);
            final NativeUiLayout.Box box =
                new NativeUiLayout(node -> new NativeUiLayout.Size(0.0F, 0.0F))
                    .layout(scene.root(), inputs.width(), inputs.height(), Map.of());
            final NativeUiLayout.Box locator = locator(box);
            if (locator == null) {
                // A pack whose tree has no locator_bar renderer gets a zero rectangle with alpha
                // 0, so nothing is drawn.
                return Geometry.HIDDEN;
            }
            final NativeUiLayout.Rect rect = locator.bounds();
            // The node's alpha defaults to 1 and is clamped to 0..1; the rectangle is then moved
            // down by one unit.
            final float alpha = Math.clamp(locator.node().number("alpha", 1.0F), 0.0F, 1.0F);
            return new Geometry(
                new NativeUiLayout.Rect(rect.x(), rect.y() + 1.0F, rect.width(), rect.height()),
                alpha,
                borders
            );
        } catch (final RuntimeException unsupported) {
            return new Geometry(fallback, 1.0F, borders);
        }
    }

    /**
     * Reads nineslice_size, or nine_slice when that key is absent, plus an optional base_size that
     * defaults to 0 by 0; missing metadata, bad values or parse errors give the default borders.
     */
    static Borders borders(final JsonUiProgram program) {
        if (program == null) {
            return Borders.DEFAULT;
        }
        final byte[] metadata = program.textures().get("textures/ui/locator_bg.json");
        if (metadata == null) {
            return Borders.DEFAULT;
        }
        try {
            final JsonObject root = JsonParser.parseString(new String(metadata, StandardCharsets.UTF_8)).getAsJsonObject();
            final float[] sides = sides(root.get(root.has("nineslice_size") ? "nineslice_size" : "nine_slice"));
            if (sides == null) {
                return Borders.DEFAULT;
            }
            final float[] base = size(root.get("base_size"));
            return new Borders(sides[0], sides[1], sides[2], sides[3], base == null ? 0.0F : base[0], base == null ? 0.0F : base[1]);
        } catch (final RuntimeException invalid) {
            return Borders.DEFAULT;
        }
    }

    /**
     * A single number fills all four sides, so 3 gives [3, 3, 3, 3]; a four-element array is taken
     * in order; each value must be finite and within 0..16384, otherwise null.
     */
    private static float[] sides(final JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        final float[] sides = new float[4];
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            final float side = element.getAsFloat();
            Arrays.fill(sides, side);
        } else if (element.isJsonArray() && element.getAsJsonArray().size() == 4) {
            for (int index = 0; index < 4; index++) {
                sides[index] = element.getAsJsonArray().get(index).getAsFloat();
            }
        } else {
            return null;
        }
        for (final float side : sides) {
            if (!Float.isFinite(side) || side < 0.0F || side > 16_384.0F) {
                return null;
            }
        }
        return sides;
    }

    /**
     * Same shape rules for a width and height pair, except that each value must be strictly
     * positive.
     */
    private static float[] size(final JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        final float[] size = new float[2];
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            final float value = element.getAsFloat();
            Arrays.fill(size, value);
        } else if (element.isJsonArray() && element.getAsJsonArray().size() == 2) {
            for (int index = 0; index < 2; index++) {
                size[index] = element.getAsJsonArray().get(index).getAsFloat();
            }
        } else {
            return null;
        }
        for (final float value : size) {
            if (!Float.isFinite(value) || value <= 0.0F || value > 16_384.0F) {
                return null;
            }
        }
        return size;
    }

    /**
     * Sets size 182 by 22 on the first node named hotbar along each branch and does not descend
     * further into that node; other nodes recurse into their children.
     */
    private static void pinHotbar(final JsonObject node) {
        if (node.has("name") && node.get("name").getAsString().equals("hotbar")) {
            node.add("size", pair(182, 22));
            return;
        }
        final JsonArray children = node.getAsJsonArray("children");
        if (children != null) {
            children.forEach(child -> pinHotbar(child.getAsJsonObject()));
        }
    }

    /**
     * Depth-first search that returns the first box, in child order, whose renderer is
     * locator_bar, or null.
     */
    private static NativeUiLayout.Box locator(final NativeUiLayout.Box box) {
        if (box.node().string("renderer", "").equals("locator_bar")) {
            return box;
        }
        for (final NativeUiLayout.Box child : box.children()) {
            final NativeUiLayout.Box found = locator(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static JsonArray pair(final int first, final int second) {
        final JsonArray values = new JsonArray(2);
        values.add(first);
        values.add(second);
        return values;
    }

    record Geometry(NativeUiLayout.Rect bounds, float alpha, Borders borders) {
        private static final Geometry HIDDEN = new Geometry(new NativeUiLayout.Rect(0.0F, 0.0F, 0.0F, 0.0F), 0.0F, Borders.DEFAULT);
    }

    record Borders(float left, float top, float right, float bottom, float baseWidth, float baseHeight) {
        /**
         * Used when no program, metadata or valid slice sizes exist: sides 5, 1, 5, 1 and no base
         * size.
         */
        private static final Borders DEFAULT = new Borders(5.0F, 1.0F, 5.0F, 1.0F, 0.0F, 0.0F);
    }

    private record Inputs(JsonUiProgram program, boolean spectator, int width, int height) {
    }
}
