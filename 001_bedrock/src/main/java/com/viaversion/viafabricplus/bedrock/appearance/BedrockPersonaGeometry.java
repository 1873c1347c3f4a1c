/*
 * Prepares Bedrock persona geometry JSON so that pieces can be combined into one model. The
 * includes overloads use a two-bit side mask (1 left, 2 right) to decide whether a piece belongs
 * to a requested side, or a bone through its parent chain. canonical copies a bone with lowercase
 * names. merge folds a bone into a map of bones that share its name, joining polygon meshes by
 * re-indexing their vertices. mapUvs shifts cube UVs by the piece's atlas offset and turns mesh
 * UVs into normalized atlas coordinates. Malformed input is reported as IOException.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/// Geometry helpers for Bedrock persona pieces: side filtering, bone merging and UV mapping.
final class BedrockPersonaGeometry {
    private BedrockPersonaGeometry() {
    }

    /**
     * Pieces without a side, or with a value other than left or right, are always included.
     */
    static boolean includes(JsonObject source, int sideMask) {
        if (!source.has("side")) return true;
        boolean result = switch (source.get("side").getAsString()) {
            case "left" -> (sideMask & 1) != 0;
            case "right" -> (sideMask & 2) != 0;
            default -> true;
        };
        return result;
    }

    static boolean includes(JsonObject geometry, JsonObject bone, int sideMask) throws IOException {
        // A mask of 3 selects both sides, so no bone needs inspecting.
        if (sideMask == 3) return true;
        Map<String, JsonObject> bones = new LinkedHashMap<>();
        for (JsonElement element : geometry.getAsJsonArray("bones")) {
            JsonObject node = element.getAsJsonObject();
            // Bones are indexed by lowercase name so that parent references match regardless of
            // case.
            bones.put(node.get("name").getAsString().toLowerCase(java.util.Locale.ROOT), node);
        }
        String name = bone.get("name").getAsString().toLowerCase(java.util.Locale.ROOT);
        Set<String> visited = new HashSet<>();
        // Walks from the bone up its parents until a name starting with left or right decides. A
        // bone hand whose parent is LeftArm is checked as leftarm and is kept only when bit 1 is
        // set. A missing parent or an unknown name ends the walk and keeps the bone.
        while (name != null) {
            // visited stops a parent chain that loops back on itself from running forever.
            if (!visited.add(name)) throw new IOException("A persona piece has a cyclic bone hierarchy");
            if (name.startsWith("left")) return (sideMask & 1) != 0;
            if (name.startsWith("right")) return (sideMask & 2) != 0;
            JsonObject node = bones.get(name);
            name = node != null && node.has("parent") ? node.get("parent").getAsString().toLowerCase(java.util.Locale.ROOT) : null;
        }
        return true;
    }

    static JsonObject canonical(JsonObject source) {
        // Works on a deep copy, so the source bone keeps its original casing.
        JsonObject bone = source.deepCopy();
        bone.addProperty("name", bone.get("name").getAsString().toLowerCase(Locale.ROOT));
        if (bone.has("parent")) bone.addProperty("parent", bone.get("parent").getAsString().toLowerCase(Locale.ROOT));
        return bone;
    }

    static void merge(Map<String, JsonObject> bones, JsonObject incoming) throws IOException {
        String name = incoming.get("name").getAsString();
        // Bones are matched by the exact name string, so names differing in case merge only if
        // lowercased first, for example by canonical.
        JsonObject target = bones.get(name);
        if (target == null) {
            // The first bone of a name is stored itself, not copied, so later merges modify the
            // object passed in here.
            bones.put(name, incoming);
            return;
        }
        for (Map.Entry<String, JsonElement> entry : incoming.entrySet()) {
            String property = entry.getKey();
            if (property.equals("cubes")) {
                if (!target.has(property)) target.add(property, new JsonArray());
                incoming.getAsJsonArray(property).forEach(target.getAsJsonArray(property)::add);
            } else if (property.equals("poly_mesh")) {
                if (!target.has(property)) target.add(property, entry.getValue());
                else join(target.getAsJsonObject(property), entry.getValue().getAsJsonObject());
            } else if (property.equals("locators")) {
                if (!target.has(property)) target.add(property, new JsonObject());
                for (Map.Entry<String, JsonElement> locator : entry.getValue().getAsJsonObject().entrySet()) {
                    if (!target.getAsJsonObject(property).has(locator.getKey())) {
                        target.getAsJsonObject(property).add(locator.getKey(), locator.getValue());
                    }
                }
            } else if (!target.has(property)) {
                target.add(property, entry.getValue());
            }
        }
    }

    private static void join(JsonObject target, JsonObject incoming) throws IOException {
        // A missing normalized_uvs counts as false; meshes in different UV units cannot share one
        // uvs array.
        if ((target.has("normalized_uvs") && target.get("normalized_uvs").getAsBoolean()) != (incoming.has("normalized_uvs") && incoming.get("normalized_uvs").getAsBoolean())) {
            throw new IOException("Persona polygon meshes have incompatible UV coordinates");
        }
        String[] attributes = {"positions", "normals", "uvs"};
        // Offsets are the target's current lengths of positions, normals and uvs, taken before the
        // incoming arrays are appended. Each incoming vertex is an index triple into those arrays,
        // so with 8 target positions an incoming position index 0 becomes 8.
        int[] offsets = new int[attributes.length];
        for (int index = 0; index < attributes.length; index++) {
            offsets[index] = target.getAsJsonArray(attributes[index]).size();
        }
        // polygons returns copies, so re-indexing never changes the incoming mesh.
        JsonArray polygons = polygons(target);
        for (JsonElement element : polygons(incoming)) {
            JsonArray polygon = element.getAsJsonArray();
            for (JsonElement vertex : polygon) {
                JsonArray indices = vertex.getAsJsonArray();
                if (indices.size() != offsets.length) throw new IOException("Invalid persona polygon indices");
                for (int index = 0; index < offsets.length; index++) {
                    indices.set(index, new JsonPrimitive(indices.get(index).getAsInt() + offsets[index]));
                }
            }
            polygons.add(polygon);
        }
        // The target's polys becomes the explicit array, even if it was a tri_list or quad_list
        // before.
        target.add("polys", polygons);
        for (String attribute : attributes) {
            incoming.getAsJsonArray(attribute).forEach(target.getAsJsonArray(attribute)::add);
        }
        if (incoming.has("average_normals") && incoming.get("average_normals").getAsBoolean()) {
            target.addProperty("average_normals", true);
        }
    }

    private static JsonArray polygons(JsonObject mesh) throws IOException {
        JsonElement value = mesh.get("polys");
        // An explicit polygon list is copied so that callers can rewrite its indices.
        if (value.isJsonArray()) return value.getAsJsonArray().deepCopy();
        int size = switch (value.getAsString()) {
            case "tri_list" -> 3;
            case "quad_list" -> 4;
            default -> throw new IOException("Unknown persona polygon topology");
        };
        int count = mesh.getAsJsonArray("positions").size();
        // A list topology needs whole polygons and one normal and one UV per position.
        if (count % size != 0 || mesh.getAsJsonArray("normals").size() != count || mesh.getAsJsonArray("uvs").size() != count) {
            throw new IOException("Invalid persona polygon topology");
        }
        JsonArray result = new JsonArray();
        // Builds consecutive polygons whose vertices use the same index for position, normal and
        // UV: quad_list with 8 positions gives two polygons, the first
        // [[0,0,0],[1,1,1],[2,2,2],[3,3,3]].
        for (int start = 0; start < count; start += size) {
            JsonArray polygon = new JsonArray();
            for (int offset = 0; offset < size; offset++) {
                JsonArray indices = new JsonArray();
                for (int index = 0; index < 3; index++) indices.add(start + offset);
                polygon.add(indices);
            }
            result.add(polygon);
        }
        return result;
    }

    static void mapUvs(JsonObject bone, int width, int height, int x, int y, int atlasSize) throws IOException {
        mapUvs(bone, width, height, x, y, atlasSize, atlasSize);
    }

    static void mapUvs(JsonObject bone, int width, int height, int x, int y, int atlasWidth, int atlasHeight) throws IOException {
        if (bone.has("cubes")) for (JsonElement element : bone.getAsJsonArray("cubes")) {
            JsonObject cube = element.getAsJsonObject();
            if (!cube.has("uv")) continue;
            if (cube.get("uv").isJsonArray()) {
                // Cube UVs stay in pixels and are only shifted by the piece's place (x, y) in the
                // atlas, given either as one box UV or per face.
                offset(cube.getAsJsonArray("uv"), x, y);
            } else for (Map.Entry<String, JsonElement> face : cube.getAsJsonObject("uv").entrySet()) {
                offset(face.getValue().getAsJsonObject().getAsJsonArray("uv"), x, y);
            }
        }
        if (!bone.has("poly_mesh")) return;
        JsonObject mesh = bone.getAsJsonObject("poly_mesh");
        boolean normalized = mesh.has("normalized_uvs") && mesh.get("normalized_uvs").getAsBoolean();
        for (JsonElement element : mesh.getAsJsonArray("uvs")) {
            JsonArray uv = element.getAsJsonArray();
            float u = uv.get(0).getAsFloat();
            float v = uv.get(1).getAsFloat();
            // Mesh UVs become atlas fractions with V flipped, and normalized values are first
            // scaled by the piece size. With x=64, y=0, width=height=32 and a 256 atlas,
            // normalized (0.5, 0.25) maps to ((64+16)/256, 1-(32-8)/256) = (0.3125, 0.90625);
            // pixel UVs (16, 8) give the same result.
            uv.set(0, new JsonPrimitive((x + u * (normalized ? width : 1)) / atlasWidth));
            uv.set(1, new JsonPrimitive(1 - (y + height - v * (normalized ? height : 1)) / atlasHeight));
        }
        // Marks the values as atlas fractions, so join and any further mapUvs call treat them as
        // already normalized.
        mesh.addProperty("normalized_uvs", true);
    }

    private static void offset(JsonArray uv, int x, int y) throws IOException {
        // A face without a uv array arrives here as null and is rejected along with wrongly sized
        // ones.
        if (uv == null || uv.size() != 2) throw new IOException("A persona cube has invalid UV coordinates");
        uv.set(0, new JsonPrimitive(uv.get(0).getAsFloat() + x));
        uv.set(1, new JsonPrimitive(uv.get(1).getAsFloat() + y));
    }
}
