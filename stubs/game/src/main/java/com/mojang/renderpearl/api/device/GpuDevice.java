// Stand-in for the game library's GpuDevice (plain, no GPU/window/sound).
package com.mojang.renderpearl.api.device;

public interface GpuDevice {
}
