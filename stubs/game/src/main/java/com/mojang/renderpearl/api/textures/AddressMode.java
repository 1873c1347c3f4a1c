// Stand-in for the game library's AddressMode (plain, no GPU/window/sound).
package com.mojang.renderpearl.api.textures;

public enum AddressMode { REPEAT, CLAMP_TO_EDGE; }
