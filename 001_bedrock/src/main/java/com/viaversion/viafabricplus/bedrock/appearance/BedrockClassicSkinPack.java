/*
 * Loads a Bedrock skin pack from a zip file on disk or from a map of path names to bytes. Before
 * any JSON is read, it enforces limits on file count (4096), total size (64 MiB) and path shape.
 * It finds the single folder that holds both manifest.json and skins.json and requires a skin_pack
 * module in the manifest. It then reads the optional geometry.json and texts/en_US.lang. Each
 * skins.json entry whose PNG texture exists in the pack becomes a Skin with its validated model,
 * options, optional cape and identity fields. The record keeps every file's bytes, and image and
 * cape decode a listed skin's texture or cape from them on request.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** A size-limited Bedrock Classic Skin Pack and its safely decoded image/model assets. */
public record BedrockClassicSkinPack(String name, List<Skin> skins, Map<String, byte[]> files) {

    /**
     * One 64 MiB limit (67,108,864 bytes) covers the archive on disk, the declared expanded size
     * of its entries, and the total bytes in the map.
     */
    private static final int MAX_ARCHIVE_BYTES = 64 * 1024 * 1024;
    /**
     * This limit applies to manifest.json, skins.json and the lang file.
     */
    private static final int MAX_METADATA_BYTES = 1024 * 1024;
    /**
     * This limit applies to each texture or cape when it is decoded.
     */
    private static final int MAX_SKIN_BYTES = 8 * 1024 * 1024;

    /**
     * The copies are unmodifiable and reject null keys or values, but the byte arrays themselves
     * are shared rather than copied.
     */
    public BedrockClassicSkinPack {
        skins = List.copyOf(skins);
        files = Map.copyOf(files);
    }

    public static BedrockClassicSkinPack read(Path path) throws IOException {
        return read(path, name -> null);
    }

    public static BedrockClassicSkinPack read(Path path, BedrockClassicModel.ModelSource legacyModels) throws IOException {
        if (!Files.isRegularFile(path) || Files.size(path) > MAX_ARCHIVE_BYTES) {
            throw new IOException("The skin pack is missing or too large");
        }
        try (ZipFile zip = new ZipFile(path.toFile())) {
            // Names and declared sizes are checked from the zip directory before any entry is
            // read.
            validateEntries(zip);
            Map<String, byte[]> files = new HashMap<>();
            int remaining = MAX_ARCHIVE_BYTES;
            for (ZipEntry entry : zip.stream().filter(item -> !item.isDirectory()).toList()) {
                // Each read is capped by the budget left after earlier entries. validateFiles then
                // rechecks the total of the bytes actually read.
                byte[] data = bytes(zip, entry.getName(), remaining);
                // For example, a 60 MiB first entry leaves a 4 MiB cap for all later entries
                // together.
                remaining -= data.length;
                files.put(entry.getName(), data);
            }
            // The archive's file name becomes the pack name if the localized name turns out blank.
            return read(path.getFileName().toString(), files, legacyModels);
        }
    }

    public static BedrockClassicSkinPack read(String fallbackName, Map<String, byte[]> inputFiles, BedrockClassicModel.ModelSource legacyModels) throws IOException {
        // This public path never resolves cape files, so every Skin's cape is null.
        return read(fallbackName, inputFiles, legacyModels, false);
    }

    /** Reads a pack whose skins may also resolve cape files inside the pack. */
    static BedrockClassicSkinPack readAccountPack(String fallbackName, Map<String, byte[]> inputFiles, BedrockClassicModel.ModelSource legacyModels) throws IOException {
        return read(fallbackName, inputFiles, legacyModels, true);
    }

    private static BedrockClassicSkinPack read(String fallbackName, Map<String, byte[]> inputFiles, BedrockClassicModel.ModelSource legacyModels, boolean allowSyncedCapePaths) throws IOException {
        // Maps passed in directly skip the zip checks, so the same limits are applied again here.
        validateFiles(inputFiles);
        try {
            // The root is a prefix such as "Pack/" or "", and every later path is built on it.
            String root = packRoot(inputFiles);
            JsonObject manifest = json(inputFiles, root + "manifest.json");
            if (!isSkinPack(manifest)) throw new IOException("The archive is not a Bedrock skin pack");
            JsonObject metadata = json(inputFiles, root + "skins.json");
            // A missing or blank header uuid leaves packId empty, and non-UUID text makes
            // UUID.fromString throw, which is caught below.
            String packIdHeader = manifest.has("header") && manifest.get("header").isJsonObject()
                    ? string(manifest.getAsJsonObject("header"), "uuid") : "";
            String packId = packIdHeader.isBlank() ? "" : UUID.fromString(packIdHeader).toString();
            // geometry.json is optional and may be up to 16 MiB, far larger than other metadata.
            JsonObject explicitModels = !inputFiles.containsKey(root + "geometry.json") ? null
                    : json(inputFiles, root + "geometry.json", BedrockClassicModel.MAX_DOCUMENT_CHARS);
            String localization = string(metadata, "localization_name");
            Map<String, String> lang = translations(inputFiles, root);
            // The pack name comes from the "skinpack.<localization_name>" translation, else the
            // raw localization name.
            String packName = lang.getOrDefault("skinpack." + localization, localization);
            List<Skin> skins = new ArrayList<>();
            JsonArray entries = metadata.has("skins") && metadata.get("skins").isJsonArray() ? metadata.getAsJsonArray("skins") : new JsonArray();
            for (int i = 0; i < entries.size(); i++) {
                var element = entries.get(i);
                // Skipped entries still use up an index, so a Skin's index stays its position in
                // skins.json.
                if (!element.isJsonObject()) continue;
                JsonObject entry = element.getAsJsonObject();
                String geometryName = string(entry, "geometry");
                // The two humanoid geometries get no model unless geometry.json defines that
                // identifier; any other name is read and validated, and a failure aborts the whole
                // pack even when the texture check would have skipped the entry.
                boolean builtIn = "geometry.humanoid.custom".equals(geometryName) || "geometry.humanoid.customSlim".equals(geometryName);
                BedrockClassicModel model = !builtIn || definesGeometry(explicitModels, geometryName)
                        ? BedrockClassicModel.read(explicitModels == null ? "{}" : explicitModels.toString(), geometryName, legacyModels) : null;
                String texture = string(entry, "texture");
                // An entry whose texture is not a plain relative .png path present in the pack is
                // dropped without error.
                if (!safePath(texture) || !texture.endsWith(".png") || !inputFiles.containsKey(root + texture)) continue;
                String localizedSkinId = string(entry, "localization_name");
                // With pack localization "Foo" and skin "Bar", the lookup key is "skin.Foo.Bar",
                // falling back to "Bar".
                String skinName = lang.getOrDefault("skin." + localization + "." + localizedSkinId, localizedSkinId);
                // Only account packs resolve cape files, and only inside the pack itself.
                String cape = allowSyncedCapePaths ? capePath(string(entry, "cape"), root, inputFiles) : null;
                // A blank name falls back to the texture path; slim is true when the geometry name
                // ends with customSlim.
                skins.add(new Skin(skinName.isBlank() ? texture : skinName, root + texture, geometryName.endsWith("customSlim"), model, BedrockClassicOptions.read(entry, model), cape, packId, localizedSkinId, i));
                // The check runs after adding, so the 257th accepted skin fails the pack.
                if (skins.size() > 256) {
                    throw new IOException("The skin pack contains too many skins");
                }
            }
            if (skins.isEmpty()) throw new IOException("The skin pack has no supported Classic Skins");
            return new BedrockClassicSkinPack(packName.isBlank() ? fallbackName : packName, skins, inputFiles);
        } catch (RuntimeException exception) {
            throw new IOException("The skin pack metadata is invalid", exception);
        }
    }

    public BufferedImage image(Skin skin) throws IOException {
        // Membership uses record equality, so any Skin equal field by field to one in this pack is
        // accepted.
        if (!skins.contains(skin)) throw new IOException("The skin is not in this pack");
        // Skins without a model go through readSkin and modelled ones through readTexture.
        return skin.model() == null ? BedrockAppearanceStore.readSkin(bytes(files, skin.texture(), MAX_SKIN_BYTES))
                : BedrockAppearanceStore.readTexture(bytes(files, skin.texture(), MAX_SKIN_BYTES));
    }

    public BufferedImage cape(Skin skin) throws IOException {
        if (!skins.contains(skin)) throw new IOException("The skin is not in this pack");
        return skin.cape() == null ? null : BedrockAppearanceStore.readCape(bytes(files, skin.cape(), MAX_SKIN_BYTES));
    }

    /**
     * Paths of 1024 or more UTF-8 bytes are rejected; otherwise only the text after the last slash
     * or backslash is kept, so "textures/capes/red.png" becomes root + "red.png", returned only if
     * that file exists.
     */
    private static String capePath(String path, String root, Map<String, byte[]> inputFiles) {
        // Only the file name of the declared cape is used, resolved inside the pack root.
        if (path.getBytes(java.nio.charset.StandardCharsets.UTF_8).length >= 1024) return null;
        String localName = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        return safePath(localName) && localName.endsWith(".png") && inputFiles.containsKey(root + localName) ? root + localName : null;
    }

    /**
     * For the array layout, description identifiers are compared; otherwise a top-level key
     * matches if it equals the identifier or starts with identifier + ":", e.g.
     * "geometry.humanoid.custom:geometry.humanoid".
     */
    private static boolean definesGeometry(JsonObject models, String identifier) {
        if (models == null) return false;
        if (models.has("minecraft:geometry")) {
            for (var element : models.getAsJsonArray("minecraft:geometry")) {
                JsonObject description = element.getAsJsonObject().getAsJsonObject("description");
                if (identifier.equals(string(description, "identifier"))) return true;
            }
            return false;
        }
        return models.keySet().stream().anyMatch(name -> name.equals(identifier) || name.startsWith(identifier + ":"));
    }

    /**
     * Each manifest.json with a sibling skins.json yields its folder prefix, e.g.
     * "Pack/manifest.json" gives "Pack/" and a top-level one gives "". Exactly one such folder is
     * required.
     */
    private static String packRoot(Map<String, byte[]> files) throws IOException {
        List<String> candidates = files.keySet().stream().filter(name -> name.equals("manifest.json") || name.endsWith("/manifest.json"))
                .map(name -> name.substring(0, name.length() - "manifest.json".length()))
                .filter(root -> files.containsKey(root + "skins.json")).toList();
        if (candidates.size() != 1) throw new IOException("The archive must contain one skin pack manifest and skins.json");
        return candidates.getFirst();
    }

    private static void validateEntries(ZipFile zip) throws IOException {
        if (zip.size() > 4096) throw new IOException("The skin pack contains too many files");
        Set<String> names = new HashSet<>();
        long expanded = 0;
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String name = entry.getName();
            // The trailing slash of a directory name is removed so that the path check does not
            // see an empty last segment.
            String pathName = entry.isDirectory() && name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
            if (!safePath(pathName) || !names.add(name)) throw new IOException("The skin pack contains an invalid or duplicate path");
            // An unknown declared size (-1) is rejected, and the declared sizes are summed against
            // the same 64 MiB limit.
            if (entry.getSize() < 0 || entry.getSize() > MAX_ARCHIVE_BYTES || (expanded += entry.getSize()) > MAX_ARCHIVE_BYTES) {
                throw new IOException("The expanded skin pack is too large");
            }
        }
    }

    private static void validateFiles(Map<String, byte[]> files) throws IOException {
        if (files.size() > 4096) throw new IOException("The skin pack contains too many files");
        long expanded = 0;
        for (var entry : files.entrySet()) {
            if (!safePath(entry.getKey())) throw new IOException("The skin pack contains an invalid path");
            if ((expanded += entry.getValue().length) > MAX_ARCHIVE_BYTES) throw new IOException("The expanded skin pack is too large");
        }
    }

    private static byte[] bytes(Map<String, byte[]> files, String name, int max) throws IOException {
        byte[] data = files.get(name);
        if (data == null || data.length > max) throw new IOException("Missing or oversized " + name + " in skin pack");
        return data;
    }

    /**
     * Blank, absolute, backslash or colon paths fail, as does any empty, "." or ".." segment, so
     * "a//b", "a/../b" and "a/" fail while "a/b.png" passes; the -1 limit keeps the trailing empty
     * segment.
     */
    private static boolean safePath(String name) {
        if (name.isBlank() || name.startsWith("/") || name.contains("\\") || name.contains(":")) return false;
        for (String part : name.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) return false;
        }
        return true;
    }

    private static boolean isSkinPack(JsonObject manifest) {
        if (!manifest.has("modules") || !manifest.get("modules").isJsonArray()) return false;
        for (var module : manifest.getAsJsonArray("modules")) {
            if (module.isJsonObject() && "skin_pack".equals(string(module.getAsJsonObject(), "type"))) return true;
        }
        return false;
    }

    private static JsonObject json(Map<String, byte[]> files, String name) throws IOException { return json(files, name, MAX_METADATA_BYTES); }

    private static JsonObject json(Map<String, byte[]> files, String name, int maximumBytes) throws IOException {
        try {
            // Bytes are decoded as UTF-8, and a top-level value that is not an object throws and
            // is reported with the file name.
            return JsonParser.parseString(new String(bytes(files, name, maximumBytes), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException exception) {
            throw new IOException("Invalid " + name + " in skin pack", exception);
        }
    }

    private static Map<String, String> translations(Map<String, byte[]> files, String root) throws IOException {
        String path = root + "texts/en_US.lang";
        if (!files.containsKey(path)) return Map.of();
        Map<String, String> translations = new HashMap<>();
        String text = new String(bytes(files, path, MAX_METADATA_BYTES), java.nio.charset.StandardCharsets.UTF_8);
        // A leading byte order mark is stripped; each line splits at its first '=', so
        // "skin.Foo.Bar = Red Knight" maps the trimmed key to "Red Knight". Comment lines and
        // lines without a key are skipped, and later duplicates overwrite earlier ones.
        for (String line : text.replaceFirst("^\uFEFF", "").split("\\R")) {
            int equals = line.indexOf('=');
            if (equals > 0 && !line.startsWith("#")) {
                translations.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
            }
        }
        return translations;
    }

    private static byte[] bytes(ZipFile zip, String name, int maximumBytes) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null || entry.isDirectory() || entry.getSize() > maximumBytes) {
            throw new IOException("Missing or oversized " + name + " in skin pack");
        }
        try (InputStream input = zip.getInputStream(entry)) {
            // One byte past the limit is requested, so data longer than the declared size is still
            // caught.
            byte[] result = input.readNBytes(maximumBytes + 1);
            if (result.length > maximumBytes) throw new IOException("Oversized " + name + " in skin pack");
            return result;
        }
    }

    private static String string(JsonObject object, String field) {
        // A missing or non-primitive field gives "", and numbers and booleans come back as their
        // text.
        return object.has(field) && object.get(field).isJsonPrimitive() ? object.get(field).getAsString() : "";
    }

    public record Skin(String name, String texture, boolean slim, BedrockClassicModel model,
                       BedrockClassicOptions options, String cape, String packId, String localizationName, int index) {
        /** Bedrock skin identity, if the pack supplies the required metadata. */
        public String skinId() {
            // The result is empty when either part is blank.
            return packId.isBlank() || localizationName.isBlank() ? "" : packId + "_" + localizationName;
        }

        /** Recipe identity built from the pack id and the skin's index in the pack. */
        public String recipeId() {
            // For example, index 3 gives "<packId>.3", where the index counts every skins.json
            // entry, including skipped ones.
            return packId.isBlank() ? "" : packId + "." + index;
        }
    }
}
