// Stand-in for the game's record net.minecraft.nbt.LongTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record LongTag(long value) implements NumericTag {
    /**
     * Each call makes a new record here; the game caches small values.
     */
    public static LongTag valueOf(final long value) {
        return new LongTag(value);
    }

    @Override
    public Number box() {
        return this.value;
    }

    @Override
    public byte getId() {
        return TAG_LONG;
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        output.writeLong(this.value);
    }

    @Override
    public int sizeInBytes() {
        return 16;
    }

    @Override
    public LongTag copy() {
        return this;
    }
}
