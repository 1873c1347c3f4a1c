// Stand-in for the game's record net.minecraft.nbt.IntTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements NumericTag {
    /**
     * Each call makes a new record here; the game caches small values.
     */
    public static IntTag valueOf(final int value) {
        return new IntTag(value);
    }

    public int intValue() {
        return this.value;
    }

    @Override
    public Number box() {
        return this.value;
    }

    @Override
    public byte getId() {
        return TAG_INT;
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        output.writeInt(this.value);
    }

    @Override
    public int sizeInBytes() {
        return 12;
    }

    @Override
    public IntTag copy() {
        return this;
    }
}
