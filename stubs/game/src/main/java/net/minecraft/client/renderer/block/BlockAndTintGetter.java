// Stand-in for the game's client class BlockAndTintGetter (plain).
package net.minecraft.client.renderer.block;

import net.minecraft.world.level.BlockAndLightGetter;
import net.minecraft.world.level.CardinalLighting;

public interface BlockAndTintGetter extends BlockAndLightGetter {
    CardinalLighting cardinalLighting();
}
