// Stand-in for the game library's BlendFactor (plain, no GPU/window/sound).
package com.mojang.renderpearl.api.pipeline;

public enum BlendFactor {
}
