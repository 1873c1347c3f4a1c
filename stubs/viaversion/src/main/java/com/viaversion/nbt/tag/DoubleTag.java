// Working replacement of the NBT library's DoubleTag: tag id 6, a double value.
package com.viaversion.nbt.tag;

import com.viaversion.nbt.limiter.TagLimiter;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class DoubleTag extends NumberTag {

    public static final int ID = 6;
    private double value;

    public DoubleTag() {
    }

    public DoubleTag(final double value) {
        this.value = value;
    }

    @Override
    public Double getValue() {
        return this.value;
    }

    public void setValue(final double value) {
        this.value = value;
    }

    @Override
    public int getTagId() {
        return ID;
    }

    @Override
    public DoubleTag copy() {
        return new DoubleTag(this.value);
    }

    @Override
    public void write(final DataOutput out) throws IOException {
        out.writeDouble(this.value);
    }

    @Override
    protected void read(final DataInput in, final TagLimiter limiter, final int nestingLevel) throws IOException {
        limiter.countBytes(8);
        this.value = in.readDouble();
    }
}
