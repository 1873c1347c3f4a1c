// Stand-in for the game library's FilterMode (plain, no GPU/window/sound).
package com.mojang.renderpearl.api.textures;

public enum FilterMode { NEAREST, LINEAR; }
