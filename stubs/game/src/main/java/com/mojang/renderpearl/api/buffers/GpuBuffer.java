// Stand-in for the game library's GpuBuffer (plain, no GPU/window/sound).
package com.mojang.renderpearl.api.buffers;

public abstract class GpuBuffer implements AutoCloseable {
    private final int usage;
    private final long size;

    protected GpuBuffer(final int usage, final long size) {
        this.usage = usage;
        this.size = size;
    }

    public long size() {
        return this.size;
    }

    public int usage() {
        return this.usage;
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0L, this.size);
    }

    public GpuBufferSlice slice(final long offset, final long length) {
        if (offset < 0L || length < 0L || offset + length > this.size) throw new IllegalArgumentException("Offset of " + offset + " and length " + length + " would put new slice outside buffer's range (of 0," + this.size + ")");
        return new GpuBufferSlice(this, offset, length);
    }

    public abstract boolean isClosed();

    @Override
    public abstract void close();
}
