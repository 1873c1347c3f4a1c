// Stand-in for the game's class net.minecraft.core.SectionPos.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    private SectionPos(final int x, final int y, final int z) {
        super(x, y, z);
    }

    public static SectionPos of(final int x, final int y, final int z) {
        return new SectionPos(x, y, z);
    }

    public static SectionPos of(final BlockPos pos) {
        return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
    }

    public static int blockToSectionCoord(final int block) {
        return block >> 4;
    }

    public static int blockToSectionCoord(final double block) {
        return (int) Math.floor(block) >> 4;
    }

    public static long asLong(final int x, final int y, final int z) {
        return ((long) x & 0x3FFFFFL) << 42 | (long) y & 0xFFFFFL | ((long) z & 0x3FFFFFL) << 20;
    }

    public long asLong() {
        return asLong(getX(), getY(), getZ());
    }
}
