// Working replacement of the packet library's ChunkPosition: a chunk's coordinates, packed into one long as x in the low and z in the high 32 bits.
package com.viaversion.viaversion.api.minecraft;

public record ChunkPosition(int chunkX, int chunkZ) {

    public ChunkPosition(final long chunkKey) {
        this((int) chunkKey, (int) (chunkKey >> 32));
    }

    public static long chunkKey(final int chunkX, final int chunkZ) {
        return (long) chunkZ << 32 | chunkX & 0xFFFFFFFFL;
    }

    public long chunkKey() {
        return chunkKey(this.chunkX, this.chunkZ);
    }
}
