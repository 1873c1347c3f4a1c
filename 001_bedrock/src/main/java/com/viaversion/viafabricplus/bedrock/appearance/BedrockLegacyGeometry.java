/*
 * Builds one minecraft:geometry model from a legacy geometry by walking its parent chain. read
 * seeds the description with the requested identifier. merge then looks up each key, first in the
 * current document and then through the model source, and merges the parent named after the colon
 * before adding its own fields and bones. Because the parent goes first, the child's texture size,
 * bounds and same-named bones overwrite the parent's. The LinkedHashMap keeps each bone where its
 * name first appeared. A parent already in the new format is copied by mergeModern.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Converts a legacy geometry ("geometry.name" or "geometry.name:geometry.parent" keys with
 * texturewidth and textureheight) into one model of the minecraft:geometry format. A parent's bones
 * come first; the child's bones replace the parent's bones of the same name.
 */
final class BedrockLegacyGeometry {
    /**
     * Depth starts at 0 and the check throws only above 16, so a chain of up to 16 parents is
     * accepted; a cycle such as a:b and b:a also ends there as an IOException.
     */
    private static final int MAX_PARENTS = 16;
    private static final String[] BOUNDS = {"visible_bounds_width", "visible_bounds_height", "visible_bounds_offset"};

    private BedrockLegacyGeometry() {
    }

    /**
     * Null when neither the document nor the source has the identifier.
     */
    static JsonObject read(final JsonObject document, final String identifier, final BedrockClassicModel.ModelSource source) throws IOException {
        try {
            final Map<String, JsonObject> bones = new LinkedHashMap<>();
            final JsonObject description = new JsonObject();
            description.addProperty("identifier", identifier);
            // False only when the requested identifier itself cannot be found; a missing parent
            // throws instead of returning false.
            if (!merge(document, identifier, source, bones, description, 0)) return null;
            final JsonObject model = new JsonObject();
            model.add("description", description);
            final JsonArray list = new JsonArray();
            bones.values().forEach(list::add);
            model.add("bones", list);
            return model;
        } catch (final RuntimeException invalid) {
            throw new IOException("Invalid legacy geometry", invalid);
        }
    }

    private static boolean merge(
            final JsonObject document,
            final String identifier,
            final BedrockClassicModel.ModelSource source,
            final Map<String, JsonObject> bones,
            final JsonObject description,
            final int depth
    ) throws IOException {
        if (depth > MAX_PARENTS) throw new IOException("Legacy geometry parents nest too deeply");
        String key = find(document, identifier);
        JsonObject owner = document;
        if (key == null) {
            owner = source.find(identifier);
            if (owner == null) return false;
            if (owner.has("minecraft:geometry")) return mergeModern(owner, identifier, bones, description);
            key = find(owner, identifier);
            if (key == null) return false;
        }
        final JsonObject geometry = owner.getAsJsonObject(key);
        final int colon = key.indexOf(':');
        // The parent is looked up in the document that held the child before falling back to the
        // source; for the key "geometry.a:geometry.b" the parent is "geometry.b".
        if (colon >= 0 && !merge(owner, key.substring(colon + 1), source, bones, description, depth + 1)) {
            throw new IOException("Missing legacy geometry parent " + key.substring(colon + 1));
        }
        if (geometry.has("texturewidth")) description.add("texture_width", geometry.get("texturewidth"));
        if (geometry.has("textureheight")) description.add("texture_height", geometry.get("textureheight"));
        for (final String bound : BOUNDS) if (geometry.has(bound)) description.add(bound, geometry.get(bound));
        if (geometry.has("bones")) {
            for (final JsonElement element : geometry.getAsJsonArray("bones")) {
                // Copied so the removals below leave the source document untouched.
                final JsonObject bone = element.getAsJsonObject().deepCopy();
                // Legacy-only switches have no place in the new format.
                bone.remove("neverRender");
                bone.remove("reset");
                // Putting a name already present replaces the parent's bone but keeps its original
                // place in the order.
                bones.put(bone.get("name").getAsString(), bone);
            }
        }
        return true;
    }

    /**
     * A parent that the source holds in the new format.
     */
    private static boolean mergeModern(final JsonObject document, final String identifier, final Map<String, JsonObject> bones, final JsonObject description) {
        for (final JsonElement element : document.getAsJsonArray("minecraft:geometry")) {
            final JsonObject model = element.getAsJsonObject();
            final JsonObject declared = model.getAsJsonObject("description");
            // Models with other identifiers in the same file are skipped; if none matches, false
            // is returned and merge treats the parent as not found.
            if (!identifier.equals(declared.get("identifier").getAsString())) continue;
            for (final var entry : declared.entrySet()) if (!entry.getKey().equals("identifier")) description.add(entry.getKey(), entry.getValue().deepCopy());
            if (model.has("bones")) {
                for (final JsonElement bone : model.getAsJsonArray("bones")) bones.put(bone.getAsJsonObject().get("name").getAsString(), bone.getAsJsonObject().deepCopy());
            }
            return true;
        }
        return false;
    }

    private static String find(final JsonObject document, final String identifier) {
        for (final String key : document.keySet()) {
            // Returns the first key, in document order, that is the identifier itself or the
            // identifier followed by a parent: "geometry.x" matches "geometry.x:geometry.y" but
            // not "geometry.xy".
            if (key.equals(identifier) || key.startsWith(identifier + ":")) return key;
        }
        return null;
    }
}
