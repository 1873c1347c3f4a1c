// Stand-in for the game library's GpuBuffer (plain, no GPU/window/sound).
package com.mojang.renderpearl.api.buffers;

public abstract class GpuBuffer implements AutoCloseable {
}
