// Stand-in for the game's client class DynamicGpuDataStorage (plain).
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;

public interface DynamicGpuDataStorage {
    interface DynamicGpuData {
        void write(ByteBuffer buffer);
    }
}
