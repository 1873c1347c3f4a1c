// Stand-in for the game's client class DynamicGpuDataStorageMapped (plain).
package net.minecraft.client.renderer;

public class DynamicGpuDataStorageMapped<T extends DynamicGpuDataStorage.DynamicGpuData> implements DynamicGpuDataStorage {
}
