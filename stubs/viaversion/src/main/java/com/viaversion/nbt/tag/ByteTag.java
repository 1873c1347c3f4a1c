// Working replacement of the NBT library's ByteTag: tag id 1, a byte value.
package com.viaversion.nbt.tag;

import com.viaversion.nbt.limiter.TagLimiter;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumberTag {

    public static final int ID = 1;
    private byte value;

    public ByteTag() {
    }

    public ByteTag(final byte value) {
        this.value = value;
    }

    @Override
    public Byte getValue() {
        return this.value;
    }

    public void setValue(final byte value) {
        this.value = value;
    }

    @Override
    public int getTagId() {
        return ID;
    }

    @Override
    public ByteTag copy() {
        return new ByteTag(this.value);
    }

    @Override
    public void write(final DataOutput out) throws IOException {
        out.writeByte(this.value);
    }

    @Override
    protected void read(final DataInput in, final TagLimiter limiter, final int nestingLevel) throws IOException {
        limiter.countBytes(1);
        this.value = in.readByte();
    }
}
