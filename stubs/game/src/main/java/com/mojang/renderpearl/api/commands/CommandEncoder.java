// Stand-in for the game library's CommandEncoder (plain, no GPU/window/sound).
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import java.nio.ByteBuffer;

public interface CommandEncoder {
    void writeToBuffer(GpuBufferSlice slice, ByteBuffer data);
}
