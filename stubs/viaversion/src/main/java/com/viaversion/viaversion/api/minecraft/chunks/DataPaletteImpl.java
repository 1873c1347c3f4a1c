// Working replacement of the packet library's DataPaletteImpl: a section's values as indices into a growing palette.
package com.viaversion.viaversion.api.minecraft.chunks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps each position's palette index in an array; setIdAt appends an unseen id to the palette, so
 * palette index 0 always holds value 0.
 */
public final class DataPaletteImpl implements DataPalette {

    private final int[] indices;
    private final List<Integer> palette = new ArrayList<>();
    private final Map<Integer, Integer> paletteIndices = new HashMap<>();

    /** A palette of size values, all 0 at first. */
    public DataPaletteImpl(final int size) {
        this.indices = new int[size];
        this.palette.add(0);
        this.paletteIndices.put(0, 0);
    }

    public int idAt(final int packedCoordinates) {
        return this.palette.get(this.indices[packedCoordinates]);
    }

    public void setIdAt(final int packedCoordinates, final int id) {
        Integer index = this.paletteIndices.get(id);
        if (index == null) {
            index = this.palette.size();
            this.palette.add(id);
            this.paletteIndices.put(id, index);
        }
        this.indices[packedCoordinates] = index;
    }

    @Override
    public int paletteIndexAt(final int packedCoordinates) {
        return this.indices[packedCoordinates];
    }

    @Override
    public int idByIndex(final int index) {
        return this.palette.get(index);
    }

    @Override
    public int size() {
        return this.palette.size();
    }
}
