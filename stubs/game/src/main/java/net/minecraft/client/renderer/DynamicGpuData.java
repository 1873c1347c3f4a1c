// Stand-in for the game's client class DynamicGpuData (plain).
package net.minecraft.client.renderer;

public class DynamicGpuData {
}
