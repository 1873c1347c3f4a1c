// Working replacement of the NBT library's Tag: one named-binary-tag value with its type id and binary form.
package com.viaversion.nbt.tag;

import com.viaversion.nbt.limiter.TagLimiter;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class Tag {

    public abstract Object getValue();

    public abstract int getTagId();

    public abstract Tag copy();

    public abstract void write(DataOutput out) throws IOException;

    public static Tag create(final int id) {
        return switch (id) {
            case ByteTag.ID -> new ByteTag();
            case ShortTag.ID -> new ShortTag();
            case IntTag.ID -> new IntTag();
            case LongTag.ID -> new LongTag();
            case FloatTag.ID -> new FloatTag();
            case DoubleTag.ID -> new DoubleTag();
            case ByteArrayTag.ID -> new ByteArrayTag();
            case StringTag.ID -> new StringTag();
            case ListTag.ID -> new ListTag<>();
            case CompoundTag.ID -> new CompoundTag();
            case IntArrayTag.ID -> new IntArrayTag();
            case LongArrayTag.ID -> new LongArrayTag();
            default -> throw new IllegalArgumentException("Unknown tag id " + id);
        };
    }

    /** Reads the payload of a tag of the given id. */
    public static Tag read(final int id, final DataInput in, final TagLimiter limiter, final int nestingLevel) throws IOException {
        final Tag tag = create(id);
        tag.read(in, limiter, nestingLevel);
        return tag;
    }

    protected abstract void read(DataInput in, TagLimiter limiter, int nestingLevel) throws IOException;

    @Override
    public String toString() {
        return String.valueOf(this.getValue());
    }
}
