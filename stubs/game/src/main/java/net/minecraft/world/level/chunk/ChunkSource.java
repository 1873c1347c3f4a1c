// Stand-in for the game's class net.minecraft.world.level.chunk.ChunkSource: the loaded chunks of a level by packed position.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ChunkSource {
    private final Map<Long, ChunkAccess> chunks = new HashMap<>();
    private final int minY;
    private final int height;

    public ChunkSource(final int minY, final int height) {
        this.minY = minY;
        this.height = height;
    }

    public ChunkAccess getChunk(final int x, final int z, final ChunkStatus status, final boolean load) {
        final long key = ChunkPos.pack(x, z);
        // With load set, this makes an all-air chunk and ignores status, while the game loads or
        // generates the chunk to that status.
        return load ? this.chunks.computeIfAbsent(key, k -> new ChunkAccess(new ChunkPos(x, z), this.minY, this.height)) : this.chunks.get(key);
    }

    public boolean hasChunk(final int x, final int z) {
        return this.chunks.containsKey(ChunkPos.pack(x, z));
    }

    public void drop(final int x, final int z) {
        this.chunks.remove(ChunkPos.pack(x, z));
    }
}
