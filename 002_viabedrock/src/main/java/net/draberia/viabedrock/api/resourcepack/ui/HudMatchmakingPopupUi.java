/*
 * Builds the binding values for a matchmaking popup toast and has the program expand the
 * "toast_factory" factory inside the toast screen content with them. The constructor turns title,
 * timer and phase into a fixed map of "$" variables and "#" bindings, which it hands to
 * HudFactoryUi; resolution is then asked to expand the factory against this object. Phase IN
 * slides the popup from (-4, -36) to (-4, 4) over 0.5 seconds, and OUT runs the same path
 * backwards over 0.4 seconds.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.Map;

public final class HudMatchmakingPopupUi extends HudFactoryUi {

    public HudMatchmakingPopupUi(final String title, final String timer, final HudToastUi.Phase phase) {
        super("toast_factory", "matchmaking_popup", values(title, timer, phase));
    }

    @Override
    protected JsonUiProgram.Resolution resolution(final JsonUiProgram program, final String factoryName) {
        return program.resolveFactory("toast_screen.toast_screen_content", factoryName, this);
    }

    /**
     * The input, touch and gamepad bindings are fixed to the non-touch keyboard layout, with an
     * empty button glyph, so only title, timer and phase vary between instances.
     */
    private static Map<String, JsonElement> values(final String title, final String timer, final HudToastUi.Phase phase) {
        final boolean in = phase == HudToastUi.Phase.IN;
        return Map.ofEntries(
            Map.entry("$toast_offset", vector(-4, 4)),
            Map.entry("$transition_time", new JsonPrimitive(in ? 0.5D : 0.4D)),
            Map.entry("$anim_event_name", new JsonPrimitive(in ? "toast_animation_in_finished" : "toast_animation_out_finished")),
            Map.entry("$popup_distance_from", in ? vector(-4, -36) : vector(-4, 4)),
            Map.entry("$popup_distance_to", in ? vector(-4, 4) : vector(-4, -36)),
            Map.entry("#toast_title", new JsonPrimitive(title)),
            Map.entry("#toast_subtitle", new JsonPrimitive(timer)),
            Map.entry("#matchmaking_non_touch_visible", new JsonPrimitive(true)),
            Map.entry("#matchmaking_touch_collapsed_visible", new JsonPrimitive(false)),
            Map.entry("#matchmaking_touch_expanded_visible", new JsonPrimitive(false)),
            Map.entry("#gesture_control_enabled", new JsonPrimitive(false)),
            Map.entry("#is_using_gamepad", new JsonPrimitive(false)),
            Map.entry("#keyboard_helper_visible", new JsonPrimitive(true)),
            Map.entry("#button_glyph", new JsonPrimitive(""))
        );
    }

    /**
     * Each call creates a new two-element [x, y] array, so no entry in the map shares a JsonArray
     * with another entry.
     */
    private static JsonArray vector(final int x, final int y) {
        final JsonArray vector = new JsonArray();
        vector.add(x);
        vector.add(y);
        return vector;
    }
}
