// Stand-in for the game's class net.minecraft.world.level.chunk.LevelChunkSection: 16x16x16 block states.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Predicate;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];
    private int nonEmptyBlockCount;

    public LevelChunkSection() {
        Arrays.fill(this.states, Blocks.AIR.defaultBlockState());
    }

    private static int index(final int x, final int y, final int z) {
        return (y << 8 | z << 4 | x) & 4095;
    }

    public BlockState getBlockState(final int x, final int y, final int z) {
        return this.states[index(x, y, z)];
    }

    public BlockState setBlockState(final int x, final int y, final int z, final BlockState state) {
        return setBlockState(x, y, z, state, true);
    }

    public BlockState setBlockState(final int x, final int y, final int z, final BlockState state, final boolean checkThreading) {
        final int index = index(x, y, z);
        final BlockState previous = this.states[index];
        this.states[index] = state;
        if (!previous.isAir()) this.nonEmptyBlockCount--;
        if (!state.isAir()) this.nonEmptyBlockCount++;
        return previous;
    }

    public boolean hasOnlyAir() {
        return this.nonEmptyBlockCount == 0;
    }

    /**
     * This scans all states, so its answer is exact, while the game's version only checks the
     * palette.
     */
    public boolean maybeHas(final Predicate<BlockState> predicate) {
        for (final BlockState state : this.states) {
            if (predicate.test(state)) return true;
        }
        return false;
    }

    /**
     * This reads 4096 state ids as varints, while the game's read takes a block count and then
     * paletted block and biome data.
     */
    public void read(final FriendlyByteBuf buffer) {
        this.nonEmptyBlockCount = 0;
        for (int i = 0; i < this.states.length; i++) {
            this.states[i] = Block.stateById(buffer.readVarInt());
            if (!this.states[i].isAir()) this.nonEmptyBlockCount++;
        }
    }
}
