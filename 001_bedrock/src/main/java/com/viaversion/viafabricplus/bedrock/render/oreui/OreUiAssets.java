/*
 * Loads one fixed UI asset bundle (a zip plus a JSON manifest) from the classpath, checks it hard,
 * and serves its fonts, images, stylesheets and translation text. `bundled()` builds one shared
 * instance on first use through `read`, which checks the manifest's size and SHA-256 against the
 * archive. It then unpacks only whitelisted paths and checks the `oreui.json` descriptor's font,
 * image and theme entries against the files actually present. Accessors then read only from the
 * immutable `files` map, and translation tables are parsed lazily per locale into a concurrent
 * cache.
 */
package com.viaversion.viafabricplus.bedrock.render.oreui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class OreUiAssets {
    private static final String ROOT = "/assets/viafabricplus-bedrock/builtin_oreui.zip";
    private static final int MAX_BYTES = 64 * 1024 * 1024;
    private static OreUiAssets bundled;
    private final Map<String, byte[]> files;
    private final List<Face> faces;
    private final String stylesheet;
    private final List<String> images;
    private final List<String> themes;
    private final Map<String, Map<String, String>> texts = new ConcurrentHashMap<>();

    private OreUiAssets(Map<String, byte[]> files, List<Face> faces, String stylesheet, List<String> images, List<String> themes) {
        this.files = Map.copyOf(files);
        this.faces = List.copyOf(faces);
        this.stylesheet = stylesheet;
        this.images = List.copyOf(images);
        this.themes = List.copyOf(themes);
    }

    /**
     * Synchronized so that only one thread builds the shared instance. If loading or validation
     * throws, `bundled` stays null and the next call tries again from scratch.
     */
    public static synchronized OreUiAssets bundled() throws IOException {
        if (bundled == null) {
            var archive = resource(ROOT, MAX_BYTES);
            JsonObject manifest;
            try {
                // The manifest is capped at 8192 bytes. JSON parse errors are runtime exceptions,
                // so they are rewrapped to keep the method's IOException-only contract.
                manifest = json(resource(ROOT + ".manifest.json", 8192));
            } catch (RuntimeException exception) {
                throw new IOException("Invalid OreUI bundle identity", exception);
            }
            bundled = read(archive, manifest);
        }
        return bundled;
    }

    static OreUiAssets read(byte[] archive, JsonObject manifest) throws IOException {
        try {
            // The manifest must describe exactly these bytes (format, version, length and
            // lowercase hex SHA-256) before any zip parsing happens.
            if (archive.length > MAX_BYTES || manifest.get("format").getAsInt() != 1 || !manifest.get("version").getAsString().equals("1.26.60.5")
                    || manifest.get("size").getAsInt() != archive.length || !manifest.get("sha256").getAsString().equals(hash(archive)))
                throw new IOException("OreUI bundle identity mismatch");
            var files = new LinkedHashMap<String, byte[]>();
            long total = 0;
            try (var zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    var name = entry.getName();
                    // Each entry must be a regular file with no backslash, NUL or "..", and must
                    // match one of the allowed path shapes. The size check runs before insertion,
                    // so a 257th entry is rejected.
                    if (entry.isDirectory() || files.size() >= 256 || name.indexOf('\\') >= 0
                            || name.indexOf(0) >= 0 || name.contains("..")
                            || !name.matches("(?:oreui\\.json|NOTICE\\.txt|hbui/gameplay-[0-9a-f]+\\.css|hbui/(?:menus|gameplay)-theme-[0-9a-f]+\\.css|hbui/fonts/[^/]+\\.(?:otf|ttf)|hbui/assets/animation-[0-9a-f]+\\.gif|hbui/assets/[A-Za-z0-9_.@-]+-[0-9a-f]+\\.png|texts/[a-z]{2}_[A-Z]{2}\\.lang)"))
                        throw new IOException("Invalid OreUI bundle path");
                    // Reading one byte past the 16 MiB limit is what exposes an oversized entry.
                    // An entry that reads exactly 16 MiB + 1 bytes fails the check below.
                    var bytes = zip.readNBytes((16 * 1024 * 1024) + 1);
                    total += bytes.length;
                    // Empty entries, a running total over 64 MiB, and a repeated entry name all
                    // reject the bundle.
                    if (bytes.length == 0 || bytes.length > 16 * 1024 * 1024 || total > MAX_BYTES || files.putIfAbsent(name, bytes) != null)
                        throw new IOException("Invalid OreUI bundle contents");
                }
            }
            var descriptor = json(required(files, "oreui.json"));
            var stylesheet = descriptor.get("stylesheet").getAsString();
            if (descriptor.get("format").getAsInt() != 1 || !descriptor.get("version").getAsString().equals("1.26.60.5") || !stylesheet.matches("hbui/gameplay-[0-9a-f]+\\.css"))
                throw new IOException("Invalid OreUI descriptor");
            required(files, stylesheet);
            required(files, "NOTICE.txt");
            var definitions = descriptor.getAsJsonArray("fonts");
            // The font list must hold 1 to 32 entries.
            if (definitions.isEmpty() || definitions.size() > 32) throw new IOException("Invalid OreUI font registry");
            var faces = new ArrayList<Face>();
            var keys = new HashSet<String>();
            for (var entry : definitions) {
                var definition = entry.getAsJsonObject();
                var face = new Face(definition.get("family").getAsString(), definition.get("file").getAsString(), definition.get("weight").getAsInt(),
                        definition.get("style").getAsString(), definition.get("sdf").getAsString().equals("off"));
                if (face.family.isEmpty() || face.family.length() > 128 || !face.file.matches("hbui/fonts/[^/]+\\.(?:otf|ttf)")
                        || (face.weight != 400 && face.weight != 700) || !Set.of("normal", "italic").contains(face.style)
                        || !Set.of("default", "off").contains(definition.get("sdf").getAsString())
                        || !keys.add(face.family + '\0' + face.weight + '\0' + face.style))
                    throw new IOException("Invalid OreUI face registration");
                required(files, face.file);
                faces.add(face);
            }
            var images = new ArrayList<String>();
            if (descriptor.has("images")) for (var entry : descriptor.getAsJsonArray("images")) {
                var image = entry.getAsString();
                if (!image.matches("hbui/assets/(?:animation-[0-9a-f]+\\.gif|[A-Za-z0-9_.@-]+-[0-9a-f]+\\.png)")
                        || images.contains(image)) throw new IOException("Invalid OreUI image registration");
                var bytes = required(files, image);
                int width;
                int height;
                if (image.endsWith(".png")) {
                    // A PNG must start with 0x89 "PNG" and have the IHDR chunk type at offset 12.
                    // Its width and height follow as big-endian 32-bit integers at offsets 16 and
                    // 20.
                    if (bytes.length < 24 || (bytes[0] & 0xff) != 0x89 || !new String(bytes, 1, 3, StandardCharsets.US_ASCII).equals("PNG") || !new String(bytes, 12, 4, StandardCharsets.US_ASCII).equals("IHDR"))
                        throw new IOException("Invalid OreUI PNG image");
                    width = (bytes[16] & 0xff) << 24 | (bytes[17] & 0xff) << 16 | (bytes[18] & 0xff) << 8 | (bytes[19] & 0xff);
                    height = (bytes[20] & 0xff) << 24 | (bytes[21] & 0xff) << 16 | (bytes[22] & 0xff) << 8 | (bytes[23] & 0xff);
                } else {
                    // GIF stores a little-endian 16-bit width and height right after the 6-byte
                    // "GIF87a"/"GIF89a" signature.
                    if (bytes.length < 13 || !new String(bytes, 0, 6, StandardCharsets.US_ASCII).equals("GIF89a") && !new String(bytes, 0, 6, StandardCharsets.US_ASCII).equals("GIF87a"))
                        throw new IOException("Invalid OreUI GIF image");
                    width = (bytes[6] & 0xff) | ((bytes[7] & 0xff) << 8);
                    height = (bytes[8] & 0xff) | ((bytes[9] & 0xff) << 8);
                }
                if (width == 0 || height == 0 || width > 2048 || height > 2048) throw new IOException("Invalid OreUI image dimensions");
                images.add(image);
            }
            // The descriptor must list every `hbui/assets/` file exactly once, in sorted path
            // order, because the comparison is against the sorted key set.
            if (!images.equals(files.keySet().stream().filter(path -> path.startsWith("hbui/assets/")).sorted().toList()))
                throw new IOException("OreUI images do not match the descriptor");
            var themes = new ArrayList<String>();
            if (descriptor.has("themes")) for (var value : descriptor.getAsJsonArray("themes")) {
                var theme = value.getAsString();
                if (!theme.matches("hbui/(?:menus|gameplay)-theme-[0-9a-f]+\\.css") || themes.contains(theme))
                    throw new IOException("Invalid OreUI theme registration");
                required(files, theme);
                themes.add(theme);
            }
            // Expected order: menus themes first, then gameplay themes, each sorted by path
            if (!themes.equals(files.keySet().stream().filter(path -> path.matches("hbui/(?:menus|gameplay)-theme-.*")).sorted()
                    .sorted((a, b) -> Boolean.compare(a.contains("/gameplay-theme"), b.contains("/gameplay-theme"))).toList()))
                throw new IOException("OreUI themes do not match the descriptor");
            return new OreUiAssets(files, faces, stylesheet, images, themes);
        } catch (RuntimeException exception) {
            throw new IOException("Invalid OreUI bundle", exception);
        }
    }

    public List<Face> faces() {
        return faces;
    }

    /**
     * Returns one entry per family in the fallback order, holding that family's regular (weight
     * 400, normal) face, or null where the bundle has none. For example, locale "ko_KR" with
     * primary "X" gives nine slots: X, KR, TC, SC, JP, plain, then the three supplement families.
     * The "ja", "ko" and "ar_" prefix checks are case-sensitive, while the zh checks ignore case.
     */
    public List<Face> regularFaces(String primaryFamily, String locale) {
        var order = new ArrayList<String>();
        order.add(primaryFamily);
        if (locale.startsWith("ja")) order.addAll(List.of("Noto Sans JP", "Noto Sans TC", "Noto Sans SC", "Noto Sans KR", "Noto Sans"));
        else if (locale.equalsIgnoreCase("zh_TW")) order.addAll(List.of("Noto Sans TC", "Noto Sans SC", "Noto Sans JP", "Noto Sans KR", "Noto Sans"));
        else if (locale.equalsIgnoreCase("zh_CN")) order.addAll(List.of("Noto Sans SC", "Noto Sans TC", "Noto Sans JP", "Noto Sans KR", "Noto Sans"));
        else if (locale.startsWith("ko")) order.addAll(List.of("Noto Sans KR", "Noto Sans TC", "Noto Sans SC", "Noto Sans JP", "Noto Sans"));
        else if (locale.startsWith("ar_")) order.addAll(List.of("Noto Sans AR", "Noto Sans", "Noto Sans KR", "Noto Sans TC", "Noto Sans SC", "Noto Sans JP"));
        else order.addAll(List.of("Noto Sans", "Noto Sans SC", "Noto Sans TC", "Noto Sans JP", "Noto Sans KR", "Noto Sans AR"));
        order.addAll(List.of("Noto Sans Mongolian", "Noto Sans Syriac", "Noto Sans TamilSupplement"));
        // `Stream.toList` accepts nulls, so missing families keep their position in the result
        // rather than being dropped.
        return order.stream().map(family -> faces.stream().filter(face -> face.family.equals(family) && face.weight == 400 && face.style.equals("normal")).findFirst().orElse(null)).toList();
    }

    public List<String> images() {
        return images;
    }

    public byte[] image(String path) throws IOException {
        if (!images.contains(path)) throw new IOException("OreUI image does not belong to this bundle");
        // Returns a copy, so callers cannot change the bundle's stored bytes.
        return required(files, path).clone();
    }

    public String stylesheet() {
        return new String(files.get(stylesheet), StandardCharsets.UTF_8);
    }

    public List<String> themes() {
        return themes.stream().map(path -> new String(files.get(path), StandardCharsets.UTF_8)).toList();
    }

    /**
     * Looks up the key in the requested locale, then in en_US, and finally returns the key itself
     * when neither table has it.
     */
    public String text(String locale, String key) {
        for (var language : new String[]{locale, "en_US"}) {
            var text = texts(language).get(key);
            if (text != null) return text;
        }
        return key;
    }

    private Map<String, String> texts(String locale) {
        // Tables are cached under the lowercased locale. A locale with no matching `texts/` file
        // caches an empty map, so later misses skip the scan.
        return texts.computeIfAbsent(locale.toLowerCase(Locale.ROOT), key -> {
            var translations = new HashMap<String, String>();
            for (var file : files.entrySet()) {
                // The file name is compared case-insensitively. For example, locale "en_US"
                // becomes key "en_us" and matches "texts/en_US.lang" via "en_us.lang".
                if (!file.getKey().startsWith("texts/") || !file.getKey().substring(6).toLowerCase(Locale.ROOT).equals(key + ".lang"))
                    continue;
                for (var line : new String(file.getValue(), StandardCharsets.UTF_8).split("\r?\n")) {
                    var split = line.indexOf('=');
                    // Comment lines and lines with no key before '=' are skipped. The key is
                    // trimmed but the value is not, and the first occurrence of a key wins.
                    if (line.startsWith("#") || split <= 0) continue;
                    // A tab after the value starts an inline comment
                    var hash = line.indexOf('\t', split);
                    translations.putIfAbsent(line.substring(0, split).trim(), line.substring(split + 1, hash < 0 ? line.length() : hash));
                }
            }
            return Map.copyOf(translations);
        });
    }

    byte[] font(Face face) throws IOException {
        if (!faces.contains(face)) throw new IOException("OreUI face does not belong to this bundle");
        // Returns the stored array without copying, so callers must not modify it.
        return required(files, face.file);
    }

    private static byte[] required(Map<String, byte[]> files, String name) throws IOException {
        var bytes = files.get(name);
        if (bytes == null) throw new IOException("Missing OreUI bundle file: " + name);
        return bytes;
    }

    /**
     * Throws runtime exceptions on malformed JSON or a non-object root. Callers wrap these into
     * IOException.
     */
    private static JsonObject json(byte[] bytes) {
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String hash(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform is required to provide SHA-256, so this branch cannot be
            // reached.
            throw new AssertionError(impossible);
        }
    }

    private static byte[] resource(String path, int maxBytes) throws IOException {
        try (var input = OreUiAssets.class.getResourceAsStream(path)) {
            if (input == null) throw new IOException("Missing bundled OreUI assets");
            // Reads one byte past the limit so that an oversized resource can be told apart from
            // one exactly at the limit.
            var bytes = input.readNBytes(maxBytes + 1);
            if (bytes.length == 0 || bytes.length > maxBytes) throw new IOException("Invalid bundled OreUI asset size");
            return bytes;
        }
    }

    public record Face(String family, String file, int weight, String style, boolean sdfOff) {
    }
}
