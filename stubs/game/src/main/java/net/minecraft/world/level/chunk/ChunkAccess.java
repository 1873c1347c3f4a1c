// Stand-in for the game's class net.minecraft.world.level.chunk.ChunkAccess: a column of sections.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class ChunkAccess implements BlockGetter {
    private final ChunkPos pos;
    private final int minSectionY;
    private final LevelChunkSection[] sections;

    public ChunkAccess(final ChunkPos pos, final int minY, final int height) {
        this.pos = pos;
        this.minSectionY = SectionPos.blockToSectionCoord(minY);
        this.sections = new LevelChunkSection[height >> 4];
        for (int i = 0; i < this.sections.length; i++) this.sections[i] = new LevelChunkSection();
    }

    public int getSectionsCount() {
        return this.sections.length;
    }

    public int getSectionIndexFromSectionY(final int sectionY) {
        return sectionY - this.minSectionY;
    }

    public int getSectionIndex(final int y) {
        return getSectionIndexFromSectionY(SectionPos.blockToSectionCoord(y));
    }

    public LevelChunkSection getSection(final int index) {
        return this.sections[index];
    }

    @Override
    public BlockState getBlockState(final BlockPos pos) {
        final int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= this.sections.length) return Blocks.VOID_AIR.defaultBlockState();
        return this.sections[index].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /**
     * This writes only the section, while the game's chunk also updates heightmaps and block
     * entities.
     */
    public BlockState setBlockState(final BlockPos pos, final BlockState state) {
        final int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= this.sections.length) return null;
        return this.sections[index].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state, false);
    }
}
