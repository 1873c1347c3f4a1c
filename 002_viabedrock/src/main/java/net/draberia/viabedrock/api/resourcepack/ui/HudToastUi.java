/*
 * Builds the generic popup toast, expanded from the "popup" entry of "toast_factory" inside the
 * toast screen content, from a title, a content line and a phase. The Phase enum declared here
 * also drives the matchmaking and recipe toast classes shown above. Phase IN moves the popup from
 * y 0 to y 32 and fades it in over 0.5 seconds. OUT reverses both over 0.4 seconds.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.Map;

public final class HudToastUi extends HudFactoryUi {

    public HudToastUi(final String title, final String content, final Phase phase) {
        super("toast_factory", "popup", values(title, content, phase));
    }

    @Override
    protected JsonUiProgram.Resolution resolution(final JsonUiProgram program, final String factoryName) {
        return program.resolveFactory("toast_screen.toast_screen_content", factoryName, this);
    }

    /**
     * The subtitle is shown only for non-empty content; for example, "" sets
     * #toast_subtitle_visible to false. The popup width is the string expression "100% - 50px"
     * while the height is the number 32, so the vector helper also takes JsonElements.
     */
    private static Map<String, JsonElement> values(final String title, final String content, final Phase phase) {
        final boolean in = phase == Phase.IN;
        return Map.ofEntries(
            Map.entry("$popup_size", vector(new JsonPrimitive("100% - 50px"), new JsonPrimitive(32))),
            Map.entry("$toast_offset", vector(0, 32)),
            Map.entry("$transition_time", new JsonPrimitive(in ? 0.5D : 0.4D)),
            Map.entry("$anim_event_name", new JsonPrimitive(in ? "toast_animation_in_finished" : "toast_animation_out_finished")),
            Map.entry("$popup_distance_from", in ? vector(0, 0) : vector(0, 32)),
            Map.entry("$popup_distance_to", in ? vector(0, 32) : vector(0, 0)),
            Map.entry("$popup_alpha_from", new JsonPrimitive(in ? 0 : 1)),
            Map.entry("$popup_alpha_to", new JsonPrimitive(in ? 1 : 0)),
            Map.entry("$popup_background_alpha_from", new JsonPrimitive(0)),
            Map.entry("$popup_background_alpha_to", new JsonPrimitive(0)),
            Map.entry("#toast_title", new JsonPrimitive(title)),
            Map.entry("#toast_subtitle", new JsonPrimitive(content)),
            Map.entry("#toast_subtitle_visible", new JsonPrimitive(!content.isEmpty())),
            Map.entry("#toast_font_type", new JsonPrimitive("default")),
            Map.entry("#is_achievement", new JsonPrimitive(false)),
            Map.entry("#button_visible", new JsonPrimitive(false)),
            Map.entry("#button_text", new JsonPrimitive("")),
            Map.entry("#text_padding_visible", new JsonPrimitive(false)),
            Map.entry("#toast_icon_section_content", new JsonArray())
        );
    }

    /**
     * Wraps the two ints so that numeric and string-valued vectors share one builder.
     */
    private static JsonArray vector(final int x, final int y) {
        return vector(new JsonPrimitive(x), new JsonPrimitive(y));
    }

    private static JsonArray vector(final JsonElement x, final JsonElement y) {
        final JsonArray vector = new JsonArray();
        vector.add(x);
        vector.add(y);
        return vector;
    }

    /**
     * The value maps compare against IN alone, so any other phase gets the exit timings, paths and
     * alpha.
     */
    public enum Phase {
        IN, OUT
    }
}
