/*
 * Turns each texture mesh of a geometry into a grid of one-texel cubes, working on a deep copy
 * that is returned as a parsed model. materialize sizes the copy's texture to the image, then,
 * bone by bone, removes texture_meshes and appends one cube per non-transparent pixel to that
 * bone's cubes. Every mesh must resolve through textures to the single texture being built, so all
 * cubes sample the same image. The vector and array helpers read and write the three-number JSON
 * arrays used for positions, pivots and rotations.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;

/**
 * Turns the texture_meshes of a geometry into cubes: one texel-sized cube per visible pixel of the
 * texture, laid in the X-Z plane from the mesh's position (image rows along Z) and turned by its
 * rotation about position + local_pivot.
 */
final class BedrockTextureMeshes {
    /**
     * Every face of a cube gets the same one-texel rectangle, so the pixel's colour shows from all
     * six sides.
     */
    private static final String[] FACES = {"north", "south", "east", "west", "up", "down"};

    private BedrockTextureMeshes() {
    }

    /**
     * @param geometry one geometry object (description and bones); it is not changed
     * @param image    the pixels of texture
     * @param texture  the texture path every mesh must resolve to through textures
     * @throws IllegalArgumentException when the image is missing or a mesh names another texture
     */
    static BedrockGeometryModel materialize(final JsonObject geometry, final BufferedImage image, final String texture,
                                            final Map<String, String> textures) {
        // Checked before any copying, so a missing image fails without building anything.
        if (image == null) throw new IllegalArgumentException("Missing texture mesh image " + texture);
        // All edits below (removing texture_meshes, adding cubes, resizing) touch only this copy,
        // which keeps the caller's geometry unchanged.
        final JsonObject copy = geometry.deepCopy();
        final JsonObject description = copy.getAsJsonObject("description");
        // The texture size equals the image in pixels, so a uv of (x, y) with uv_size 1 hits
        // exactly one texel; a 16x16 image gives UVs 0 to 15 on each axis.
        description.addProperty("texture_width", image.getWidth());
        description.addProperty("texture_height", image.getHeight());
        for (final JsonElement element : copy.getAsJsonArray("bones")) {
            final JsonObject bone = element.getAsJsonObject();
            if (!bone.has("texture_meshes")) continue;
            // Cubes the bone already has are kept, and the mesh cubes are appended after them; a
            // bone without cubes starts from an empty array.
            final JsonArray cubes = bone.has("cubes") ? bone.getAsJsonArray("cubes") : new JsonArray();
            // remove both returns the meshes and drops the key, so the parsed model sees only
            // cubes.
            for (final JsonElement meshElement : bone.remove("texture_meshes").getAsJsonArray()) {
                final JsonObject mesh = meshElement.getAsJsonObject();
                // A mesh without its own texture uses the "default" entry; a key missing from
                // textures looks up null, fails the equality check and throws.
                final String key = mesh.has("texture") ? mesh.get("texture").getAsString() : "default";
                if (!texture.equals(textures.get(key))) throw new IllegalArgumentException("Unsupported texture mesh texture " + key);
                final float[] position = vector(mesh, "position");
                final float[] pivot = vector(mesh, "local_pivot");
                // A missing rotation, position or local_pivot reads as zeros, and one rotation
                // array and one pivot array are shared by all cubes of this mesh.
                final JsonArray rotation = array(vector(mesh, "rotation"));
                // The pivot is position plus local_pivot: position (0, 10, 0) with local_pivot (8,
                // 0, 8) turns every cube about (8, 10, 8).
                final JsonArray origin = array(position[0] + pivot[0], position[1] + pivot[1], position[2] + pivot[2]);
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        // The top byte of getRGB is alpha; only fully transparent pixels are
                        // skipped, so any partly visible pixel becomes a cube.
                        if ((image.getRGB(x, y) >>> 24) == 0) continue;
                        final JsonObject cube = new JsonObject();
                        // Image columns run along X and rows along Z at the mesh's height: pixel
                        // (3, 5) of a mesh at (0, 10, 0) gets origin (3, 10, 5).
                        cube.add("origin", array(position[0] + x, position[1], position[2] + y));
                        cube.add("size", array(1, 1, 1));
                        cube.add("pivot", origin);
                        cube.add("rotation", rotation);
                        final JsonObject uv = new JsonObject();
                        for (final String face : FACES) {
                            final JsonObject rectangle = new JsonObject();
                            rectangle.add("uv", array(x, y));
                            rectangle.add("uv_size", array(1, 1));
                            uv.add(face, rectangle);
                        }
                        cube.add("uv", uv);
                        cubes.add(cube);
                    }
                }
            }
            bone.add("cubes", cubes);
        }
        // Only the first parsed model is returned; an empty result throws instead.
        final List<BedrockGeometryModel> models = BedrockGeometryModel.fromJson(copy);
        if (models.isEmpty()) throw new IllegalArgumentException("Invalid texture mesh geometry");
        return models.getFirst();
    }

    /**
     * Reads the first three numbers of the array, or a zero vector when the key is absent.
     */
    private static float[] vector(final JsonObject object, final String key) {
        if (!object.has(key)) return new float[3];
        final JsonArray array = object.getAsJsonArray(key);
        return new float[]{array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat()};
    }

    /**
     * Integer arguments such as array(1, 1, 1) widen to floats and are stored as JSON numbers.
     */
    private static JsonArray array(final float... values) {
        final JsonArray array = new JsonArray();
        for (final float value : values) array.add(value);
        return array;
    }
}
