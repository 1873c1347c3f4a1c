// Stand-in for the game library's RenderSystem (plain, no GPU/window/sound).
package com.mojang.blaze3d.systems;

public final class RenderSystem {
}
