/*
 * Loads the bundled Bedrock persona and vanilla resource package from the classpath and checks it
 * at every level before use. A manifest pins the format, the target protocol version, the file
 * count, the expanded size and a SHA-256 hash for each archive. readFiles unpacks the numbered zip
 * archives, plus an optional core image bundle, into one map from path to bytes. index turns
 * persona piece metadata into packs and builds the resource library. requireLibrary then checks
 * for the vanilla pack stack and the required player, sound, particle and image files. load runs
 * this once under the class lock and caches the result, and malformed JSON surfaces as
 * IOException.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntUnaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.draberia.viabedrock.protocol.BedrockProtocol;
import org.jetbrains.annotations.Nullable;

final class BedrockBuiltinAssets {
    /**
     * Each read asks for one byte more than its limit, so an oversized input shows up as a length
     * over the limit rather than being quietly cut off.
     */
    static final int MAX_FILE_BYTES = 32 * 1024 * 1024;
    static final int MAX_TOTAL_BYTES = 256 * 1024 * 1024;
    private static final int MAX_ARCHIVE_BYTES = 64 * 1024 * 1024;
    private static final int MAX_LOGICAL_FILES = 32 * 1024;
    /**
     * The uuid that the package's own root manifest.json header must carry.
     */
    private static final String PACK_ID = "2099de18-429a-465a-a49b-fc4710a17bb3";
    /**
     * Names without a leading slash resolve under this classpath directory. Names starting with
     * "/" resolve against BedrockProtocol's resources instead (see openResource).
     */
    private static final String ROOT = "/assets/viafabricplus-bedrock/builtin/";
    static final String CORE_IMAGES = "/assets/viabedrock/builtin_images.zip";

    /**
     * Set only after every check has passed, so a failed load leaves it null and the next call
     * tries again.
     */
    private static @Nullable Contents bundled;

    private BedrockBuiltinAssets() {
    }

    /**
     * Synchronized so concurrent callers share a single load and never see a half-built result.
     * The protocol version is fixed here, so the manifest version must have the form 1.26.60.N.
     */
    static synchronized Contents load() throws IOException {
        if (bundled != null) return bundled;

        final JsonObject manifest;
        try (final InputStream input = openResource("manifest.json")) {
            // The extra byte lets json reject a manifest larger than 8 MiB.
            manifest = json(input.readNBytes(8 * 1024 * 1024 + 1));
        }
        final Map<String, byte[]> files = readFiles(manifest, "1.26.60", BedrockBuiltinAssets::openResource);

        final String version = manifest.get("version").getAsString();
        final Contents contents = index(version, files);
        // Runs after index because it checks the library that index built.
        requireLibrary(files, version, contents.library);
        bundled = contents;
        return bundled;
    }

    /**
     * Takes archive names, hashes and counts from the manifest and opens each archive through the
     * given opener, so callers can supply another opener. Every archive feeds one shared map and
     * one running byte total. Per-archive counts and the final totals must match the manifest
     * exactly.
     */
    static Map<String, byte[]> readFiles(
        final JsonObject manifest,
        final String protocolVersion,
        final ResourceOpener resources
    ) throws IOException {
        try {
            final String version = manifest.get("version").getAsString();
            if (manifest.get("format").getAsInt() != 1 || !protocolVersion.equals(manifest.get("protocolVersion").getAsString())
                || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+") || !version.startsWith(protocolVersion + ".")) {
                throw new IOException("Bundled Bedrock assets do not match the target version");
            }

            final int expectedFiles = manifest.get("files").getAsInt();
            final long expectedBytes = manifest.get("expandedBytes").getAsLong();
            final JsonArray archives = manifest.getAsJsonArray("archives");
            // There must be between 1 and 32768 files, a byte total of at most 256 MiB, and from 1
            // to 16 archives.
            if (expectedFiles < 1 || expectedFiles > MAX_LOGICAL_FILES || expectedBytes < 0 || expectedBytes > MAX_TOTAL_BYTES
                || archives.isEmpty() || archives.size() > 16) {
                throw new IOException("Invalid bundled Bedrock asset limits");
            }

            final Map<String, byte[]> files = new LinkedHashMap<>();
            final Set<String> names = new HashSet<>();
            long total = 0;
            for (final JsonElement element : archives) {
                final JsonObject archive = element.getAsJsonObject();
                final String name = archive.get("name").getAsString();
                // The name must look like builtin-NN.zip and must not repeat. Through
                // openResource, such a name resolves under ROOT.
                if (!name.matches("builtin-[0-9]{2}\\.zip") || !names.add(name)) {
                    throw new IOException("Invalid bundled Bedrock archive name");
                }

                final byte[] bytes;
                try (final InputStream input = resources.open(name)) {
                    if (input == null) throw new IOException("Missing bundled Bedrock archive: " + name);
                    bytes = input.readNBytes(MAX_ARCHIVE_BYTES + 1);
                }
                // The hash is lowercase hex and is compared with equals, so the manifest must
                // store lowercase digests.
                if (bytes.length > MAX_ARCHIVE_BYTES || !hash(bytes).equals(archive.get("sha256").getAsString())) {
                    throw new IOException("Bundled Bedrock archive checksum mismatch");
                }

                final int previousFiles = files.size();
                final long previousBytes = total;
                total = readArchive(bytes, files, expectedFiles, expectedBytes, total, false);
                // Each archive's own counts are checked against the change it made to the shared
                // map and total.
                if (files.size() - previousFiles != archive.get("files").getAsInt() || total - previousBytes != archive.get("expandedBytes").getAsLong()) {
                    throw new IOException("Incomplete bundled Bedrock archive");
                }
            }

            // The image bundle is optional. It is read with skipManifest so that its own
            // manifest.json is neither stored nor counted.
            if (manifest.has("images")) {
                final JsonObject images = manifest.getAsJsonObject("images");
                final byte[] bytes;
                try (final InputStream input = resources.open(CORE_IMAGES)) {
                    if (input == null) throw new IOException("Missing core Bedrock image bundle");
                    bytes = input.readNBytes(MAX_ARCHIVE_BYTES + 1);
                }
                if (bytes.length > MAX_ARCHIVE_BYTES || !hash(bytes).equals(images.get("sha256").getAsString())) {
                    throw new IOException("Core Bedrock image bundle checksum mismatch");
                }

                final int previousFiles = files.size();
                final long previousBytes = total;
                total = readArchive(bytes, files, expectedFiles, expectedBytes, total, true);
                if (files.size() - previousFiles != images.get("files").getAsInt() || total - previousBytes != images.get("expandedBytes").getAsLong()) {
                    throw new IOException("Incomplete core Bedrock image bundle");
                }
            }
            // After all archives, the grand totals must equal the manifest's top-level counts.
            if (files.size() != expectedFiles || total != expectedBytes) {
                throw new IOException("Incomplete bundled Bedrock resource library");
            }
            // Map.copyOf returns an immutable map and does not keep the insertion order.
            return Map.copyOf(files);
        } catch (final RuntimeException invalid) {
            throw new IOException("Invalid bundled Bedrock manifest", invalid);
        }
    }

    /**
     * Adds every entry to files and returns the updated byte total. It throws on an invalid path,
     * a directory entry, too many files, a file over 32 MiB, a running total above expectedBytes,
     * or a name already present from this or an earlier archive.
     */
    private static long readArchive(
        final byte[] bytes,
        final Map<String, byte[]> files,
        final int expectedFiles,
        final long expectedBytes,
        long total,
        final boolean skipManifest
    ) throws IOException {
        try (final ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // The skip happens before path validation and counting, so a skipped manifest uses
                // up none of the limits.
                if (skipManifest && entry.getName().equals("manifest.json")) continue;
                validPath(entry.getName());
                // The file-count check comes before the read, so one entry too many fails without
                // its bytes being read.
                if (entry.isDirectory() || files.size() >= expectedFiles) {
                    throw new IOException("Invalid bundled Bedrock archive entry");
                }

                final byte[] content = zip.readNBytes(MAX_FILE_BYTES + 1);
                total += content.length;
                if (content.length > MAX_FILE_BYTES || total > expectedBytes || files.putIfAbsent(entry.getName(), content) != null) {
                    throw new IOException("Invalid bundled Bedrock asset size or duplicate entry");
                }
            }
        }
        return total;
    }

    /**
     * Unlike the ResourceOpener contract, this method never returns null. It throws when the
     * resource is absent.
     */
    private static InputStream openResource(final String name) throws IOException {
        final InputStream input = name.startsWith("/")
            ? BedrockProtocol.class.getResourceAsStream(name)
            : BedrockBuiltinAssets.class.getResourceAsStream(ROOT + name);
        if (input == null) throw new IOException("The add-on does not include " + name);
        return input;
    }

    static String hash(final byte[] bytes) {
        try {
            // Every Java platform must provide SHA-256, so the catch below cannot run in practice.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (final NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * A null input, meaning a missing file, and an input over 8 MiB are both rejected. A parse
     * error or a root that is not an object becomes an IOException.
     */
    private static JsonObject json(final byte @Nullable [] bytes) throws IOException {
        if (bytes == null || bytes.length > 8 * 1024 * 1024) {
            throw new IOException("Missing or oversized built-in metadata");
        }

        try {
            return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (final RuntimeException invalid) {
            throw new IOException("Invalid built-in metadata", invalid);
        }
    }

    /**
     * Every non-empty *.meta.json outside library/ that has a piece_id becomes one persona pack.
     * There must be at least one such pack, and their decoded textures are size-checked before the
     * Contents is built.
     */
    static Contents index(
        final String version,
        final Map<String, byte[]> files
    ) throws IOException {
        try {
            final JsonObject manifest = json(files.get("manifest.json"));
            if (!PACK_ID.equals(manifest.getAsJsonObject("header").get("uuid").getAsString())) {
                throw new IOException("The package has a different persona pack");
            }
            final Map<UUID, BedrockMarketplaceAssets.Pack> pieces = new LinkedHashMap<>();
            for (final Map.Entry<String, byte[]> entry : files.entrySet()) {
                if (entry.getKey().startsWith("library/") || !entry.getKey().endsWith(".meta.json") || entry.getValue().length == 0) continue;

                final JsonObject metadata = json(entry.getValue());
                if (!metadata.has("piece_id")) continue;

                final UUID id = UUID.fromString(metadata.get("piece_id").getAsString());
                // The prefix is the meta file's directory, with its slash. For
                // "pieces/hat/a.meta.json" it is "pieces/hat/", and the pack gets every file below
                // that directory, subfolders included, with the prefix removed from each name.
                final String prefix = entry.getKey().substring(0, entry.getKey().lastIndexOf('/') + 1);
                final Map<String, byte[]> local = new LinkedHashMap<>();
                files.forEach((name, bytes) -> {
                    if (name.startsWith(prefix)) local.put(name.substring(prefix.length()), bytes);
                });
                // Two metadata files declaring the same piece_id abort the whole load.
                if (pieces.putIfAbsent(id, new BedrockMarketplaceAssets.Pack(id.toString(), Map.copyOf(local))) != null) {
                    throw new IOException("Duplicate built-in persona piece");
                }
            }
            if (pieces.isEmpty()) throw new IOException("The package has no built-in persona pieces");

            // Bound the total decoded texture size; tinted textures count twice.
            long pixels = 0;
            for (final Map.Entry<UUID, BedrockMarketplaceAssets.Pack> piece : pieces.entrySet()) {
                for (final BedrockPersonaSources.Texture texture : BedrockPersonaSources.read(piece.getValue())) {
                    // A 256×256 texture with a tint map adds 131072 pixels. The limit is 4096×4096
                    // pixels across all pieces together.
                    pixels += (long) texture.image().getWidth() * texture.image().getHeight() * (texture.tintMap() == null ? 1 : 2);
                    if (pixels > 16777216L) {
                        throw new IOException("Decoded persona textures exceed the size limit");
                    }
                }
            }

            return new Contents(version, Map.copyOf(files), Map.copyOf(pieces), BedrockResourceLibrary.read(files));
        } catch (final RuntimeException e) {
            throw new IOException("Invalid built-in persona metadata", e);
        }
    }

    private static void requireLibrary(
        final Map<String, byte[]> files,
        final String version,
        final BedrockResourceLibrary library
    ) throws IOException {
        // The versioned vanilla overlay is named after the first three parts of the package version.
        final String[] parts = version.split("\\.");
        if (parts.length != 4 || !BedrockResourceLibrary.packName("vanilla_" + String.join(".", Arrays.copyOf(parts, 3)))) {
            throw new IOException("Invalid persona package version");
        }
        final String latest = "vanilla_" + String.join(".", Arrays.copyOf(parts, 3));
        if (!library.packNames().containsAll(List.of("vanilla", "vanilla_base", latest))) {
            throw new IOException("The cache is missing the versioned vanilla resource stack");
        }
        for (final String pack : library.packNames()) {
            final JsonObject manifest = json(files.get("library/" + pack + "/manifest.json"));
            final JsonObject header = manifest.getAsJsonObject("header");
            // vanilla_base must carry one fixed header uuid, and every other pack, the overlays
            // included, must carry the other.
            final String expected = pack.equals("vanilla_base") ? "9ae3d2cc-7811-404c-b578-cb27689c8ac5" : "0575c61f-a5da-4b7f-9961-ffda2908861e";
            if (!expected.equals(header.get("uuid").getAsString())) {
                throw new IOException("The package has a different vanilla resource pack");
            }
            if (pack.equals("vanilla") || pack.equals("vanilla_base")) continue;
            // The overlay's directory version must equal the header's three-number version, with
            // missing parts read as 0. For example, "vanilla_1.21" expects [1,21,0].
            final String[] packVersion = pack.substring("vanilla_".length()).split("\\.");
            final JsonArray declared = header.getAsJsonArray("version");
            if (declared.size() != 3) throw new IOException("Invalid vanilla overlay version");
            for (int part = 0; part < 3; part++) {
                if (declared.get(part).getAsInt() != (part < packVersion.length ? Integer.parseInt(packVersion[part]) : 0)) {
                    throw new IOException("The vanilla overlay version does not match its directory");
                }
            }
        }
        // Each of these player files must exist in the base vanilla pack and be non-empty.
        for (final String path : List.of(
            "models/mobs.json", "entity/player.entity.json", "animations/player.animation.json",
            "animation_controllers/player.animation_controllers.json", "render_controllers/player.render_controllers.json",
            "sounds/sound_definitions.json", "sounds.json", "texts/en_US.lang"
        )) {
            final byte[] bytes = files.get("library/vanilla/" + path);
            if (bytes == null || bytes.length == 0) throw new IOException("The cache is missing a required player resource: " + path);
        }

        // Each group needs at least one non-empty file under the given vanilla directory with one
        // of the listed extensions.
        if (!hasResource(files, "sounds/", ".fsb", ".ogg", ".wav")
            || !hasResource(files, "particles/", ".json")
            || !hasResource(files, "textures/particle/", ".png", ".tga")) {
            throw new IOException("The cache is missing the animation effect library");
        }
        if (!hasResource(files, "textures/items/", ".png", ".jpg", ".tga")) {
            throw new IOException("The cache is missing the vanilla image library");
        }
    }

    /**
     * Looks only under library/vanilla/, so files present only in an overlay do not count.
     */
    private static boolean hasResource(final Map<String, byte[]> files, final String directory, final String... extensions) {
        return files.entrySet().stream().anyMatch(entry -> entry.getValue().length > 0 && entry.getKey().startsWith("library/vanilla/" + directory)
            && Arrays.stream(extensions).anyMatch(entry.getKey()::endsWith));
    }

    /**
     * Rejects empty, absolute, backslash, colon and NUL paths, as well as any empty, "." or ".."
     * segment. The split limit of -1 keeps trailing empty segments, so "a/" and "a//b" also fail.
     */
    static void validPath(final String name) throws IOException {
        if (name.isEmpty() || name.startsWith("/") || name.contains("\\") || name.contains(":") || name.contains("\0")
            || Arrays.stream(name.split("/", -1)).anyMatch(part -> part.isEmpty() || part.equals(".") || part.equals(".."))) {
            throw new IOException("Invalid persona asset path");
        }
    }

    @FunctionalInterface
    interface ResourceOpener {
        /**
         * May return null for an absent resource, which readFiles reports as a missing archive.
         */
        @Nullable InputStream open(String name) throws IOException;
    }

    /**
     * The verified package: every file, the persona pieces keyed by uuid, and the resource
     * library. Its lookups delegate to the library.
     */
    record Contents(
        String version,
        Map<String, byte[]> files,
        Map<UUID, BedrockMarketplaceAssets.Pack> pieces,
        BedrockResourceLibrary library
    ) {
        JsonObject model(final String identifier) throws IOException {
            return library.model(identifier);
        }

        BedrockSoundBank.Audio sound(final String path) throws IOException {
            return BedrockSoundFile.read(library.sound(path));
        }

        ResolvedSound soundEvent(
            final String name,
            final IntUnaryOperator random,
            final float volume,
            final float pitch,
            final boolean forceNonpositional
        ) throws IOException {
            return library.soundEvent(name, random, volume, pitch, forceNonpositional);
        }

        record ResolvedSound(BedrockSoundEvent event, BedrockSoundEvent.Selection selection, BedrockSoundBank.Audio audio) {
        }

        JsonObject particle(final String path) throws IOException {
            // The path is validated, then must sit under particles/ and end in .json before the
            // library is asked for it.
            BedrockBuiltinAssets.validPath(path);
            if (!path.startsWith("particles/") || !path.endsWith(".json")) {
                throw new IOException("Invalid built-in particle path");
            }
            return BedrockParticleDefinition.read(library.file(path));
        }

        BedrockMarketplaceAssets.Pack piece(final String id) throws IOException {
            try {
                // A malformed id makes UUID.fromString throw IllegalArgumentException, reported as
                // an invalid identity. A well-formed id that is not in the map is reported as
                // missing.
                final BedrockMarketplaceAssets.Pack piece = pieces.get(UUID.fromString(id));
                if (piece == null) throw new IOException("The built-in persona piece is missing from this game version");
                return piece;
            } catch (final IllegalArgumentException invalid) {
                throw new IOException("Invalid built-in persona identity", invalid);
            }
        }
    }
}
