// Stand-in for the game library's VertexConsumer (plain, no GPU/window/sound).
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
