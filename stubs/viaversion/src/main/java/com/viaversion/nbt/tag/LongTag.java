// Working replacement of the NBT library's LongTag: tag id 4, a long value.
package com.viaversion.nbt.tag;

import com.viaversion.nbt.limiter.TagLimiter;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class LongTag extends NumberTag {

    public static final int ID = 4;
    private long value;

    public LongTag() {
    }

    public LongTag(final long value) {
        this.value = value;
    }

    @Override
    public Long getValue() {
        return this.value;
    }

    public void setValue(final long value) {
        this.value = value;
    }

    @Override
    public int getTagId() {
        return ID;
    }

    @Override
    public LongTag copy() {
        return new LongTag(this.value);
    }

    @Override
    public void write(final DataOutput out) throws IOException {
        out.writeLong(this.value);
    }

    @Override
    protected void read(final DataInput in, final TagLimiter limiter, final int nestingLevel) throws IOException {
        limiter.countBytes(8);
        this.value = in.readLong();
    }
}
