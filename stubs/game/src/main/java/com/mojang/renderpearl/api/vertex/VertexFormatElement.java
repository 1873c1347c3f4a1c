// Stand-in for the game library's VertexFormatElement (plain, no GPU/window/sound).
package com.mojang.renderpearl.api.vertex;

import com.mojang.renderpearl.api.GpuFormat;

public record VertexFormatElement(String name, GpuFormat format, int offset) {
}
