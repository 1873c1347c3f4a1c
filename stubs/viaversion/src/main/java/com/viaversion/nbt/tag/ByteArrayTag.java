// Working replacement of the NBT library's ByteArrayTag: tag id 7, an int-length array of byte.
package com.viaversion.nbt.tag;

import com.viaversion.nbt.limiter.TagLimiter;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class ByteArrayTag extends Tag {

    public static final int ID = 7;
    private byte[] value;

    public ByteArrayTag() {
        this(new byte[0]);
    }

    public ByteArrayTag(final byte[] value) {
        this.value = value;
    }

    @Override
    public byte[] getValue() {
        return this.value;
    }

    public void setValue(final byte[] value) {
        this.value = value;
    }

    public int length() {
        return this.value.length;
    }

    @Override
    public int getTagId() {
        return ID;
    }

    @Override
    public ByteArrayTag copy() {
        return new ByteArrayTag(this.value.clone());
    }

    @Override
    public void write(final DataOutput out) throws IOException {
        out.writeInt(this.value.length);
        for (final byte element : this.value) {
            out.writeByte(element);
        }
    }

    @Override
    protected void read(final DataInput in, final TagLimiter limiter, final int nestingLevel) throws IOException {
        final int length = in.readInt();
        limiter.countBytes(1L * length);
        this.value = new byte[length];
        for (int i = 0; i < length; i++) {
            this.value[i] = in.readByte();
        }
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof ByteArrayTag other && Arrays.equals(this.value, other.value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.value);
    }

    @Override
    public String toString() {
        return Arrays.toString(this.value);
    }
}
