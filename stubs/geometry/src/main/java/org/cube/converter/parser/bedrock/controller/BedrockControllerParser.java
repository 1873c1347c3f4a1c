// Working replacement of the geometry library's render controller reader (org.cube.converter).
package org.cube.converter.parser.bedrock.controller;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cube.converter.data.bedrock.controller.BedrockRenderController;

/**
 * Reads the "render_controllers" object of a Bedrock render controller file. Missing values take
 * Bedrock's defaults: no geometry, no textures, light multiplier 1, UV offset 0 and scale 1.
 */
public final class BedrockControllerParser {
    private BedrockControllerParser() {
    }

    public static List<BedrockRenderController> parse(final String json) {
        final List<BedrockRenderController> controllers = new ArrayList<>();
        final JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        if (!(root.get("render_controllers") instanceof JsonObject definitions)) {
            return controllers;
        }
        for (Map.Entry<String, JsonElement> entry : definitions.entrySet()) {
            if (!(entry.getValue() instanceof JsonObject controller)) {
                continue;
            }
            final JsonObject arrays = controller.get("arrays") instanceof JsonObject object ? object : new JsonObject();
            final JsonObject uv = controller.get("uv_anim") instanceof JsonObject object ? object : new JsonObject();
            final List<String> textures = new ArrayList<>();
            if (controller.get("textures") instanceof JsonArray values) {
                values.forEach(value -> textures.add(expression(value)));
            }
            final List<BedrockRenderController.MaterialAssignment> materials = new ArrayList<>();
            if (controller.get("materials") instanceof JsonArray values) {
                for (JsonElement value : values) {
                    if (value instanceof JsonObject assignments) {
                        assignments.entrySet().forEach(assignment -> materials.add(
                                new BedrockRenderController.MaterialAssignment(assignment.getKey(), expression(assignment.getValue()))));
                    }
                }
            }
            controllers.add(new BedrockRenderController(
                    entry.getKey(),
                    controller.has("geometry") ? expression(controller.get("geometry")) : "",
                    textures,
                    controller.has("light_color_multiplier") ? expression(controller.get("light_color_multiplier")) : "1",
                    controller.has("ignore_lighting") && controller.get("ignore_lighting").getAsBoolean(),
                    new BedrockRenderController.UvAnimation(
                            component(uv, "offset", 0, "0"), component(uv, "offset", 1, "0"),
                            component(uv, "scale", 0, "1"), component(uv, "scale", 1, "1")),
                    controller.has("part_visibility") ? partVisibility(controller.get("part_visibility")) : List.of(),
                    arrays(arrays, "geometries"),
                    arrays(arrays, "textures"),
                    arrays(arrays, "materials"),
                    materials
            ));
        }
        return controllers;
    }

    /**
     * The rules of a "part_visibility" array in order: each object maps bone patterns to an
     * expression (booleans become 1 or 0, null becomes 1).
     */
    public static List<BedrockRenderController.BoneVisibility> partVisibility(final JsonElement json) {
        final List<BedrockRenderController.BoneVisibility> rules = new ArrayList<>();
        if (json instanceof JsonArray groups) {
            for (JsonElement group : groups) {
                if (group instanceof JsonObject object) {
                    object.entrySet().forEach(rule -> rules.add(new BedrockRenderController.BoneVisibility(rule.getKey(),
                            rule.getValue().isJsonNull() ? "1" : expression(rule.getValue()))));
                }
            }
        }
        return rules;
    }

    private static List<BedrockRenderController.Array> arrays(final JsonObject arrays, final String key) {
        final List<BedrockRenderController.Array> result = new ArrayList<>();
        if (arrays.get(key) instanceof JsonObject named) {
            for (Map.Entry<String, JsonElement> array : named.entrySet()) {
                final List<String> values = new ArrayList<>();
                if (array.getValue() instanceof JsonArray elements) {
                    elements.forEach(value -> values.add(expression(value)));
                }
                result.add(new BedrockRenderController.Array(array.getKey(), values));
            }
        }
        return result;
    }

    private static String component(final JsonObject uv, final String key, final int index, final String fallback) {
        return uv.get(key) instanceof JsonArray values && values.size() > index ? expression(values.get(index)) : fallback;
    }

    private static String expression(final JsonElement value) {
        if (value instanceof JsonPrimitive primitive) {
            return primitive.isBoolean() ? primitive.getAsBoolean() ? "1" : "0" : primitive.getAsString();
        }
        return "";
    }
}
