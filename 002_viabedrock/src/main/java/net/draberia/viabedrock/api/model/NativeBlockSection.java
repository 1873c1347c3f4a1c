package net.draberia.viabedrock.api.model;

import java.util.Arrays;

/**
 * One 16x16x16 section of native block states: a palette and the palette index of each block,
 * packed into longs with as few bits as the palette needs and no index split between two longs.
 * Sections are never changed; with returns a changed copy.
 */
public final class NativeBlockSection {

    private static final int SIZE = 4096;

    private final int[] palette;
    private final long[] data;
    private final int bits;

    /**
     * A palette of one state needs no data.
     */
    public NativeBlockSection(final int[] palette, final long[] data) {
        if (palette.length == 0) {
            throw new IllegalArgumentException("Empty native section palette");
        }
        this.palette = palette;
        this.data = data;
        this.bits = bits(palette.length);
        if (this.bits > 0 && data.length != longs(this.bits)) {
            throw new IllegalArgumentException("Native section data does not fit its palette");
        }
    }

    /**
     * The index of a block in the section, y-major then z then x: x 1, y 2, z 3 gives 561.
     */
    public static int index(final int x, final int y, final int z) {
        return (y & 15) << 8 | (z & 15) << 4 | x & 15;
    }

    public int state(final int index) {
        if (this.bits == 0) {
            return this.palette[0];
        }
        final int perLong = 64 / this.bits;
        final int entry = (int) (this.data[index / perLong] >>> (index % perLong * this.bits) & (1L << this.bits) - 1);
        // A broken index reads as the first palette state rather than failing.
        return entry < this.palette.length ? this.palette[entry] : this.palette[0];
    }

    /**
     * A copy with the block at index set to state, adding state to the palette when needed.
     */
    public NativeBlockSection with(final int index, final int state) {
        final int[] states = new int[SIZE];
        for (int i = 0; i < SIZE; i++) {
            states[i] = this.state(i);
        }
        states[index] = state;
        int[] palette = this.palette;
        if (Arrays.stream(palette).noneMatch(value -> value == state)) {
            palette = Arrays.copyOf(palette, palette.length + 1);
            palette[palette.length - 1] = state;
        }
        final int bits = bits(palette.length);
        final long[] data = new long[bits == 0 ? 0 : longs(bits)];
        if (bits > 0) {
            final int perLong = 64 / bits;
            for (int i = 0; i < SIZE; i++) {
                final int value = states[i];
                int entry = 0;
                while (palette[entry] != value) {
                    entry++;
                }
                data[i / perLong] |= (long) entry << (i % perLong * bits);
            }
        }
        return new NativeBlockSection(palette, data);
    }

    private static int bits(final int paletteSize) {
        return paletteSize <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(paletteSize - 1);
    }

    private static int longs(final int bits) {
        final int perLong = 64 / bits;
        return (SIZE + perLong - 1) / perLong;
    }

}
