// Stand-in for the game library's DepthStencilState (plain, no GPU/window/sound).
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState() {
}
