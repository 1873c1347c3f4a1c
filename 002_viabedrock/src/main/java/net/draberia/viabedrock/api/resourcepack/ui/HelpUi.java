package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.List;
import java.util.Map;

/**
 * The in-screen help of the inventory screens: how_to_play.how_to_play_screen with one topic
 * selected.
 */
final class HelpUi {

    static final String HOST = "how_to_play.how_to_play_screen";

    private HelpUi() {
    }

    /**
     * {format: 1, root, missing_templates}, or null when the program resolves no help screen.
     * #selected_topic is the topic index, #is_creative_mode whether the creative topics show.
     */
    static JsonObject resolve(final JsonUiProgram program, final boolean creative, final int topic) {
        final HudFactoryUi bindings = new HudFactoryUi("", "", Map.of(
            "#selected_topic", new JsonPrimitive(topic),
            "#is_creative_mode", new JsonPrimitive(creative),
            "$desktop_screen", new JsonPrimitive(true),
            "$pocket_screen", new JsonPrimitive(false)
        )) {
        };
        if (!program.defines(HOST)) return null;
        final JsonUiProgram.Resolution resolution = program.resolve(HOST, bindings);
        if (resolution.root() == null) return null;
        final JsonObject scene = new JsonObject();
        scene.addProperty("format", 1);
        scene.add("root", resolution.root());
        final JsonArray missing = new JsonArray();
        resolution.missingTemplates().forEach(missing::add);
        scene.add("missing_templates", missing);
        return scene;
    }
}
