// Working replacement of the geometry library's Bedrock geometry reader (org.cube.converter).
package org.cube.converter.parser.bedrock.geometry;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cube.converter.model.element.Cube;
import org.cube.converter.model.element.Parent;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;
import org.cube.converter.util.element.Direction;
import org.cube.converter.util.element.Position2V;
import org.cube.converter.util.element.Position3V;
import org.cube.converter.util.element.UVMap;

/**
 * Reads Bedrock geometry files into models: the current format ("minecraft:geometry" array), a
 * single model object (with "description"), and the legacy format ("geometry.name[:parent]" keys,
 * whose parent's bones and texture size are inherited within the same file).
 */
public final class BedrockGeometryParser {
    private static final float DEFAULT_TEXTURE_SIZE = 16f;

    private BedrockGeometryParser() {
    }

    public static List<BedrockGeometryModel> parse(final String json) {
        return parse(JsonParser.parseString(json).getAsJsonObject());
    }

    public static List<BedrockGeometryModel> parse(final JsonObject root) {
        final List<BedrockGeometryModel> models = new ArrayList<>();
        if (root.has("minecraft:geometry")) {
            for (JsonElement element : root.getAsJsonArray("minecraft:geometry")) {
                final JsonObject geometry = element.getAsJsonObject();
                final JsonObject description = geometry.getAsJsonObject("description");
                models.add(model(description.get("identifier").getAsString(),
                        textureSize(description, "texture_width", "texture_height", null), geometry.getAsJsonArray("bones")));
            }
        } else if (root.has("description")) {
            final JsonObject description = root.getAsJsonObject("description");
            models.add(model(description.get("identifier").getAsString(),
                    textureSize(description, "texture_width", "texture_height", null), root.getAsJsonArray("bones")));
        } else {
            final Map<String, Legacy> legacy = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                if (entry.getKey().startsWith("geometry.") && entry.getValue().isJsonObject()) {
                    final String[] names = entry.getKey().split(":", 2);
                    legacy.put(names[0], new Legacy(names.length > 1 ? names[1] : null, entry.getValue().getAsJsonObject()));
                }
            }
            for (String identifier : legacy.keySet()) {
                models.add(legacy(identifier, legacy, 0));
            }
        }
        return models;
    }

    private record Legacy(String parent, JsonObject geometry) {
    }

    /**
     * Bones of the child replace inherited bones of the same name; other inherited bones come
     * first. A parent missing from the file, or a chain deeper than the file, inherits nothing.
     */
    private static BedrockGeometryModel legacy(final String identifier, final Map<String, Legacy> legacy, final int depth) {
        final Legacy entry = legacy.get(identifier);
        final BedrockGeometryModel inherited = entry.parent() != null && legacy.containsKey(entry.parent()) && depth < legacy.size()
                ? legacy(entry.parent(), legacy, depth + 1) : null;
        final Position2V textureSize = textureSize(entry.geometry(), "texturewidth", "textureheight", inherited == null ? null : inherited.getTextureSize());
        final BedrockGeometryModel own = model(identifier, textureSize, entry.geometry().getAsJsonArray("bones"));
        if (inherited == null) {
            return own;
        }
        final BedrockGeometryModel model = new BedrockGeometryModel(identifier, textureSize);
        for (Parent parent : inherited.getParents()) {
            if (own.getParents().stream().noneMatch(bone -> bone.getName().equals(parent.getName()))) {
                model.getParents().add(parent);
            }
        }
        model.getParents().addAll(own.getParents());
        return model;
    }

    private static Position2V textureSize(final JsonObject object, final String width, final String height, final Position2V fallback) {
        return new Position2V(
                object.has(width) ? object.get(width).getAsFloat() : fallback == null ? DEFAULT_TEXTURE_SIZE : fallback.getX(),
                object.has(height) ? object.get(height).getAsFloat() : fallback == null ? DEFAULT_TEXTURE_SIZE : fallback.getY());
    }

    private static BedrockGeometryModel model(final String identifier, final Position2V textureSize, final JsonArray bones) {
        final BedrockGeometryModel model = new BedrockGeometryModel(identifier, textureSize);
        if (bones == null) {
            return model;
        }
        for (JsonElement element : bones) {
            final JsonObject bone = element.getAsJsonObject();
            final Parent parent = new Parent(bone.get("name").getAsString(),
                    bone.has("parent") && !bone.get("parent").isJsonNull() ? bone.get("parent").getAsString() : "",
                    vector(bone, "pivot", new Position3V(0f, 0f, 0f)), vector(bone, "rotation", new Position3V(0f, 0f, 0f)));
            final boolean mirror = bone.has("mirror") && bone.get("mirror").getAsBoolean();
            final float inflate = bone.has("inflate") ? bone.get("inflate").getAsFloat() : 0f;
            if (bone.has("cubes")) {
                int index = 0;
                for (JsonElement cube : bone.getAsJsonArray("cubes")) {
                    parent.getCubes().put(index++, cube(cube.getAsJsonObject(), mirror, inflate));
                }
            }
            model.getParents().add(parent);
        }
        return model;
    }

    /**
     * A cube without a pivot rotates about its center. Mirror and inflate default to the bone's.
     */
    private static Cube cube(final JsonObject cube, final boolean boneMirror, final float boneInflate) {
        final Position3V origin = vector(cube, "origin", new Position3V(0f, 0f, 0f));
        final Position3V size = vector(cube, "size", new Position3V(0f, 0f, 0f));
        final Position3V pivot = vector(cube, "pivot", origin.add(size.getX() / 2f, size.getY() / 2f, size.getZ() / 2f));
        final Position3V rotation = vector(cube, "rotation", new Position3V(0f, 0f, 0f));
        final boolean mirror = cube.has("mirror") ? cube.get("mirror").getAsBoolean() : boneMirror;
        final float inflate = cube.has("inflate") ? cube.get("inflate").getAsFloat() : boneInflate;
        final JsonElement uv = cube.get("uv");
        final UVMap uvMap;
        if (uv != null && uv.isJsonObject()) {
            uvMap = perFace(uv.getAsJsonObject(), size);
        } else {
            final JsonArray offset = uv != null && uv.isJsonArray() ? uv.getAsJsonArray() : null;
            uvMap = UVMap.fromBoxUV(size, offset == null ? new Float[]{0f, 0f} : new Float[]{offset.get(0).getAsFloat(), offset.get(1).getAsFloat()}, mirror);
        }
        return new Cube(origin, size, pivot, rotation, inflate, mirror, uvMap);
    }

    /**
     * A face without uv_size spans the cube's extent on that face. Up and down are stored turned
     * 180 degrees.
     */
    private static UVMap perFace(final JsonObject faces, final Position3V size) {
        final Map<Direction, Float[]> uvs = new EnumMap<>(Direction.class);
        final Map<Direction, Float> rotations = new EnumMap<>(Direction.class);
        for (Direction direction : Direction.values()) {
            final JsonElement element = faces.get(direction.name().toLowerCase(Locale.ROOT));
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            final JsonObject face = element.getAsJsonObject();
            final JsonArray uv = face.getAsJsonArray("uv");
            final float u = uv == null ? 0f : uv.get(0).getAsFloat();
            final float v = uv == null ? 0f : uv.get(1).getAsFloat();
            final float width;
            final float height;
            if (face.has("uv_size")) {
                width = face.getAsJsonArray("uv_size").get(0).getAsFloat();
                height = face.getAsJsonArray("uv_size").get(1).getAsFloat();
            } else {
                width = direction == Direction.EAST || direction == Direction.WEST ? size.getZ() : size.getX();
                height = direction == Direction.UP || direction == Direction.DOWN ? size.getZ() : size.getY();
            }
            uvs.put(direction, direction == Direction.UP || direction == Direction.DOWN
                    ? new Float[]{u + width, v + height, u, v}
                    : new Float[]{u, v, u + width, v + height});
            if (face.has("uv_rotation")) {
                rotations.put(direction, face.get("uv_rotation").getAsFloat());
            }
        }
        return new UVMap(UVMap.UVType.PER_FACE, uvs, rotations);
    }

    private static Position3V vector(final JsonObject object, final String key, final Position3V fallback) {
        final JsonElement element = object.get(key);
        if (element == null || !element.isJsonArray()) {
            return fallback;
        }
        final JsonArray values = element.getAsJsonArray();
        return new Position3V(values.get(0).getAsFloat(), values.get(1).getAsFloat(), values.get(2).getAsFloat());
    }
}
