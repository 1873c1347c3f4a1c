// Stand-in for the game library's PoseStack (plain, no GPU/window/sound).
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
