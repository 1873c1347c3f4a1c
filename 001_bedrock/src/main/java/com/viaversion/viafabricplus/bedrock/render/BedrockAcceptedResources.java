package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.draberia.viabedrock.api.resourcepack.BedrockResourcePackPayloads;
import net.draberia.viabedrock.api.resourcepack.NativeActorLibrary;

public final class BedrockAcceptedResources {
    /**
     * Shared across all callers: 128 MiB weight budget, at most four archives, and sources over 96
     * MiB encoded are never cached.
     */
    private static final BedrockAcceptedArchiveCache ARCHIVES = new BedrockAcceptedArchiveCache(
            BedrockResourcePackPayloads::decode, 128L * 1024 * 1024, 4, 96 * 1024 * 1024);

    /**
     * Last outcome, matched by ResourceManager identity or by pack identity; guarded by the class
     * lock.
     */
    private static Snapshot snapshot;

    private BedrockAcceptedResources() {
    }

    public static List<NativeActorLibrary.Layer> layers(final ResourceManager resources)
            throws IOException {
        return archive(resources).map(NativeActorLibrary.Archive::layers).orElse(List.of());
    }

    public static synchronized Optional<NativeActorLibrary.Archive> archive(final ResourceManager resources)
            throws IOException {
        // Identity comparison, so a new ResourceManager instance causes a rescan even when its
        // packs are unchanged.
        if (snapshot == null || snapshot.resources != resources) {
            try {
                final var source = source(resources);
                // No qualifying pack is memoised as an empty result for this manager.
                snapshot = source == null
                        ? new Snapshot(resources, null, null, null)
                        : decode(resources, source);
            } catch (final IOException | RuntimeException invalid) {
                // Failures are memoised too: result() rethrows this same exception on every call
                // until the manager changes or clear runs.
                snapshot = new Snapshot(resources, null, null, new IOException("Could not read accepted native resources", invalid));
            }
        }
        return snapshot.result();
    }

    public static synchronized Optional<NativeActorLibrary.Archive> archive(final Source source)
            throws IOException {
        // Matches by pack only and records no manager, so a later archive(ResourceManager) call
        // always rescans.
        if (snapshot == null || snapshot.pack != source.pack) {
            snapshot = decode(null, source);
        }
        return snapshot.result();
    }

    private static Snapshot decode(final ResourceManager resources, final Source source) {
        // Same pack as the current snapshot: the earlier archive or error is rebound to the new
        // manager without decoding again.
        if (snapshot != null && snapshot.pack == source.pack) {
            return new Snapshot(resources, source.pack, snapshot.archive, snapshot.error);
        }
        try {
            // Each referenced sha is resolved to viabedrock:bedrock/<sha>.mcpack inside the same
            // pack, giving null when that entry is absent.
            final var payloads = BedrockResourcePackPayloads.prepare(source.index, sha -> {
                final IoSupplier<InputStream> entry = source.pack.getResource(PackType.CLIENT_RESOURCES,
                        Identifier.fromNamespaceAndPath("viabedrock", "bedrock/" + sha + ".mcpack"));
                return entry == null ? null : entry.get();
            });
            return new Snapshot(resources, source.pack, ARCHIVES.decode(payloads), null);
        } catch (final IOException | RuntimeException invalid) {
            return new Snapshot(resources, source.pack, null, new IOException("Could not read accepted native resources", invalid));
        }
    }

    public static Source source(final ResourceManager resources) throws IOException {
        final var packs = resources.listPacks().toList();
        // Walks from last to first, so when several packs qualify the last listed one is chosen.
        for (var index = packs.size() - 1; index >= 0; index--) {
            final var pack = packs.get(index);
            final var sources = acceptedIndex(pack);
            if (sources != null) {
                return new Source(pack, sources);
            }
        }
        return null;
    }

    public static boolean converted(final PackResources pack) throws IOException {
        return acceptedIndex(pack) != null;
    }

    private static JsonObject acceptedIndex(final PackResources pack) throws IOException {
        // Only packs whose source is SERVER can carry the index.
        if (pack.location().source() != PackSource.SERVER) {
            return null;
        }
        final var metadata = pack.getRootResource("pack.mcmeta");
        if (metadata == null) {
            return null;
        }
        try (final var input = metadata.get()) {
            // Reads one byte past 16 MiB so oversized metadata is detected without reading the
            // whole stream.
            final var bytes = input.readNBytes(16 * 1024 * 1024 + 1);
            if (bytes.length > 16 * 1024 * 1024) {
                throw new IOException("Native pack metadata exceeds limits");
            }
            final var root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            // A root that is not a JSON object makes getAsJsonObject throw; a missing
            // viabedrock_sources key yields null.
            return root.has("viabedrock_sources") ? root.getAsJsonObject("viabedrock_sources") : null;
        }
    }

    public static synchronized void clear() {
        // Forces the next archive call to scan and decode again.
        snapshot = null;
    }

    public record Source(PackResources pack, JsonObject index) {
    }

    private record Snapshot(
            ResourceManager resources,
            PackResources pack,
            NativeActorLibrary.Archive archive,
            IOException error
    ) {
        Optional<NativeActorLibrary.Archive> result() throws IOException {
            if (error != null) {
                throw error;
            }
            return Optional.ofNullable(archive);
        }
    }
}
