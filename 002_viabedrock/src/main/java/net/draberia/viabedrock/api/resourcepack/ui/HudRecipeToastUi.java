/*
 * Describes a recipe-unlocked toast that is expanded from the "toast_factory" factory under the
 * toast screen content. The constructor turns title, longest text and phase into binding values
 * for HudFactoryUi and keeps the item apart. decorate later writes that item onto item-renderer
 * nodes. Phase IN moves the popup from y 0 to y 34 and fades its alpha from 0 to 1 over 0.5
 * seconds. OUT reverses both over 0.4 seconds.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.Map;

public final class HudRecipeToastUi extends HudFactoryUi {

    /**
     * The item is not part of the binding map; it is written straight onto renderer nodes by
     * decorate.
     */
    private final String item;

    public HudRecipeToastUi(final String title, final String longestText, final String item, final HudToastUi.Phase phase) {
        super("toast_factory", "recipe_unlocked", values(title, longestText, phase));
        this.item = item;
    }

    @Override
    protected JsonUiProgram.Resolution resolution(final JsonUiProgram program, final String factoryName) {
        return program.resolveFactory("toast_screen.toast_screen_content", factoryName, this);
    }

    /**
     * Only a node whose "renderer" string equals inventory_item_renderer gets an "item" property,
     * set to the stored item. Every other node is left untouched, and the control, resolved and
     * scope arguments are not read.
     */
    @Override
    public void decorate(final JsonObject node, final JsonObject control, final Map<String, JsonElement> resolved, final UiBindings.Scope scope) {
        if ("inventory_item_renderer".equals(JsonUiProgram.string(node, "renderer"))) {
            node.addProperty("item", this.item);
        }
    }

    /**
     * The background alpha stays at 0 in both phases, so only the popup itself fades. The second
     * line is always empty.
     */
    private static Map<String, JsonElement> values(final String title, final String longestText, final HudToastUi.Phase phase) {
        final boolean in = phase == HudToastUi.Phase.IN;
        return Map.ofEntries(
            Map.entry("$toast_offset", vector(0, 34)),
            Map.entry("$transition_time", new JsonPrimitive(in ? 0.5D : 0.4D)),
            Map.entry("$anim_event_name", new JsonPrimitive(in ? "toast_animation_in_finished" : "toast_animation_out_finished")),
            Map.entry("$popup_distance_from", in ? vector(0, 0) : vector(0, 34)),
            Map.entry("$popup_distance_to", in ? vector(0, 34) : vector(0, 0)),
            Map.entry("$popup_alpha_from", new JsonPrimitive(in ? 0 : 1)),
            Map.entry("$popup_alpha_to", new JsonPrimitive(in ? 1 : 0)),
            Map.entry("$popup_background_alpha_from", new JsonPrimitive(0)),
            Map.entry("$popup_background_alpha_to", new JsonPrimitive(0)),
            Map.entry("#toast_title", new JsonPrimitive(title)),
            Map.entry("#toast_second_line", new JsonPrimitive("")),
            Map.entry("#longest_text", new JsonPrimitive(longestText)),
            Map.entry("#recipe_unlocked", new JsonPrimitive(0))
        );
    }

    private static JsonArray vector(final int x, final int y) {
        final JsonArray vector = new JsonArray();
        vector.add(x);
        vector.add(y);
        return vector;
    }
}
