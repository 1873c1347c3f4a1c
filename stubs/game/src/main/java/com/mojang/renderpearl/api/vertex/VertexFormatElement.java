// Stand-in for the game library's VertexFormatElement (plain, no GPU/window/sound).
package com.mojang.renderpearl.api.vertex;

public record VertexFormatElement() {
}
