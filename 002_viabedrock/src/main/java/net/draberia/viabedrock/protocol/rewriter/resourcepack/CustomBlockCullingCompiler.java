package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.api.model.CustomBlockCulling;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * Writes the face culling of a custom block into its Java model: the block's culling definition
 * (identifier, permutation, culling layer, the parts of its faces on each side of the block) under
 * {@link CustomBlockCulling#KEY} of the model, and the culling rules of the pack's
 * minecraft:block_culling_rules on the faces they name.
 */
final class CustomBlockCullingCompiler {

    private static final String BONE = "viabedrock_bone";
    private static final String CUBE = "viabedrock_cube";
    private static final double EPSILON = 1.0E-6d;

    private CustomBlockCullingCompiler() {
    }

    /**
     * Runs on the model before the block's transformation is applied to it; directions and face
     * parts are given as they are after the transformation.
     */
    static void apply(final ResourcePackStorage storage, final String identifier, final Tag rawGeometry, final boolean fullCube, final JsonObject model, final CustomBlockModel.Transform transform) {
        final CompoundTag geometry = rawGeometry instanceof CompoundTag compound ? compound : null;
        final String layer = geometry != null && geometry.get("culling_layer") instanceof StringTag tag ? tag.getValue() : "";
        final String rulesName = geometry != null && geometry.get("culling") instanceof StringTag tag ? tag.getValue() : "";

        final Map<CustomBlockCulling.Direction, List<CustomBlockCulling.Rectangle>> slices = new EnumMap<>(CustomBlockCulling.Direction.class);
        for (final JsonElement value : model.getAsJsonArray("elements")) {
            final JsonObject element = value.getAsJsonObject();
            // Rotated elements lie on no block side.
            if (element.get("rotation") instanceof JsonObject rotation && rotation.has("angle") && rotation.get("angle").getAsDouble() != 0d) continue;
            addSlices(slices, element, transform);
        }
        if (!fullCube && !rulesName.isEmpty()) {
            final JsonObject rules = findRules(storage, rulesName);
            if (rules != null) {
                applyRules(model, rules, transform);
            }
        }
        for (final JsonElement value : model.getAsJsonArray("elements")) {
            value.getAsJsonObject().remove(BONE);
            value.getAsJsonObject().remove(CUBE);
        }
        final String block = identifier.contains("[") ? identifier.substring(0, identifier.indexOf('[')) : identifier;
        final Set<CustomBlockCulling.Direction> directions = EnumSet.noneOf(CustomBlockCulling.Direction.class);
        directions.addAll(slices.keySet());
        model.add(CustomBlockCulling.KEY, CustomBlockCulling.json(new CustomBlockCulling.Definition(block, identifier, layer, slices, directions)));
    }

    /**
     * Adds the sides of the element's box that lie on the sides of the block, as rectangles in the
     * side's (u, v) plane from 0 to 1.
     */
    private static void addSlices(final Map<CustomBlockCulling.Direction, List<CustomBlockCulling.Rectangle>> slices, final JsonObject element, final CustomBlockModel.Transform transform) {
        final double[] from = point(element, "from");
        final double[] to = point(element, "to");
        final double[] min = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        final double[] max = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (int corner = 0; corner < 8; corner++) {
            final double[] moved = transform.point(new double[]{(corner & 1) == 0 ? from[0] : to[0], (corner & 2) == 0 ? from[1] : to[1], (corner & 4) == 0 ? from[2] : to[2]});
            for (int axis = 0; axis < 3; axis++) {
                min[axis] = Math.min(min[axis], moved[axis] / 16d);
                max[axis] = Math.max(max[axis], moved[axis] / 16d);
            }
        }
        for (final CustomBlockCulling.Direction direction : CustomBlockCulling.Direction.values()) {
            final int axis = direction.axis();
            if (Math.abs(direction.positive() ? max[axis] - 1d : min[axis]) > EPSILON) continue;
            // u and v are the other two axes: x and z for up and down, x and y for north and
            // south, z and y for west and east.
            final int u = axis == 0 ? 2 : 0;
            final int v = axis == 1 ? 2 : 1;
            final double minU = Math.max(0d, min[u]);
            final double minV = Math.max(0d, min[v]);
            final double maxU = Math.min(1d, max[u]);
            final double maxV = Math.min(1d, max[v]);
            if (minU < maxU && minV < maxV) {
                slices.computeIfAbsent(direction, unused -> new ArrayList<>()).add(new CustomBlockCulling.Rectangle(minU, minV, maxU, maxV));
            }
        }
    }

    /**
     * The minecraft:block_culling_rules of that identifier in the highest pack that has it.
     */
    private static JsonObject findRules(final ResourcePackStorage storage, final String name) {
        for (final ResourcePack pack : storage.getPackStackTopToBottom()) {
            for (final String path : pack.content().getFilesDeep("block_culling/", ".json")) {
                try {
                    final JsonObject rules = pack.content().getJson(path).getAsJsonObject("minecraft:block_culling_rules");
                    if (name.equals(rules.getAsJsonObject("description").get("identifier").getAsString())) {
                        return rules;
                    }
                } catch (final RuntimeException invalid) {
                    // A broken rules file is left out, as the game skips it.
                }
            }
        }
        return null;
    }

    /**
     * Puts each rule on the face its geometry_part names (bone, cube index, face). A rules file
     * with an unknown direction or condition is left out whole.
     */
    private static void applyRules(final JsonObject model, final JsonObject rules, final CustomBlockModel.Transform transform) {
        final Map<JsonObject, List<CustomBlockCulling.Rule>> faceRules = new java.util.IdentityHashMap<>();
        try {
            for (final JsonElement value : rules.getAsJsonArray("rules")) {
                final JsonObject rule = value.getAsJsonObject();
                final JsonObject part = rule.getAsJsonObject("geometry_part");
                final CustomBlockCulling.Direction direction = transform.direction(CustomBlockCulling.Direction.valueOf(rule.get("direction").getAsString().toUpperCase(Locale.ROOT)));
                final CustomBlockCulling.Condition condition = CustomBlockCulling.Condition.fromAuthored(rule.has("condition") ? rule.get("condition").getAsString() : null);
                final boolean fullAndOpaque = !rule.has("cull_against_full_and_opaque") || rule.get("cull_against_full_and_opaque").getAsBoolean();
                final JsonObject face = face(model, part.get("bone").getAsString(), part.get("cube").getAsInt(), part.get("face").getAsString().toLowerCase(Locale.ROOT));
                if (face != null) {
                    faceRules.computeIfAbsent(face, unused -> new ArrayList<>()).add(new CustomBlockCulling.Rule(direction, condition, fullAndOpaque));
                }
            }
        } catch (final RuntimeException invalid) {
            return;
        }
        faceRules.forEach((face, list) -> face.add(CustomBlockCulling.KEY, CustomBlockCulling.json(list)));
    }

    private static JsonObject face(final JsonObject model, final String bone, final int cube, final String name) {
        for (final JsonElement value : model.getAsJsonArray("elements")) {
            final JsonObject element = value.getAsJsonObject();
            if (element.has(BONE) && bone.equals(element.get(BONE).getAsString()) && element.get(CUBE).getAsInt() == cube
                && element.get("faces") instanceof JsonObject faces && faces.get(name) instanceof JsonObject face) {
                return face;
            }
        }
        return null;
    }

    private static double[] point(final JsonObject element, final String key) {
        final var values = element.getAsJsonArray(key);
        return new double[]{values.get(0).getAsDouble(), values.get(1).getAsDouble(), values.get(2).getAsDouble()};
    }

}
