// Stand-in for the game library's Blaze3D (plain, no GPU/window/sound).
package com.mojang.blaze3d;

public final class Blaze3D {
}
