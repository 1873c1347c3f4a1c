/*
 * Parses two optional extensions of block-model element JSON. The first is element coordinates,
 * which are read only when the element sets "viabedrock_extended_bounds". The second is a full 3x3
 * linear transform placed inside an element's rotation object. When an extension is absent,
 * position returns null and rotation returns the rotation it was given. Malformed values throw
 * JsonParseException.
 */
package com.viaversion.viafabricplus.bedrock.block;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import net.minecraft.client.resources.model.cuboid.CuboidRotation;
import net.minecraft.util.GsonHelper;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Reads Bedrock's extended custom geometry bounds and element transforms from block model JSON.
 */
public final class BedrockBlockModelBounds {
    private BedrockBlockModelBounds() {
    }

    /**
     * Returns null unless the element's flag is true; a missing flag counts as false. Otherwise
     * the array under key must hold exactly three finite numbers, each within ±1024. For example,
     * [-512, 0, 1024] is accepted, while [0, 1024.5, 0] throws.
     */
    @Nullable
    public static Vector3f position(final JsonObject element, final String key) {
        if (!GsonHelper.getAsBoolean(element, "viabedrock_extended_bounds", false)) {
            return null;
        }
        final JsonArray array = GsonHelper.getAsJsonArray(element, key);
        if (array.size() != 3) {
            throw new JsonParseException("Expected three custom block coordinates");
        }
        final float[] coordinates = new float[3];
        for (int axis = 0; axis < coordinates.length; axis++) {
            coordinates[axis] = GsonHelper.convertToFloat(array.get(axis), key);
            // The finiteness check is required because NaN fails every comparison, so
            // Math.abs(NaN) > 1024f alone would let NaN through.
            if (!Float.isFinite(coordinates[axis]) || Math.abs(coordinates[axis]) > 1024f) {
                throw new JsonParseException("Custom block geometry exceeds supported bounds");
            }
        }
        return new Vector3f(coordinates);
    }

    /**
     * A null parsed rotation is returned as null without reading the JSON.
     */
    @Nullable
    public static CuboidRotation rotation(final JsonObject element, @Nullable final CuboidRotation parsed) {
        if (parsed == null) {
            return null;
        }
        final JsonObject rotation = GsonHelper.getAsJsonObject(element, "rotation");
        // If the transform is missing or is not an array, the parsed rotation is returned
        // unchanged.
        if (!(rotation.get("viabedrock_transform") instanceof JsonArray values)) {
            return parsed;
        }
        if (values.size() != 9) {
            throw new JsonParseException("Expected a 3x3 custom block element transform");
        }
        final float[] linear = new float[9];
        for (int index = 0; index < linear.length; index++) {
            linear[index] = GsonHelper.convertToFloat(values.get(index), "viabedrock_transform");
            if (!Float.isFinite(linear[index])) {
                throw new JsonParseException("Custom block element transform is not finite");
            }
        }
        // JOML matrices are column-major, so the row-major values are transposed here.
        final Matrix4f transform = new Matrix4f(new Matrix3f(
            linear[0], linear[3], linear[6],
            linear[1], linear[4], linear[7],
            linear[2], linear[5], linear[8]
        ));
        // Keeps the parsed origin and value, passes false as the third argument, and widens the
        // 3x3 transform to a 4x4 matrix. JOML fills the extra row and column with identity, so the
        // matrix has no translation.
        return new CuboidRotation(parsed.origin(), parsed.value(), false, transform);
    }
}
