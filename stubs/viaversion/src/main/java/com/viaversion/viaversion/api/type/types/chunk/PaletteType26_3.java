// Working replacement of the packet library's paletted container type: a section's 16x16x16 block states or
// 4x4x4 biomes as the Java chunk format writes them. The bits per entry come first: 0 is a single value, up to
// the indirect limit a palette of var-ints follows, above it the values are global ids; then the longs, with no
// entry split between two longs and no length prefix.
package com.viaversion.viaversion.api.type.types.chunk;

import com.viaversion.viaversion.api.minecraft.chunks.DataPalette;
import com.viaversion.viaversion.api.minecraft.chunks.DataPaletteImpl;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import io.netty.buffer.ByteBuf;

public final class PaletteType26_3 extends Type<DataPalette> {

    private final int size;
    private final int minIndirectBits;
    private final int maxIndirectBits;
    private final int globalBits;

    /**
     * @param size            the values of the container: 4096 block states or 64 biomes
     * @param minIndirectBits the fewest bits a palette uses (4 for blocks, 1 for biomes)
     * @param maxIndirectBits the most bits a palette uses (8 for blocks, 3 for biomes)
     * @param globalBits      the bits of a global id
     */
    public PaletteType26_3(final int size, final int minIndirectBits, final int maxIndirectBits, final int globalBits) {
        super("Palette", DataPalette.class);
        this.size = size;
        this.minIndirectBits = minIndirectBits;
        this.maxIndirectBits = maxIndirectBits;
        this.globalBits = globalBits;
    }

    @Override
    public DataPalette read(final ByteBuf buffer) {
        final int bits = buffer.readUnsignedByte();
        final DataPaletteImpl palette = new DataPaletteImpl(this.size);
        if (bits == 0) {
            final int value = Types.VAR_INT.readPrimitive(buffer);
            for (int i = 0; i < this.size; i++) palette.setIdAt(i, value);
            return palette;
        }
        final int[] entries = bits <= this.maxIndirectBits ? new int[Types.VAR_INT.readPrimitive(buffer)] : null;
        for (int i = 0; entries != null && i < entries.length; i++) entries[i] = Types.VAR_INT.readPrimitive(buffer);
        final int perLong = 64 / bits;
        final long[] data = new long[(this.size + perLong - 1) / perLong];
        for (int i = 0; i < data.length; i++) data[i] = buffer.readLong();
        for (int i = 0; i < this.size; i++) {
            final int value = (int) (data[i / perLong] >>> (i % perLong * bits) & (1L << bits) - 1);
            palette.setIdAt(i, entries == null ? value : entries[value]);
        }
        return palette;
    }

    @Override
    public void write(final ByteBuf buffer, final DataPalette value) {
        if (value.size() == 1) {
            buffer.writeByte(0);
            Types.VAR_INT.writePrimitive(buffer, value.idByIndex(0));
            return;
        }
        final int needed = 32 - Integer.numberOfLeadingZeros(value.size() - 1);
        final boolean indirect = needed <= this.maxIndirectBits;
        final int bits = indirect ? Math.max(this.minIndirectBits, needed) : this.globalBits;
        buffer.writeByte(bits);
        if (indirect) {
            Types.VAR_INT.writePrimitive(buffer, value.size());
            for (int i = 0; i < value.size(); i++) Types.VAR_INT.writePrimitive(buffer, value.idByIndex(i));
        }
        final int perLong = 64 / bits;
        final long[] data = new long[(this.size + perLong - 1) / perLong];
        for (int i = 0; i < this.size; i++) {
            final int index = value.paletteIndexAt(i);
            data[i / perLong] |= (long) (indirect ? index : value.idByIndex(index)) << (i % perLong * bits);
        }
        for (final long word : data) buffer.writeLong(word);
    }
}
