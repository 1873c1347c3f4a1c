/*
 * Packs Bedrock resource pack source archives into a pack whose entries are named by the SHA-256
 * of each archive, and reads them back. export stores each pack's zip under PAYLOAD_DIRECTORY and
 * writes a JSON index of the layers into pack.mcmeta under METADATA_SECTION. prepare takes that
 * index, checks every field, pulls each payload through a PayloadOpener, verifies its size and
 * digest, and returns the results as Sources. decode then hands the verified archives to
 * NativeActorLibrary.decodePacks to rebuild the layers, so prepare must run first. sourcesKey
 * hashes the index's JSON text to give a cache key.
 */
package net.draberia.viabedrock.api.resourcepack;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.resourcepack.content.ZipContent;

/**
 * Bedrock resource pack source archives stored by SHA-256 digest, with an index in the pack metadata.
 */
public final class BedrockResourcePackPayloads {

    public static final String RESOURCE_DIRECTORY = "bedrock/";
    public static final String PAYLOAD_DIRECTORY = "assets/viabedrock/" + RESOURCE_DIRECTORY;
    public static final String METADATA_SECTION = "viabedrock_sources";
    /**
     * 0x0100_0000 is 16,777,216 bytes, measured on the UTF-8 form of the whole pack.mcmeta object.
     */
    public static final int MAX_METADATA_BYTES = 0x0100_0000;
    /**
     * Lowercase only, which matches the lowercase hex that HexFormat.of() writes in export and
     * prepare.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    /**
     * Returns a pack containing the source archives of the given packs together with their payload index.
     *
     * @param baseGameVersion Bedrock base game version written into the index
     */
    public static Content export(final String baseGameVersion, final Collection<ResourcePack> bottomToTop, final Predicate<ResourcePack> server) throws IOException {
        final List<ResourcePack> packs = List.copyOf(bottomToTop);
        // Runs the same selection over the unwrapped sources as NativeActorLibrary.resources, so
        // an IOException from it stops the export before any payload is stored; the returned maps
        // are not used.
        NativeResourceArchive.select(packs.stream().map(pack -> NativeActorLibrary.source(pack.content())).toList(), path -> true, List.of(), List.of(""));

        final Content result = new InMemoryContent();
        final JsonObject index = new JsonObject();
        index.addProperty("format", 1);
        // prepare accepts only format 1 with this exact protocol value, so the two places must
        // change together.
        index.addProperty("bedrock_protocol", 2225);
        index.addProperty("base_game_version", baseGameVersion);
        final JsonArray layers = new JsonArray();
        // One digest serves every pack, because digest(byte[]) resets the MessageDigest after each
        // call.
        final MessageDigest digest = digest();
        for (final ResourcePack pack : packs) {
            final Content source = NativeActorLibrary.source(pack.content());
            // A ZipContent supplies its original zip bytes unchanged; any other content is zipped
            // fresh.
            byte[] zip = source instanceof ZipContent zipContent ? zipContent.sourceZip() : source.toZip();
            try {
                NativeResourceArchive.validateSourceDirectory(zip);
            } catch (IOException nonstandard) {
                zip = source.toZip();
                NativeResourceArchive.validateSourceDirectory(zip);
            }
            final String sha = HexFormat.of().formatHex(digest.digest(zip));
            // Identical archives hash to the same name and so share one entry path, while each
            // pack still gets its own layer entry in the index.
            result.putStored(PAYLOAD_DIRECTORY + sha + ".mcpack", zip);
            final JsonObject layer = new JsonObject();
            layer.addProperty("sha256", sha);
            layer.addProperty("bytes", zip.length);
            layer.addProperty("server", server.test(pack));
            // selection() returns "" when no subpack is selected, and validates the name
            // otherwise.
            layer.addProperty("subpack", NativeActorLibrary.selection(pack.content()));
            layers.add(layer);
        }
        index.add("packs", layers);
        final JsonObject metadata = new JsonObject();
        metadata.add(METADATA_SECTION, index);
        if (metadata.toString().getBytes(StandardCharsets.UTF_8).length > MAX_METADATA_BYTES) {
            throw new IOException("Bedrock payload metadata exceeds limits");
        }
        result.putJson("pack.mcmeta", metadata);
        return result;
    }

    /**
     * Reads and verifies the payloads listed in the given index against their sizes and digests.
     */
    public static Sources prepare(final JsonObject index, final PayloadOpener opener) throws IOException {
        try {
            // integer() throws ArithmeticException for values such as 1.5; like every
            // RuntimeException in this block, it is turned into an IOException at the handler
            // below.
            if (integer(index, "format") != 1 || integer(index, "bedrock_protocol") != 2225) {
                throw new IOException("Unsupported Bedrock payload index");
            }
            final String version = string(index, "base_game_version");
            if (version.isBlank() || version.length() > 64) {
                throw new IOException("Invalid Bedrock payload base version");
            }
            // A missing key gives null, which is rejected here; a value that is not an array fails
            // the cast and ends at the RuntimeException handler.
            final JsonArray packs = index.getAsJsonArray("packs");
            if (packs == null || packs.size() > 4096) {
                throw new IOException("Invalid Bedrock payload count");
            }
            final List<NativeActorLibrary.PackedLayer> layers = new ArrayList<>(packs.size());
            final MessageDigest digest = digest();
            long total = 0;
            for (final JsonElement element : packs) {
                // A non-object element throws IllegalStateException, which also ends at the
                // handler.
                final JsonObject pack = element.getAsJsonObject();
                final String sha = string(pack, "sha256");
                final String selection = string(pack, "subpack");
                if (!SHA256.matcher(sha).matches()) {
                    throw new IOException("Invalid Bedrock payload digest");
                }
                if (!selection.isEmpty()) {
                    NativeResourceArchive.validatePath(selection, path -> true);
                }
                final int length = integer(pack, "bytes");
                // Declared sizes below 22 bytes are rejected before anything is opened.
                if (length < 22) {
                    throw new IOException("Invalid Bedrock payload size");
                }
                // The sum is kept as a long, so up to 4096 entries of int-sized lengths cannot
                // overflow it.
                total += length;
                final JsonElement server = pack.get("server");
                if (server == null || !server.isJsonPrimitive() || !server.getAsJsonPrimitive().isBoolean()) {
                    throw new IOException("Invalid Bedrock payload provenance");
                }
                final byte[] bytes;
                // The stream is closed here. A null return reaches the check below, since
                // try-with-resources skips closing a null resource.
                try (final InputStream input = opener.open(sha)) {
                    if (input == null) {
                        throw new IOException("Missing Bedrock payload");
                    }
                    // Reading one byte past the declared size exposes streams that are too long.
                    // For example, with "bytes": 100 and a 150-byte stream, 101 bytes come back
                    // and the length test fails.
                    bytes = input.readNBytes(length + 1);
                }
                if (bytes.length != length || !sha.equals(HexFormat.of().formatHex(digest.digest(bytes)))) {
                    throw new IOException("Bedrock payload digest or size mismatch");
                }
                layers.add(new NativeActorLibrary.PackedLayer(server.getAsBoolean(), selection, bytes));
            }
            // The key is computed from the index as given, so the same layers serialized with a
            // different member order or spacing produce a different key.
            final String key = sourcesKey(index);
            return new Sources(version, List.copyOf(layers), key, total);
        } catch (final RuntimeException invalid) {
            throw new IOException("Invalid Bedrock payload index", invalid);
        }
    }

    /**
     * Lowercase hex SHA-256 of the index's compact JSON text from toString().
     */
    public static String sourcesKey(final JsonObject index) {
        return HexFormat.of().formatHex(digest().digest(index.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Rebuilds the selected view and active subpack from the source archives.
     */
    public static List<NativeActorLibrary.Layer> decode(final Sources sources) throws IOException {
        // Each archive is validated and unpacked again here; prepare only checked its size and
        // digest.
        return NativeActorLibrary.decodePacks(sources.layers);
    }

    private static String string(final JsonObject object, final String key) throws IOException {
        final JsonElement value = object.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new IOException("Invalid Bedrock payload field: " + key);
        }
        return value.getAsString();
    }

    private static int integer(final JsonObject object, final String key) throws IOException {
        final JsonElement value = object.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new IOException("Invalid Bedrock payload field: " + key);
        }
        // intValueExact rejects fractions and out-of-range values, for example 3e9, with
        // ArithmeticException.
        return value.getAsBigDecimal().intValueExact();
    }

    /**
     * Every Java platform is required to provide SHA-256, so the catch is not expected to run.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (final NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private BedrockResourcePackPayloads() {
    }

    @FunctionalInterface
    public interface PayloadOpener {

        /**
         * Returns the payload stored under the given lowercase hex digest, or null when it is
         * absent; prepare closes the stream.
         */
        InputStream open(String sha256) throws IOException;

    }

    /**
     * Holds the layers that prepare verified. The layers field is read only by decode in the
     * enclosing class.
     */
    public static final class Sources {

        private final String baseGameVersion;
        private final List<NativeActorLibrary.PackedLayer> layers;
        private final String cacheKey;
        /**
         * The sum of the declared payload sizes, which after verification equals the bytes
         * actually read.
         */
        private final long encodedBytes;

        private Sources(final String baseGameVersion, final List<NativeActorLibrary.PackedLayer> layers, final String cacheKey, final long encodedBytes) {
            this.baseGameVersion = baseGameVersion;
            this.layers = layers;
            this.cacheKey = cacheKey;
            this.encodedBytes = encodedBytes;
        }

        public String baseGameVersion() {
            return this.baseGameVersion;
        }

        public String cacheKey() {
            return this.cacheKey;
        }

        public long encodedBytes() {
            return this.encodedBytes;
        }

    }

}
