/*
 * Holds container-open packets, as raw bytes, until their sub-chunk is loaded. defer queues them
 * per sub-chunk coordinate, takeLoaded drains every queue in one chunk column whose y the
 * predicate accepts, and the forget methods drop queues without sending them.
 */
package net.draberia.viabedrock.protocol.storage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

final class DeferredContainerOpens {

    /**
     * Insertion-ordered, so drained packets come out grouped by sub-chunk in the order each
     * sub-chunk was first deferred, and in arrival order within it.
     */
    private final Map<SubChunk, List<byte[]>> opens = new LinkedHashMap<>();

    void defer(final int x, final int y, final int z, final byte[] packet) {
        this.opens.computeIfAbsent(new SubChunk(x, y, z), subChunk -> new ArrayList<>()).add(packet);
    }

    List<byte[]> takeLoaded(final int x, final int z, final IntPredicate loaded) {
        // Returns an immutable empty list when nothing is queued, otherwise a fresh mutable one.
        if (this.opens.isEmpty()) return List.of();
        final List<byte[]> packets = new ArrayList<>();
        final Iterator<Map.Entry<SubChunk, List<byte[]>>> iterator = this.opens.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<SubChunk, List<byte[]>> entry = iterator.next();
            final SubChunk subChunk = entry.getKey();
            if (subChunk.x != x || subChunk.z != z || !loaded.test(subChunk.y)) continue;
            packets.addAll(entry.getValue());
            iterator.remove();
        }
        return packets;
    }

    void forgetChunk(final int x, final int z) {
        this.opens.keySet().removeIf(subChunk -> subChunk.x == x && subChunk.z == z);
    }

    void forgetSubChunk(final int x, final int y, final int z) {
        this.opens.remove(new SubChunk(x, y, z));
    }

    private record SubChunk(int x, int y, int z) {
    }

}
