/*
 * Keeps decoded Bedrock pack archives in a size-bounded, least-recently-used map keyed by each
 * source set's cache key. decode parses the base game version and wraps the injected Decoder in a
 * Loader. It then hands that Loader to load, which bypasses the map for oversized inputs, returns
 * a stored hit, or decodes and weighs a new archive. After storing a new archive, load evicts the
 * oldest entries until both the weight budget and the entry limit hold. Only the synchronized
 * decode reaches load, so the map and running total change under the instance lock.
 */
package com.viaversion.viafabricplus.bedrock.render;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.api.resourcepack.BedrockResourcePackPayloads;
import net.draberia.viabedrock.api.resourcepack.NativeActorLibrary;

/**
 * Bounded retention for decoded pack layers owned by one cache instance.
 */
final class BedrockAcceptedArchiveCache {
    private final Decoder decoder;
    private final long budget;
    private final int maxEntries;
    private final int maxEncodedBytes;
    /**
     * Access-ordered map: a get moves the hit to the end, so iteration starts at the least
     * recently used entry, which eviction depends on.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>(4, .75F, true);
    /**
     * Sum of the weights of the entries currently in the map.
     */
    private long retained;

    BedrockAcceptedArchiveCache(final Decoder decoder, final long budget, final int maxEntries, final int maxEncodedBytes) {
        this.decoder = decoder;
        this.budget = budget;
        this.maxEntries = maxEntries;
        this.maxEncodedBytes = maxEncodedBytes;
    }

    synchronized NativeActorLibrary.Archive decode(final BedrockResourcePackPayloads.Sources sources) throws IOException {
        final BaseGameVersion version;
        try {
            version = BaseGameVersion.parse(sources.baseGameVersion());
        } catch (final IllegalArgumentException invalid) {
            // Parse failures are rethrown as IOException, so callers deal with a single checked
            // exception type.
            throw new IOException("Invalid Bedrock source base version", invalid);
        }
        // Sources whose encoded size exceeds maxEncodedBytes are still decoded and returned but
        // never stored.
        return load("packs:" + sources.cacheKey(),
                () -> new NativeActorLibrary.Archive(version, decoder.decode(sources)),
                sources.encodedBytes() <= maxEncodedBytes);
    }

    private NativeActorLibrary.Archive load(final String key, final Loader loader, final boolean cacheable) throws IOException {
        if (!cacheable) {
            return loader.load();
        }
        final Entry cached = entries.get(key);
        if (cached != null) {
            return cached.archive;
        }
        final NativeActorLibrary.Archive archive = loader.load();
        final long weight = weight(archive);
        // An archive heavier than the whole budget is returned uncached, since storing it would
        // evict every entry including itself.
        if (weight <= budget) {
            entries.put(key, new Entry(archive, weight));
            retained += weight;
            // The new entry sits last, so eviction drops older entries first; with four entries
            // allowed, a fifth insert removes the least recently used one.
            final var eldest = entries.values().iterator();
            while (retained > budget || entries.size() > maxEntries) {
                retained -= eldest.next().weight;
                eldest.remove();
            }
        }
        return archive;
    }

    /**
     * Estimates memory as 256 plus, per layer, 128 plus two per subpack name character, plus 128
     * and two per path character for each file, plus each distinct byte array's length once; one
     * layer with an empty subpack and a 1000-byte "a.json" gives 256+128+128+12+1000 = 1524.
     */
    private static long weight(final NativeActorLibrary.Archive archive) {
        var weight = 256L;
        final var counted = new IdentityHashMap<byte[], Boolean>();
        for (final var layer : archive.layers()) {
            weight += 128L + layer.selectedSubpack().length() * 2L;
            // When resources and sourceResources are the same map it is walked once, so its paths
            // are not charged twice.
            for (final var files : layer.resources() == layer.sourceResources()
                    ? List.of(layer.resources())
                    : List.of(layer.resources(), layer.sourceResources())) {
                for (final var entry : files.entrySet()) {
                    weight += 128L + entry.getKey().length() * 2L;
                    // Identity-keyed tracking charges a byte array shared by several entries or
                    // maps only once.
                    if (counted.put(entry.getValue(), Boolean.TRUE) == null) {
                        weight += entry.getValue().length;
                    }
                }
            }
        }
        return weight;
    }

    @FunctionalInterface
    private interface Loader {
        NativeActorLibrary.Archive load() throws IOException;
    }

    @FunctionalInterface
    interface Decoder {
        List<NativeActorLibrary.Layer> decode(BedrockResourcePackPayloads.Sources sources) throws IOException;
    }

    private record Entry(NativeActorLibrary.Archive archive, long weight) {
    }
}
