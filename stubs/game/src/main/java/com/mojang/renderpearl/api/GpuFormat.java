// Stand-in for the game library's GpuFormat (plain, no GPU/window/sound).
package com.mojang.renderpearl.api;

public enum GpuFormat {
}
