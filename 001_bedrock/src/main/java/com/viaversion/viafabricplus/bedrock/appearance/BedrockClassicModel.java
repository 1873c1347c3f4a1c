/*
 * Validates one Bedrock skin geometry and turns it into a compact, self-contained document. It
 * picks the entry whose description identifier matches the requested name from a
 * "minecraft:geometry" array. Other layouts, or an array with no match, go to
 * BedrockLegacyGeometry together with the ModelSource lookup. The chosen entry is checked for
 * texture size, numeric ranges, bone and cube counts and the parent hierarchy. It is then wrapped
 * alone in a format 1.12.0 document, which BedrockGeometryModel must decode to exactly one model.
 * resourcePatch later builds the JSON that makes the stored identifier a skin's default geometry.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Pattern;

import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;

/** A validated Bedrock Classic Skin geometry and its resource patch. */
public record BedrockClassicModel(String geometry, String identifier) {

    /**
     * The name must be "geometry." plus 1 to 128 letters, digits, underscores, dots, apostrophes
     * or hyphens, so "geometry.humanoid.custom" passes and "geometry." alone fails.
     */
    static final Pattern IDENTIFIER = Pattern.compile("geometry\\.[a-zA-Z0-9_.'-]{1,128}");
    /**
     * This caps the length of the rebuilt string that is stored, 4,194,304 chars, not the input.
     */
    static final int MAX_MODEL_CHARS = 4 * 1024 * 1024;
    /**
     * This caps the input document and is also the byte limit the skin pack uses when loading
     * geometry.json.
     */
    static final int MAX_DOCUMENT_CHARS = 16 * 1024 * 1024;

    public static BedrockClassicModel read(String data, String identifier) throws IOException {
        // The source answers null for every name, so a legacy lookup through it finds nothing.
        return read(data, identifier, name -> null);
    }

    public static BedrockClassicModel read(String data, String identifier, ModelSource source) throws IOException {
        // Both checks run before parsing, so an oversized document is never parsed.
        if (data.length() > MAX_DOCUMENT_CHARS || !IDENTIFIER.matcher(identifier).matches()) {
            throw new IOException("The classic skin geometry is too large or has an invalid name");
        }
        try {
            JsonObject document = JsonParser.parseString(data).getAsJsonObject();
            JsonObject selected = null;
            if (document.has("minecraft:geometry")) {
                for (var element : document.getAsJsonArray("minecraft:geometry")) {
                    JsonObject candidate = element.getAsJsonObject();
                    // A candidate without a description or identifier throws inside Gson, and the
                    // catch below turns that into an IOException.
                    if (identifier.equals(candidate.getAsJsonObject("description").get("identifier").getAsString())) {
                        // Two entries with the same identifier fail the read instead of one being
                        // picked.
                        if (selected != null) throw new IOException("The skin geometry name is ambiguous");
                        // Later steps add texture sizes and remove null parents, and these edits
                        // go to the copy.
                        selected = candidate.deepCopy();
                    }
                }
                // When no array entry matches, the legacy reader gets an empty object instead of
                // this document, along with the source.
                if (selected == null) selected = BedrockLegacyGeometry.read(new JsonObject(), identifier, source);
            } else {
                selected = BedrockLegacyGeometry.read(document, identifier, source);
            }
            if (selected == null) throw new IOException("The pack is missing the selected skin geometry");
            JsonObject description = selected.getAsJsonObject("description");
            // Missing texture dimensions default to 64.
            for (String key : new String[]{"texture_width", "texture_height"}) {
                if (!description.has(key)) description.addProperty(key, 64);
                int value = description.get(key).getAsInt();
                // Allowed sizes run from 1 to 1024, so a 2048-wide texture fails, and a
                // non-numeric value throws and is wrapped below.
                if (value < 1 || value > 1024) throw new IOException("The skin geometry texture size is invalid");
            }
            // Every number in the whole entry is checked, starting at depth 0.
            validateNumbers(selected, 0);
            JsonArray bones = selected.getAsJsonArray("bones");
            // A missing bones array fails with the same message as one with more than 256 bones.
            if (bones == null || bones.size() > 256) throw new IOException("The skin geometry has too many bones");
            Map<String, String> parents = new HashMap<>();
            int cubes = 0;
            for (var element : bones) {
                JsonObject bone = element.getAsJsonObject();
                // A JSON null parent is treated as a root bone, so the has("parent") checks below
                // see no parent.
                if (bone.has("parent") && bone.get("parent").isJsonNull()) bone.remove("parent");
                String name = bone.get("name").getAsString();
                // parents maps each bone name to its parent name, with "" for a root; putIfAbsent
                // returns non-null when a name repeats.
                if (name.isBlank() || parents.putIfAbsent(name, bone.has("parent") ? bone.get("parent").getAsString() : "") != null) {
                    throw new IOException("The skin geometry has a duplicate or empty bone name");
                }
                // The cube count is a running total over all bones, so 2049 cubes spread across
                // bones still fails.
                if (bone.has("cubes") && (cubes += bone.getAsJsonArray("cubes").size()) > 2048) {
                    throw new IOException("The skin geometry has too many cubes");
                }
            }
            // From each bone the walk goes up to the root; with A→B and B→A it visits A, then B,
            // then A again, fails to add it to seen and throws; a parent that names no bone also
            // throws.
            for (String name : parents.keySet()) {
                HashSet<String> seen = new HashSet<>();
                String current = name;
                while (!current.isEmpty()) {
                    if (!seen.add(current) || !parents.containsKey(current)) throw new IOException("The skin geometry has an invalid bone hierarchy");
                    current = parents.get(current);
                }
            }
            // Only the selected entry survives, and any other top-level keys of the input are
            // dropped.
            JsonArray models = new JsonArray();
            models.add(selected);
            JsonObject root = new JsonObject();
            root.addProperty("format_version", "1.12.0");
            root.add("minecraft:geometry", models);
            String normalized = root.toString();
            if (normalized.length() > MAX_MODEL_CHARS) throw new IOException("The assembled skin geometry is too large");
            // The converter library must decode exactly one model from the rebuilt string, or the
            // read fails.
            if (BedrockGeometryModel.fromJson(normalized).size() != 1) throw new IOException("The skin geometry could not be decoded");
            return new BedrockClassicModel(normalized, identifier);
        } catch (RuntimeException exception) {
            throw new IOException("The classic skin geometry is invalid", exception);
        }
    }

    private static void validateNumbers(JsonElement element, int depth) throws IOException {
        validateNumbers(element, depth, false);
    }

    /**
     * The polys flag is set from the key of each object entry and passed down through arrays, so
     * numbers under "polys" must be whole and between 0 and Integer.MAX_VALUE, e.g. 1.5 fails.
     * Every other number must be finite with absolute value at most 32,768, e.g. 40000 fails. More
     * than 32 levels of nesting is rejected.
     */
    private static void validateNumbers(JsonElement element, int depth, boolean polygonIndices) throws IOException {
        if (depth > 32) throw new IOException("The skin geometry is nested too deeply");
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                validateNumbers(entry.getValue(), depth + 1, "polys".equals(entry.getKey()));
            }
        } else if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) validateNumbers(item, depth + 1, polygonIndices);
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            double value = element.getAsDouble();
            if (polygonIndices) {
                if (value < 0 || value > Integer.MAX_VALUE || value != Math.rint(value)) throw new IOException("The skin geometry contains an invalid coordinate");
            } else if (!Double.isFinite(value) || Math.abs(value) > 32_768) {
                throw new IOException("The skin geometry contains an invalid coordinate");
            }
        }
    }

    /**
     * The result has the form {"geometry":{"default":"<identifier>"}}.
     */
    public String resourcePatch() {
        JsonObject geometry = new JsonObject();
        JsonObject patch = new JsonObject();
        geometry.addProperty("default", identifier);
        patch.add("geometry", geometry);
        return patch.toString();
    }

    @FunctionalInterface
    public interface ModelSource {
        JsonObject find(String identifier) throws IOException;
    }
}
