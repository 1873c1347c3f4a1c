// Stand-in for the game's class net.minecraft.nbt.CompoundTag: named tags with the typed getters the game offers.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    public CompoundTag() {
        this(new HashMap<>());
    }

    private CompoundTag(final Map<String, Tag> tags) {
        this.tags = tags;
    }

    public Set<String> keySet() {
        return this.tags.keySet();
    }

    public int size() {
        return this.tags.size();
    }

    public boolean isEmpty() {
        return this.tags.isEmpty();
    }

    public boolean contains(final String key) {
        return this.tags.containsKey(key);
    }

    public Tag get(final String key) {
        return this.tags.get(key);
    }

    public Tag put(final String key, final Tag tag) {
        return this.tags.put(key, tag);
    }

    public void remove(final String key) {
        this.tags.remove(key);
    }

    public void putBoolean(final String key, final boolean value) {
        put(key, ByteTag.valueOf(value));
    }

    public void putByte(final String key, final byte value) {
        put(key, ByteTag.valueOf(value));
    }

    public void putInt(final String key, final int value) {
        put(key, IntTag.valueOf(value));
    }

    public void putLong(final String key, final long value) {
        put(key, LongTag.valueOf(value));
    }

    public void putDouble(final String key, final double value) {
        put(key, DoubleTag.valueOf(value));
    }

    public void putString(final String key, final String value) {
        put(key, StringTag.valueOf(value));
    }

    public Optional<Boolean> getBoolean(final String key) {
        return get(key) instanceof NumericTag number ? Optional.of(number.box().byteValue() != 0) : Optional.empty();
    }

    public boolean getBooleanOr(final String key, final boolean fallback) {
        return getBoolean(key).orElse(fallback);
    }

    public Optional<Integer> getInt(final String key) {
        return get(key) instanceof NumericTag number ? Optional.of(number.box().intValue()) : Optional.empty();
    }

    public int getIntOr(final String key, final int fallback) {
        return getInt(key).orElse(fallback);
    }

    public Optional<Long> getLong(final String key) {
        return get(key) instanceof NumericTag number ? Optional.of(number.box().longValue()) : Optional.empty();
    }

    public Optional<String> getString(final String key) {
        return get(key) instanceof StringTag string ? Optional.of(string.value()) : Optional.empty();
    }

    public String getStringOr(final String key, final String fallback) {
        return getString(key).orElse(fallback);
    }

    public Optional<CompoundTag> getCompound(final String key) {
        return get(key) instanceof CompoundTag compound ? Optional.of(compound) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(final String key) {
        return getCompound(key).orElseGet(CompoundTag::new);
    }

    public Optional<ListTag> getList(final String key) {
        return get(key) instanceof ListTag list ? Optional.of(list) : Optional.empty();
    }

    public ListTag getListOrEmpty(final String key) {
        return getList(key).orElseGet(ListTag::new);
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        for (final Map.Entry<String, Tag> entry : this.tags.entrySet()) {
            output.writeByte(entry.getValue().getId());
            output.writeUTF(entry.getKey());
            entry.getValue().write(output);
        }
        output.writeByte(TAG_END);
    }

    @Override
    public int sizeInBytes() {
        int size = 48;
        for (final Map.Entry<String, Tag> entry : this.tags.entrySet()) {
            size += 28 + 2 * entry.getKey().length() + 36 + entry.getValue().sizeInBytes();
        }
        return size;
    }

    @Override
    public CompoundTag copy() {
        final Map<String, Tag> copy = new HashMap<>();
        for (final Map.Entry<String, Tag> entry : this.tags.entrySet()) copy.put(entry.getKey(), entry.getValue().copy());
        return new CompoundTag(copy);
    }

    @Override
    public boolean equals(final Object other) {
        return this == other || other instanceof CompoundTag tag && tag.tags.equals(this.tags);
    }

    @Override
    public int hashCode() {
        return this.tags.hashCode();
    }

    @Override
    public String toString() {
        // Prints the backing map's key=value text, while the game's CompoundTag prints SNBT.
        return this.tags.toString();
    }
}
