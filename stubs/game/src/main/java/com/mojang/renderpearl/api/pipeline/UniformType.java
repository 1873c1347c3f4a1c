// Stand-in for the game library's UniformType (plain, no GPU/window/sound).
package com.mojang.renderpearl.api.pipeline;

public enum UniformType {
}
