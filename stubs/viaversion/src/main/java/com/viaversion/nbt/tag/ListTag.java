// Working replacement of the NBT library's ListTag: tag id 9, elements of one tag type.
package com.viaversion.nbt.tag;

import com.viaversion.nbt.limiter.TagLimiter;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ListTag<T extends Tag> extends Tag implements Iterable<T> {

    public static final int ID = 9;
    private final List<T> value = new ArrayList<>();
    private Class<T> type;

    public ListTag() {
    }

    public ListTag(final Class<T> type) {
        this.type = type;
    }

    public ListTag(final List<T> value) {
        for (final T tag : value) {
            this.add(tag);
        }
    }

    @Override
    public List<T> getValue() {
        return this.value;
    }

    @SuppressWarnings("unchecked")
    public boolean add(final T tag) {
        if (this.type == null) {
            this.type = (Class<T>) tag.getClass();
        } else if (tag.getClass() != this.type) {
            throw new IllegalArgumentException("Tag type " + tag.getClass().getSimpleName() + " differs from the list's " + this.type.getSimpleName());
        }
        return this.value.add(tag);
    }

    public T get(final int index) {
        return this.value.get(index);
    }

    public T remove(final int index) {
        return this.value.remove(index);
    }

    public int size() {
        return this.value.size();
    }

    public boolean isEmpty() {
        return this.value.isEmpty();
    }

    public Class<T> getElementType() {
        return this.type;
    }

    @Override
    public Iterator<T> iterator() {
        return this.value.iterator();
    }

    @Override
    public int getTagId() {
        return ID;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ListTag<T> copy() {
        final ListTag<T> copy = new ListTag<>(this.type);
        for (final T tag : this.value) {
            copy.value.add((T) tag.copy());
        }
        return copy;
    }

    @Override
    public void write(final DataOutput out) throws IOException {
        out.writeByte(this.value.isEmpty() ? 0 : this.value.getFirst().getTagId());
        out.writeInt(this.value.size());
        for (final T tag : this.value) {
            tag.write(out);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void read(final DataInput in, final TagLimiter limiter, final int nestingLevel) throws IOException {
        limiter.checkLevel(nestingLevel);
        limiter.countBytes(5);
        final int id = in.readUnsignedByte();
        final int count = in.readInt();
        if (id == 0 && count > 0) {
            throw new IOException("List of end tags with " + count + " elements");
        }
        this.value.clear();
        this.type = null;
        for (int i = 0; i < count; i++) {
            this.add((T) Tag.read(id, in, limiter, nestingLevel + 1));
        }
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof ListTag<?> other && this.value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }
}
