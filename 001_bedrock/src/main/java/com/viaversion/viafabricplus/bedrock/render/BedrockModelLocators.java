/*
 * Reads locator points from Bedrock geometry JSON and turns them into offsets relative to each
 * bone's pivot. It accepts the format with a minecraft:geometry array and the one keyed directly
 * by identifier. model yields full Locator records with Y negated and, in the array format only,
 * rotations; nativeOffsets yields plain pivot-relative offsets with no flip. Both reject names
 * longer than 512 characters, more than 4096 locators, and any name used twice across bones.
 * transform then places a locator from its bone's matrix.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/// Reads one model's bone locators and places each offset relative to its bone pivot.
final class BedrockModelLocators {
    private BedrockModelLocators() {
    }

    /**
     * Returns an empty map when no model matches; whether rotations are read depends on which
     * format the document uses.
     */
    static Map<String, Locator> read(final JsonObject document, final String identifier) {
        final JsonObject model = definition(document, identifier);
        return model == null ? Map.of() : model(model, document.has("minecraft:geometry"));
    }

    /**
     * In the array format the first model whose description.identifier matches is chosen;
     * otherwise the identifier itself is looked up as a top-level key.
     */
    private static JsonObject definition(final JsonObject document, final String identifier) {
        if (document.has("minecraft:geometry")) {
            for (final JsonElement entry : document.getAsJsonArray("minecraft:geometry")) {
                final JsonObject model = entry.getAsJsonObject();
                if (identifier.equals(model.getAsJsonObject("description").get("identifier").getAsString())) return model;
            }
        } else if (document.has(identifier)) {
            return document.getAsJsonObject(identifier);
        }
        return null;
    }

    static Map<String, BedrockBoneAnimation.Vector> nativeOffsets(final JsonObject document, final String identifier) {
        final JsonObject model = definition(document, identifier);
        return model == null ? Map.of() : nativeOffsets(model);
    }

    static Map<String, BedrockBoneAnimation.Vector> nativeOffsets(final JsonObject model) {
        final Map<String, BedrockBoneAnimation.Vector> offsets = new LinkedHashMap<>();
        if (!model.has("bones")) return Map.of();
        for (final JsonElement element : model.getAsJsonArray("bones")) {
            final JsonObject bone = element.getAsJsonObject();
            if (!bone.has("locators")) continue;
            final Vector3f pivot = vector(bone.get("pivot"));
            for (final Map.Entry<String, JsonElement> locator : bone.getAsJsonObject("locators").entrySet()) {
                final JsonElement value = locator.getValue();
                // A locator is either a bare vector or an object with an offset field; for example
                // pivot [0,24,0] and offset [1,26,0] give (1,2,0).
                final Vector3f offset = vector(value.isJsonObject() ? value.getAsJsonObject().get("offset") : value).sub(pivot);
                // The size check runs before insertion, so the 4097th locator throws; a repeated
                // name, even on another bone, is also rejected as ambiguous.
                if (locator.getKey().length() > 512 || offsets.size() >= 4_096 || offsets.putIfAbsent(locator.getKey(), new BedrockBoneAnimation.Vector(offset.x, offset.y, offset.z)) != null) {
                    throw new IllegalArgumentException("Invalid or ambiguous model locator");
                }
            }
        }
        return Map.copyOf(offsets);
    }

    static Map<String, Locator> model(final JsonObject model) {
        return model(model, true);
    }

    static Map<String, Locator> model(final JsonObject model, final boolean modern) {
        final Map<String, Locator> locators = new LinkedHashMap<>();
        if (!model.has("bones")) return Map.of();
        for (final JsonElement entry : model.getAsJsonArray("bones")) {
            final JsonObject bone = entry.getAsJsonObject();
            if (!bone.has("locators")) continue;
            final String name = bone.get("name").getAsString();
            final Vector3f pivot = vector(bone.get("pivot"));
            for (final Map.Entry<String, JsonElement> location : bone.getAsJsonObject("locators").entrySet()) {
                final JsonElement value = location.getValue();
                final JsonObject properties = value.isJsonObject() ? value.getAsJsonObject() : null;
                final Vector3f offset = vector(properties == null ? value : properties.get("offset"))
                        .sub(pivot)
                        .mul(1F, -1F, 1F);
                // Rotation is read only in the array format and for object-form locators;
                // otherwise it is the zero vector.
                final Vector3f rotation = vector(modern && properties != null ? properties.get("rotation") : null);
                // ignore_inherited_scale is optional and false when absent.
                final boolean ignoreScale = properties != null && properties.has("ignore_inherited_scale")
                        && properties.get("ignore_inherited_scale").getAsBoolean();
                if (location.getKey().length() > 512
                        || locators.size() >= 4_096
                        || locators.putIfAbsent(
                                location.getKey(),
                                new Locator(name, offset.x, offset.y, offset.z,
                                        rotation.x, rotation.y, rotation.z, ignoreScale)
                        ) != null) {
                    throw new IllegalArgumentException("Invalid or ambiguous model locator");
                }
            }
        }
        return Map.copyOf(locators);
    }

    private static Vector3f vector(final JsonElement element) {
        // A missing or JSON null value means the zero vector, so absent pivots and rotations act
        // as zero.
        if (element == null || element.isJsonNull()) return new Vector3f();
        if (!element.isJsonArray() || element.getAsJsonArray().size() != 3) {
            throw new IllegalArgumentException("Invalid model locator vector");
        }
        final JsonArray values = element.getAsJsonArray();
        final Vector3f vector = new Vector3f(values.get(0).getAsFloat(), values.get(1).getAsFloat(), values.get(2).getAsFloat());
        // Each component must be finite and at most 100000 in magnitude.
        if (!vector.isFinite() || Math.max(Math.max(Math.abs(vector.x), Math.abs(vector.y)), Math.abs(vector.z)) > 100_000F) {
            throw new IllegalArgumentException("Model locator exceeds coordinate limits");
        }
        return vector;
    }

    /**
     * Applies the locator's offset and then its rotation to a copy of the bone matrix; degrees
     * become radians, and rotateZYX takes the Z, Y and X angles in that order.
     */
    static Matrix4f transform(final Matrix4f bone, final Locator locator) {
        final Matrix4f matrix = new Matrix4f(bone)
                .translate(locator.x(), locator.y(), locator.z())
                .rotateZYX(
                        (float) Math.toRadians(locator.rotationZ()),
                        (float) Math.toRadians(locator.rotationY()),
                        (float) Math.toRadians(locator.rotationX())
                );
        // With ignoreScale, each of the three basis columns is rescaled to unit length, removing
        // scale inherited through the bone matrix while translation is untouched. For example, a
        // bone scaled by 2 has first column (2,0,0), length 2, which becomes (1,0,0). A
        // zero-length column cannot be normalized, so null is returned.
        if (!locator.ignoreScale()) return matrix;
        final float x = length(matrix.m00(), matrix.m01(), matrix.m02());
        final float y = length(matrix.m10(), matrix.m11(), matrix.m12());
        final float z = length(matrix.m20(), matrix.m21(), matrix.m22());
        if (x == 0 || y == 0 || z == 0) return null;
        final float inverseX = 1F / x;
        final float inverseY = 1F / y;
        final float inverseZ = 1F / z;
        return matrix
                .m00(matrix.m00() * inverseX).m01(matrix.m01() * inverseX).m02(matrix.m02() * inverseX)
                .m10(matrix.m10() * inverseY).m11(matrix.m11() * inverseY).m12(matrix.m12() * inverseY)
                .m20(matrix.m20() * inverseZ).m21(matrix.m21() * inverseZ).m22(matrix.m22() * inverseZ);
    }

    private static float length(final float x, final float y, final float z) {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Bone name, pivot-relative offset with Y flipped, rotation in degrees, and whether inherited
     * scale is removed.
     */
    record Locator(String bone, float x, float y, float z, float rotationX, float rotationY, float rotationZ, boolean ignoreScale) {
    }
}
