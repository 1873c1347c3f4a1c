package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the animation sheet metadata an Aseprite export writes beside a texture: the frames (an
 * array, or an object keyed by frame name in order) with their source rectangles and durations in
 * milliseconds, and meta.size, the sheet size.
 */
final class UiAsepriteMetadata {

    private static final int MAX_FRAMES = 1024;

    private UiAsepriteMetadata() {
    }

    /**
     * Gives {"size": [w, h], "frames": [{"uv": [x, y], "uv_size": [w, h], "duration": seconds}]},
     * or JSON null when the metadata has no usable frame.
     */
    static JsonElement resolve(final JsonObject properties) {
        final JsonElement declared = properties.get("frames");
        final List<JsonElement> frames = new ArrayList<>();
        if (declared != null && declared.isJsonArray()) declared.getAsJsonArray().forEach(frames::add);
        else if (declared != null && declared.isJsonObject()) declared.getAsJsonObject().entrySet().forEach(entry -> frames.add(entry.getValue()));
        final JsonArray resolved = new JsonArray();
        for (final JsonElement frame : frames) {
            if (resolved.size() >= MAX_FRAMES || !frame.isJsonObject() || !frame.getAsJsonObject().has("frame")) continue;
            final JsonObject rectangle = frame.getAsJsonObject().getAsJsonObject("frame");
            final JsonObject entry = new JsonObject();
            entry.add("uv", pair(rectangle.get("x"), rectangle.get("y")));
            entry.add("uv_size", pair(rectangle.get("w"), rectangle.get("h")));
            final JsonElement duration = frame.getAsJsonObject().get("duration");
            entry.addProperty("duration", (duration == null ? 100 : duration.getAsDouble()) / 1000.0);
            resolved.add(entry);
        }
        if (resolved.isEmpty()) return com.viaversion.viaversion.libs.gson.JsonNull.INSTANCE;
        final JsonObject result = new JsonObject();
        final JsonElement meta = properties.get("meta");
        if (meta != null && meta.isJsonObject() && meta.getAsJsonObject().get("size") instanceof JsonObject size) {
            result.add("size", pair(size.get("w"), size.get("h")));
        }
        result.add("frames", resolved);
        return result;
    }

    private static JsonArray pair(final JsonElement x, final JsonElement y) {
        final JsonArray pair = new JsonArray();
        pair.add(x == null ? 0 : x.getAsDouble());
        pair.add(y == null ? 0 : y.getAsDouble());
        return pair;
    }
}
