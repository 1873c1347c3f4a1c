// Stand-in for the game's client class DynamicGpuDataStorage (plain).
package net.minecraft.client.renderer;

public interface DynamicGpuDataStorage {
}
