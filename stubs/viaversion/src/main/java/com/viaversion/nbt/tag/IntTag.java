// Working replacement of the NBT library's IntTag: tag id 3, a int value.
package com.viaversion.nbt.tag;

import com.viaversion.nbt.limiter.TagLimiter;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class IntTag extends NumberTag {

    public static final int ID = 3;
    private int value;

    public IntTag() {
    }

    public IntTag(final int value) {
        this.value = value;
    }

    @Override
    public Integer getValue() {
        return this.value;
    }

    public void setValue(final int value) {
        this.value = value;
    }

    @Override
    public int getTagId() {
        return ID;
    }

    @Override
    public IntTag copy() {
        return new IntTag(this.value);
    }

    @Override
    public void write(final DataOutput out) throws IOException {
        out.writeInt(this.value);
    }

    @Override
    protected void read(final DataInput in, final TagLimiter limiter, final int nestingLevel) throws IOException {
        limiter.countBytes(4);
        this.value = in.readInt();
    }
}
