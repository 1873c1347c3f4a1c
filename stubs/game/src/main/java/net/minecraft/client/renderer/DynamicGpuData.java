// Stand-in for the game's client class DynamicGpuData (plain).
package net.minecraft.client.renderer;

public class DynamicGpuData implements AutoCloseable {
    public void reset() {
    }

    @Override
    public void close() {
    }
}
