// Stand-in for the game's client class BlockOutlineRenderState (plain).
package net.minecraft.client.renderer.state.level;

import net.minecraft.core.BlockPos;

public record BlockOutlineRenderState(BlockPos pos, boolean isTranslucent, boolean highContrast) {
}
