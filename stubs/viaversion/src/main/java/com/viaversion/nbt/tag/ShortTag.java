// Working replacement of the NBT library's ShortTag: tag id 2, a short value.
package com.viaversion.nbt.tag;

import com.viaversion.nbt.limiter.TagLimiter;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class ShortTag extends NumberTag {

    public static final int ID = 2;
    private short value;

    public ShortTag() {
    }

    public ShortTag(final short value) {
        this.value = value;
    }

    @Override
    public Short getValue() {
        return this.value;
    }

    public void setValue(final short value) {
        this.value = value;
    }

    @Override
    public int getTagId() {
        return ID;
    }

    @Override
    public ShortTag copy() {
        return new ShortTag(this.value);
    }

    @Override
    public void write(final DataOutput out) throws IOException {
        out.writeShort(this.value);
    }

    @Override
    protected void read(final DataInput in, final TagLimiter limiter, final int nestingLevel) throws IOException {
        limiter.countBytes(2);
        this.value = in.readShort();
    }
}
