// Stand-in for the game library's Lighting (plain, no GPU/window/sound).
package com.mojang.blaze3d.platform;

public class Lighting {
}
