// Working replacement of the NBT library's CompoundTag: tag id 10, named tags in insertion order.
package com.viaversion.nbt.tag;

import com.viaversion.nbt.limiter.TagLimiter;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class CompoundTag extends Tag implements Iterable<Map.Entry<String, Tag>> {

    public static final int ID = 10;
    private final Map<String, Tag> value;

    public CompoundTag() {
        this.value = new LinkedHashMap<>();
    }

    public CompoundTag(final Map<String, Tag> value) {
        this.value = new LinkedHashMap<>(value);
    }

    @Override
    public Map<String, Tag> getValue() {
        return this.value;
    }

    public Tag get(final String key) {
        return this.value.get(key);
    }

    public boolean contains(final String key) {
        return this.value.containsKey(key);
    }

    public Tag put(final String key, final Tag tag) {
        return this.value.put(key, tag);
    }

    public Tag remove(final String key) {
        return this.value.remove(key);
    }

    public int size() {
        return this.value.size();
    }

    public boolean isEmpty() {
        return this.value.isEmpty();
    }

    public Set<String> keySet() {
        return this.value.keySet();
    }

    public Set<Map.Entry<String, Tag>> entrySet() {
        return this.value.entrySet();
    }

    @Override
    public Iterator<Map.Entry<String, Tag>> iterator() {
        return this.value.entrySet().iterator();
    }

    public StringTag getStringTag(final String key) {
        return this.value.get(key) instanceof StringTag tag ? tag : null;
    }

    public CompoundTag getCompoundTag(final String key) {
        return this.value.get(key) instanceof CompoundTag tag ? tag : null;
    }

    public NumberTag getNumberTag(final String key) {
        return this.value.get(key) instanceof NumberTag tag ? tag : null;
    }

    public IntTag getIntTag(final String key) {
        return this.value.get(key) instanceof IntTag tag ? tag : null;
    }

    public ByteTag getByteTag(final String key) {
        return this.value.get(key) instanceof ByteTag tag ? tag : null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Tag> ListTag<T> getListTag(final String key, final Class<T> type) {
        if (this.value.get(key) instanceof ListTag<?> tag && (tag.isEmpty() || type.isAssignableFrom(tag.getElementType()))) {
            return (ListTag<T>) tag;
        }
        return null;
    }

    public String getString(final String key) {
        return this.getString(key, null);
    }

    public String getString(final String key, final String def) {
        return this.value.get(key) instanceof StringTag tag ? tag.getValue() : def;
    }

    public int getInt(final String key) {
        return this.getInt(key, 0);
    }

    public int getInt(final String key, final int def) {
        return this.value.get(key) instanceof NumberTag tag ? tag.asInt() : def;
    }

    public float getFloat(final String key) {
        return this.getFloat(key, 0);
    }

    public float getFloat(final String key, final float def) {
        return this.value.get(key) instanceof NumberTag tag ? tag.asFloat() : def;
    }

    public boolean getBoolean(final String key) {
        return this.getBoolean(key, false);
    }

    public boolean getBoolean(final String key, final boolean def) {
        return this.value.get(key) instanceof NumberTag tag ? tag.asBoolean() : def;
    }

    public void putString(final String key, final String value) {
        this.value.put(key, new StringTag(value));
    }

    public void putByte(final String key, final byte value) {
        this.value.put(key, new ByteTag(value));
    }

    public void putShort(final String key, final short value) {
        this.value.put(key, new ShortTag(value));
    }

    public void putInt(final String key, final int value) {
        this.value.put(key, new IntTag(value));
    }

    public void putLong(final String key, final long value) {
        this.value.put(key, new LongTag(value));
    }

    public void putFloat(final String key, final float value) {
        this.value.put(key, new FloatTag(value));
    }

    public void putDouble(final String key, final double value) {
        this.value.put(key, new DoubleTag(value));
    }

    public void putBoolean(final String key, final boolean value) {
        this.value.put(key, new ByteTag((byte) (value ? 1 : 0)));
    }

    @Override
    public int getTagId() {
        return ID;
    }

    @Override
    public CompoundTag copy() {
        final CompoundTag copy = new CompoundTag();
        for (final Map.Entry<String, Tag> entry : this.value.entrySet()) {
            copy.value.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    @Override
    public void write(final DataOutput out) throws IOException {
        for (final Map.Entry<String, Tag> entry : this.value.entrySet()) {
            out.writeByte(entry.getValue().getTagId());
            out.writeUTF(entry.getKey());
            entry.getValue().write(out);
        }
        out.writeByte(0);
    }

    @Override
    protected void read(final DataInput in, final TagLimiter limiter, final int nestingLevel) throws IOException {
        limiter.checkLevel(nestingLevel);
        this.value.clear();
        int id;
        while ((id = in.readUnsignedByte()) != 0) {
            final String name = in.readUTF();
            limiter.countBytes(1 + 2L * name.length());
            this.value.put(name, Tag.read(id, in, limiter, nestingLevel + 1));
        }
        limiter.countBytes(1);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof CompoundTag other && this.value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }
}
