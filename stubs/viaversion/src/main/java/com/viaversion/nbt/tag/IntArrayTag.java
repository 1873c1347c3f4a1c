// Working replacement of the NBT library's IntArrayTag: tag id 11, an int-length array of int.
package com.viaversion.nbt.tag;

import com.viaversion.nbt.limiter.TagLimiter;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class IntArrayTag extends Tag {

    public static final int ID = 11;
    private int[] value;

    public IntArrayTag() {
        this(new int[0]);
    }

    public IntArrayTag(final int[] value) {
        this.value = value;
    }

    @Override
    public int[] getValue() {
        return this.value;
    }

    public void setValue(final int[] value) {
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
    public IntArrayTag copy() {
        return new IntArrayTag(this.value.clone());
    }

    @Override
    public void write(final DataOutput out) throws IOException {
        out.writeInt(this.value.length);
        for (final int element : this.value) {
            out.writeInt(element);
        }
    }

    @Override
    protected void read(final DataInput in, final TagLimiter limiter, final int nestingLevel) throws IOException {
        final int length = in.readInt();
        limiter.countBytes(4L * length);
        this.value = new int[length];
        for (int i = 0; i < length; i++) {
            this.value[i] = in.readInt();
        }
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof IntArrayTag other && Arrays.equals(this.value, other.value);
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
