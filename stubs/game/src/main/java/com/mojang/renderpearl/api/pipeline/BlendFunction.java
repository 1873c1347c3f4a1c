// Stand-in for the game library's BlendFunction (plain, no GPU/window/sound).
package com.mojang.renderpearl.api.pipeline;

public record BlendFunction() {
}
