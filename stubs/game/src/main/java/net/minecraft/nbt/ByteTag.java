// Stand-in for the game's record net.minecraft.nbt.ByteTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte value) implements NumericTag {
    /**
     * Each call makes a new record here; the game returns cached instances.
     */
    public static ByteTag valueOf(final byte value) {
        return new ByteTag(value);
    }

    public static ByteTag valueOf(final boolean value) {
        return new ByteTag((byte) (value ? 1 : 0));
    }

    public byte byteValue() {
        return this.value;
    }

    @Override
    public Number box() {
        return this.value;
    }

    @Override
    public byte getId() {
        return TAG_BYTE;
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        output.writeByte(this.value);
    }

    @Override
    public int sizeInBytes() {
        return 9;
    }

    @Override
    public ByteTag copy() {
        return this;
    }
}
