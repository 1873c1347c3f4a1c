// Stand-in for the game library's GpuBufferSlice (plain, no GPU/window/sound).
package com.mojang.renderpearl.api.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}
