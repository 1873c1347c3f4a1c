// Stand-in for the game library's Library (plain, no GPU/window/sound).
package com.mojang.blaze3d.audio;

import java.util.EnumMap;
import java.util.Map;
import org.jspecify.annotations.Nullable;

public class Library {
    private final Map<Pool, Integer> limits = new EnumMap<>(Map.of(Pool.STATIC, 247, Pool.STREAMING, 8));
    private final Map<Pool, Integer> used = new EnumMap<>(Pool.class);

    public @Nullable Channel acquireChannel(final Pool pool) {
        final int inUse = this.used.getOrDefault(pool, 0);
        if (inUse >= this.limits.get(pool)) return null;
        this.used.put(pool, inUse + 1);
        return new Channel();
    }

    /**
     * Takes a pool and only lowers its count, where the game library takes the Channel and throws
     * for one it does not know.
     */
    public void releaseChannel(final Pool pool) {
        this.used.computeIfPresent(pool, (key, count) -> count > 1 ? count - 1 : null);
    }

    public enum Pool {
        STATIC,
        STREAMING
    }
}
