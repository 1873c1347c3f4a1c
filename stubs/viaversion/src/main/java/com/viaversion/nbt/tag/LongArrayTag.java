// Working replacement of the NBT library's LongArrayTag: tag id 12, an int-length array of long.
package com.viaversion.nbt.tag;

import com.viaversion.nbt.limiter.TagLimiter;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class LongArrayTag extends Tag {

    public static final int ID = 12;
    private long[] value;

    public LongArrayTag() {
        this(new long[0]);
    }

    public LongArrayTag(final long[] value) {
        this.value = value;
    }

    @Override
    public long[] getValue() {
        return this.value;
    }

    public void setValue(final long[] value) {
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
    public LongArrayTag copy() {
        return new LongArrayTag(this.value.clone());
    }

    @Override
    public void write(final DataOutput out) throws IOException {
        out.writeInt(this.value.length);
        for (final long element : this.value) {
            out.writeLong(element);
        }
    }

    @Override
    protected void read(final DataInput in, final TagLimiter limiter, final int nestingLevel) throws IOException {
        final int length = in.readInt();
        limiter.countBytes(8L * length);
        this.value = new long[length];
        for (int i = 0; i < length; i++) {
            this.value[i] = in.readLong();
        }
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof LongArrayTag other && Arrays.equals(this.value, other.value);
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
