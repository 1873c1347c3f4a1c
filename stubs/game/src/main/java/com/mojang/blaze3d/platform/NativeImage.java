// Stand-in for the game library's NativeImage (plain, no GPU/window/sound).
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
}
