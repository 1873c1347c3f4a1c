// Working replacement of the geometry library's client entity reader (org.cube.converter).
package org.cube.converter.parser.bedrock.data.impl;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cube.converter.data.bedrock.BedrockAttachableData;
import org.cube.converter.data.bedrock.BedrockEntityData;

/**
 * Reads the description of a "minecraft:client_entity" document.
 */
public final class BedrockEntityParser {
    private BedrockEntityParser() {
    }

    public static BedrockEntityData parse(final String json) {
        final JsonObject description = JsonParser.parseString(json).getAsJsonObject()
                .getAsJsonObject("minecraft:client_entity").getAsJsonObject("description");
        return new BedrockEntityData(names(description, "textures"), names(description, "geometry"),
                names(description, "materials"), controllers(description), scripts(description));
    }

    static BedrockAttachableData attachable(final JsonObject description) {
        return new BedrockAttachableData(names(description, "textures"), names(description, "geometry"),
                names(description, "materials"), controllers(description), scripts(description));
    }

    private static Map<String, String> names(final JsonObject description, final String key) {
        final Map<String, String> names = new LinkedHashMap<>();
        if (description.get(key) instanceof JsonObject object) {
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
                    names.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        }
        return names;
    }

    /**
     * Entries are either a controller name or a one-entry object from name to condition.
     */
    private static List<BedrockEntityData.RenderController> controllers(final JsonObject description) {
        final List<BedrockEntityData.RenderController> controllers = new ArrayList<>();
        if (description.get("render_controllers") != null && description.get("render_controllers").isJsonArray()) {
            for (JsonElement element : description.getAsJsonArray("render_controllers")) {
                if (element.isJsonPrimitive()) {
                    controllers.add(new BedrockEntityData.RenderController(element.getAsString(), ""));
                } else if (element.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                        controllers.add(new BedrockEntityData.RenderController(entry.getKey(),
                                entry.getValue().isJsonPrimitive() ? entry.getValue().getAsString() : ""));
                    }
                }
            }
        }
        return controllers;
    }

    private static BedrockEntityData.Scripts scripts(final JsonObject description) {
        final JsonObject scripts = description.get("scripts") instanceof JsonObject object ? object : new JsonObject();
        return new BedrockEntityData.Scripts(lines(scripts.get("initialize")), lines(scripts.get("pre_animation")), lines(scripts.get("parent_setup")));
    }

    private static List<String> lines(final JsonElement element) {
        final List<String> lines = new ArrayList<>();
        if (element != null && element.isJsonPrimitive()) {
            lines.add(element.getAsString());
        } else if (element != null && element.isJsonArray()) {
            for (JsonElement line : element.getAsJsonArray()) {
                if (line.isJsonPrimitive()) {
                    lines.add(line.getAsString());
                }
            }
        }
        return lines;
    }
}
