// Stand-in for the game's client class CuboidModelElement (plain).
package net.minecraft.client.resources.model.cuboid;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.Direction;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

public record CuboidModelElement(Vector3fc from, Vector3fc to, Map<Direction, CuboidFace> faces, @Nullable CuboidRotation rotation, boolean shade, int lightEmission) {
    protected static class Deserializer implements JsonDeserializer<CuboidModelElement> {
        @Override
        public CuboidModelElement deserialize(final JsonElement json, final java.lang.reflect.Type type, final JsonDeserializationContext context) throws JsonParseException {
            final JsonObject object = json.getAsJsonObject();
            final Map<Direction, CuboidFace> faces = new EnumMap<>(Direction.class);
            final JsonObject faceObject = object.getAsJsonObject("faces");
            for (final Map.Entry<String, JsonElement> entry : faceObject.entrySet()) faces.put(CuboidFace.Deserializer.direction(entry.getKey()), context.deserialize(entry.getValue(), CuboidFace.class));
            // Skips the game's checks that from and to lie within -16 to 32 and that
            // light_emission lies within 0 to 15.
            return new CuboidModelElement(getPosition(object, "from"), getPosition(object, "to"), faces, this.getRotation(object), !object.has("shade") || object.get("shade").getAsBoolean(), object.has("light_emission") ? object.get("light_emission").getAsInt() : 0);
        }

        private @Nullable CuboidRotation getRotation(final JsonObject object) {
            if (!object.has("rotation")) return null;
            final JsonObject rotation = object.getAsJsonObject("rotation");
            final Vector3f origin = getVector3f(rotation, "origin").mul(0.0625F);
            final String axisName = rotation.get("axis").getAsString();
            Direction.Axis axis = null;
            for (final Direction.Axis candidate : Direction.Axis.values()) {
                if (candidate.name().equalsIgnoreCase(axisName)) axis = candidate;
            }
            if (axis == null) throw new JsonParseException("Invalid rotation axis: " + axisName);
            // Always passes an identity matrix as the transform, whatever the axis, angle and
            // rescale; the game builds the rotation matrix from them.
            return new CuboidRotation(origin, new CuboidRotation.RotationValue(axis, rotation.get("angle").getAsFloat()), rotation.has("rescale") && rotation.get("rescale").getAsBoolean(), new Matrix4f());
        }

        private static Vector3f getPosition(final JsonObject object, final String key) {
            return getVector3f(object, key);
        }

        private static Vector3f getVector3f(final JsonObject object, final String key) {
            final JsonArray array = object.getAsJsonArray(key);
            if (array == null || array.size() != 3) throw new JsonParseException("Expected 3 " + key + " values");
            return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
        }
    }
}
