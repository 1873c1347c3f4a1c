// Working replacement of the NBT library's StringTag: tag id 8, modified-UTF-8 text.
package com.viaversion.nbt.tag;

import com.viaversion.nbt.limiter.TagLimiter;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

public final class StringTag extends Tag {

    public static final int ID = 8;
    private String value;

    public StringTag() {
        this("");
    }

    public StringTag(final String value) {
        this.value = Objects.requireNonNull(value);
    }

    @Override
    public String getValue() {
        return this.value;
    }

    public void setValue(final String value) {
        this.value = Objects.requireNonNull(value);
    }

    @Override
    public int getTagId() {
        return ID;
    }

    @Override
    public StringTag copy() {
        return new StringTag(this.value);
    }

    @Override
    public void write(final DataOutput out) throws IOException {
        out.writeUTF(this.value);
    }

    @Override
    protected void read(final DataInput in, final TagLimiter limiter, final int nestingLevel) throws IOException {
        this.value = in.readUTF();
        limiter.countBytes(2 * this.value.length());
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof StringTag other && this.value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }
}
