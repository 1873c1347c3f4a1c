// Working replacement of the NBT library's FloatTag: tag id 5, a float value.
package com.viaversion.nbt.tag;

import com.viaversion.nbt.limiter.TagLimiter;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class FloatTag extends NumberTag {

    public static final int ID = 5;
    private float value;

    public FloatTag() {
    }

    public FloatTag(final float value) {
        this.value = value;
    }

    @Override
    public Float getValue() {
        return this.value;
    }

    public void setValue(final float value) {
        this.value = value;
    }

    @Override
    public int getTagId() {
        return ID;
    }

    @Override
    public FloatTag copy() {
        return new FloatTag(this.value);
    }

    @Override
    public void write(final DataOutput out) throws IOException {
        out.writeFloat(this.value);
    }

    @Override
    protected void read(final DataInput in, final TagLimiter limiter, final int nestingLevel) throws IOException {
        limiter.countBytes(4);
        this.value = in.readFloat();
    }
}
