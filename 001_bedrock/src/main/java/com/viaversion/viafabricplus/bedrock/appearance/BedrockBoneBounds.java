/*
 * Reads a Bedrock geometry JSON object and computes, for each named bone that has usable cubes,
 * one axis-aligned box enclosing all of its cubes. read walks the "bones" array, bounds folds each
 * cube's origin, size and inflate into running minimum and maximum corners, and value and vector
 * wrap the six floats into nested bindings: "min" and "max", each holding x, y and z numbers. Bone
 * names are lower-cased with Locale.ROOT, so names that differ only in case share one key.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;
import org.redlance.mocha.runtime.value.MutableObjectBinding;
import org.redlance.mocha.runtime.value.NumberValue;

final class BedrockBoneBounds {
    private BedrockBoneBounds() {
    }

    /**
     * Returns an empty map when geometry is null or has no "bones" array. Bones that are not
     * objects, have no name, or yield no bounds are skipped, and the result is an unmodifiable
     * copy.
     */
    static @Unmodifiable Map<String, MutableObjectBinding> read(final @Nullable JsonObject geometry) {
        if (geometry == null || !(geometry.get("bones") instanceof JsonArray bones)) return Map.of();

        final Map<String, MutableObjectBinding> result = new HashMap<>();
        for (final JsonElement element : bones) {
            if (!element.isJsonObject()) continue;
            final JsonObject bone = element.getAsJsonObject();
            if (!bone.has("name")) continue;

            final float[] bounds = bounds(bone);
            if (bounds == null) continue;

            // When two bones lower-case to the same name, the later one in the array replaces the
            // earlier one.
            result.put(bone.get("name").getAsString().toLowerCase(Locale.ROOT), value(bounds));
        }
        return Map.copyOf(result);
    }

    /**
     * Returns null when "cubes" is missing, is not an array or is empty, or when no cube has a
     * valid origin, size and inflate.
     */
    private static float @Nullable [] bounds(final JsonObject bone) {
        if (!(bone.get("cubes") instanceof JsonArray cubes) || cubes.isEmpty()) return null;

        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        float maxZ = -Float.MAX_VALUE;

        for (final JsonElement value : cubes) {
            if (!value.isJsonObject()) continue;
            final JsonObject cube = value.getAsJsonObject();

            final float[] origin = vector(cube.get("origin"));
            final float[] size = vector(cube.get("size"));
            if (origin == null || size == null) continue;

            final float[] inflate = inflate(cube.get("inflate"));
            if (inflate == null) continue;

            // Example: origin [0,0,0], size [4,12,4] and inflate 0.5 widen the box to min
            // (-0.5,-0.5,-0.5) and max (4.5,12.5,4.5).
            minX = Math.min(minX, origin[0] - inflate[0]);
            minY = Math.min(minY, origin[1] - inflate[1]);
            minZ = Math.min(minZ, origin[2] - inflate[2]);
            maxX = Math.max(maxX, origin[0] + size[0] + inflate[0]);
            maxY = Math.max(maxY, origin[1] + size[1] + inflate[1]);
            maxZ = Math.max(maxZ, origin[2] + size[2] + inflate[2]);
        }
        // minX keeps its starting sentinel only if the loop skipped every cube, so this separates
        // "no usable cube" from a real box.
        if (minX == Float.MAX_VALUE) return null;
        return new float[]{minX, minY, minZ, maxX, maxY, maxZ};
    }

    /**
     * A missing inflate counts as zero. A single number inflates all three axes equally. Anything
     * else must be a three-number array, and otherwise the cube is skipped.
     */
    private static float @Nullable [] inflate(final @Nullable JsonElement value) {
        if (value == null) return new float[]{0, 0, 0};
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            final float amount = value.getAsFloat();
            return new float[]{amount, amount, amount};
        }

        return vector(value);
    }

    /**
     * Needs exactly three numeric elements. A wrong length or any non-number element gives null
     * rather than a partial vector.
     */
    private static float @Nullable [] vector(final @Nullable JsonElement element) {
        if (element == null || !element.isJsonArray()) return null;
        final JsonArray values = element.getAsJsonArray();
        if (values.size() != 3) return null;

        final float[] result = new float[3];
        for (int i = 0; i < result.length; i++) {
            final JsonElement value = values.get(i);
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) return null;
            result[i] = value.getAsFloat();
        }

        return result;
    }

    private static MutableObjectBinding value(final float[] bounds) {
        final MutableObjectBinding result = new MutableObjectBinding();
        result.set("min", vector(bounds[0], bounds[1], bounds[2]));
        result.set("max", vector(bounds[3], bounds[4], bounds[5]));
        // block is called only after both corners have been set.
        result.block();
        return result;
    }

    private static MutableObjectBinding vector(final float x, final float y, final float z) {
        final MutableObjectBinding result = new MutableObjectBinding();
        result.set("x", NumberValue.of(x));
        result.set("y", NumberValue.of(y));
        result.set("z", NumberValue.of(z));
        result.block();
        return result;
    }
}
