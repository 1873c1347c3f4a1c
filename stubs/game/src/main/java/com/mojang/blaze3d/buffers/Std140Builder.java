// Stand-in for the game library's Std140Builder (plain, no GPU/window/sound).
package com.mojang.blaze3d.buffers;

public class Std140Builder {
}
