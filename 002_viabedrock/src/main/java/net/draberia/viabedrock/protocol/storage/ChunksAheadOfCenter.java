/*
 * Buffers chunk packets that arrived outside the current load range, keyed by chunk position and
 * capped at 64. The packets can be replayed once the caller supplies a range.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.minecraft.ChunkPosition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ChunksAheadOfCenter {

    static final int MAX_CHUNKS = 64;

    private final Map<Long, byte[]> packets = new LinkedHashMap<>();

    void keep(final int chunkX, final int chunkZ, final byte[] packet) {
        final long key = ChunkPosition.chunkKey(chunkX, chunkZ);
        // Removing the key before putting it again moves it to the end of insertion order, so the
        // iterator below reaches the least recently kept chunks first.
        this.packets.remove(key);
        this.packets.put(key, packet);
        final Iterator<Long> oldest = this.packets.keySet().iterator();
        while (this.packets.size() > MAX_CHUNKS) {
            oldest.next();
            oldest.remove();
        }
    }

    /**
     * Returns in-range packets in the order they were kept. Afterwards the whole buffer is
     * cleared, including packets outside the range.
     */
    List<byte[]> takeLoadable(final LoadRange range) {
        final List<byte[]> loadable = new ArrayList<>();
        for (final Map.Entry<Long, byte[]> entry : this.packets.entrySet()) {
            final ChunkPosition position = new ChunkPosition(entry.getKey());
            if (range.contains(position.chunkX(), position.chunkZ())) {
                loadable.add(entry.getValue());
            }
        }
        this.packets.clear();
        return loadable;
    }

    @FunctionalInterface
    interface LoadRange {

        boolean contains(int chunkX, int chunkZ);
    }
}
