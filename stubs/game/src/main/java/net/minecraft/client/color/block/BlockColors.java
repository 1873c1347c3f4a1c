// Stand-in for the game's client class BlockColors (plain).
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    private final Map<Block, List<BlockTintSource>> sources = new HashMap<>();

    public void register(final List<BlockTintSource> tintSources, final Block... blocks) {
        for (final Block block : blocks) this.sources.put(block, List.copyOf(tintSources));
    }

    public List<BlockTintSource> getTintSources(final BlockState state) {
        return this.sources.getOrDefault(state.getBlock(), List.of());
    }
}
