// Working replacement of the packet library's DataPalette: a chunk section's 16x16x16 values as palette indices.
package com.viaversion.viaversion.api.minecraft.chunks;

public interface DataPalette {

    /** The index of a section-relative position: y, then z, then x. */
    default int index(final int x, final int y, final int z) {
        return (y << 8 | z << 4 | x);
    }

    /** The palette index stored at a position index. */
    int paletteIndexAt(int packedCoordinates);

    /** The value of a palette index. */
    int idByIndex(int index);

    /** The number of palette entries. */
    int size();
}
