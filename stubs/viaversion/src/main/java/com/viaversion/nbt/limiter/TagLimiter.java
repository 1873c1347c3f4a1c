// Working replacement of the NBT library's TagLimiter: caps the bytes read and the nesting depth.
package com.viaversion.nbt.limiter;

public final class TagLimiter {

    private final long maxBytes;
    private final int maxLevels;
    private long bytes;

    private TagLimiter(final long maxBytes, final int maxLevels) {
        this.maxBytes = maxBytes;
        this.maxLevels = maxLevels;
    }

    public static TagLimiter create(final int maxBytes, final int maxLevels) {
        return new TagLimiter(maxBytes, maxLevels);
    }

    public static TagLimiter noop() {
        return new TagLimiter(Long.MAX_VALUE, Integer.MAX_VALUE);
    }

    public void countBytes(final long count) {
        this.bytes += count;
        if (this.bytes > this.maxBytes) {
            throw new IllegalArgumentException("NBT data larger than expected (capped at " + this.maxBytes + ")");
        }
    }

    public void checkLevel(final int level) {
        if (level >= this.maxLevels) {
            throw new IllegalArgumentException("Nesting level " + level + " is too deep (capped at " + this.maxLevels + ")");
        }
    }
}
