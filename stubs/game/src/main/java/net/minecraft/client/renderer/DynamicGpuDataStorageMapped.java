// Stand-in for the game's client class DynamicGpuDataStorageMapped (plain).
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicGpuDataStorageMapped<T extends DynamicGpuDataStorage.DynamicGpuData> implements DynamicGpuDataStorage, AutoCloseable {
    private final String label;
    private final int blockSize;
    private final int stride;
    private final List<HeapBuffer> buffers = new ArrayList<>();
    private final int blocksPerBuffer;
    private final Map<T, GpuBufferSlice> written = new HashMap<>();
    private int used;

    public DynamicGpuDataStorageMapped(final String label, final int blockSize, final int blocksPerBuffer, final int alignment) {
        this.label = label;
        this.blockSize = blockSize;
        this.stride = (blockSize + alignment - 1) / alignment * alignment;
        this.blocksPerBuffer = blocksPerBuffer;
    }

    public GpuBufferSlice writeData(final T data) {
        final GpuBufferSlice known = this.written.get(data);
        if (known != null) return known;
        final int bufferIndex = this.used / this.blocksPerBuffer;
        if (bufferIndex == this.buffers.size()) this.buffers.add(new HeapBuffer((long) this.stride * this.blocksPerBuffer));
        final HeapBuffer buffer = this.buffers.get(bufferIndex);
        final int offset = this.used % this.blocksPerBuffer * this.stride;
        data.write(buffer.data.slice(offset, this.blockSize));
        final GpuBufferSlice slice = buffer.slice(offset, this.blockSize);
        this.written.put(data, slice);
        this.used++;
        return slice;
    }

    public void endFrame() {
        this.written.clear();
        this.used = 0;
    }

    @Override
    public void close() {
        this.endFrame();
        this.buffers.forEach(HeapBuffer::close);
        this.buffers.clear();
    }

    /**
     * Each block lives in a plain heap ByteBuffer, and close only sets a flag, so in this stub
     * nothing is uploaded to or mapped from GPU memory, unlike the game, whose storage is backed
     * by GPU buffers.
     */
    private static final class HeapBuffer extends GpuBuffer {
        private final ByteBuffer data;
        private boolean closed;

        private HeapBuffer(final long size) {
            super(0, size);
            this.data = ByteBuffer.allocate((int) size);
        }

        @Override
        public boolean isClosed() {
            return this.closed;
        }

        @Override
        public void close() {
            this.closed = true;
        }
    }
}
