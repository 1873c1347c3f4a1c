// Stand-in for the game's client class DynamicGpuDataStorageMapped (plain).
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicGpuDataStorageMapped<T extends DynamicGpuDataStorage.DynamicGpuData> implements DynamicGpuDataStorage, AutoCloseable {
    private final String label;
    private final int blockSize;
    private final int blocksPerBuffer;
    private final int alignment;
    private final List<ByteBuffer> written = new ArrayList<>();
    private final Map<T, Integer> offsets = new HashMap<>();

    public DynamicGpuDataStorageMapped(final String label, final int blockSize, final int blocksPerBuffer, final int alignment) {
        this.label = label;
        this.blockSize = blockSize;
        this.blocksPerBuffer = blocksPerBuffer;
        this.alignment = alignment;
    }

    public int writeData(final T data) {
        final Integer known = this.offsets.get(data);
        if (known != null) return known;
        final ByteBuffer buffer = ByteBuffer.allocate(this.blockSize);
        data.write(buffer);
        final int offset = this.written.size() * ((this.blockSize + this.alignment - 1) / this.alignment * this.alignment);
        this.written.add(buffer);
        this.offsets.put(data, offset);
        return offset;
    }

    public void endFrame() {
        this.written.clear();
        this.offsets.clear();
    }

    @Override
    public void close() {
        this.endFrame();
    }
}
