// Working replacement of the packet library's StructuredDataContainer: an item's data components by key.
package com.viaversion.viaversion.api.minecraft.data;

import com.viaversion.nbt.tag.Tag;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StructuredDataContainer {

    private final Map<StructuredDataKey<?>, StructuredData<?>> data;

    public StructuredDataContainer() {
        this(new LinkedHashMap<>());
    }

    public StructuredDataContainer(final Map<StructuredDataKey<?>, StructuredData<?>> data) {
        this.data = data;
    }

    /** The value of a component that is set, else null. */
    @SuppressWarnings("unchecked")
    public <T> T get(final StructuredDataKey<T> key) {
        final StructuredData<?> data = this.data.get(key);
        return data == null || data.isEmpty() ? null : (T) data.value();
    }

    public <T> void set(final StructuredDataKey<T> key, final T value) {
        this.data.put(key, StructuredData.of(key, value));
    }

    /** Marks a component as removed from the item's defaults. */
    public void setEmpty(final StructuredDataKey<?> key) {
        this.data.put(key, StructuredData.empty(key));
    }

    public boolean has(final StructuredDataKey<?> key) {
        return this.data.containsKey(key);
    }

    public void remove(final StructuredDataKey<?> key) {
        this.data.remove(key);
    }

    public Map<StructuredDataKey<?>, StructuredData<?>> data() {
        return this.data;
    }

    /** A copy whose tag values are copied too, so editing one item's tags leaves the other's alone. */
    @SuppressWarnings("unchecked")
    public StructuredDataContainer copy() {
        final Map<StructuredDataKey<?>, StructuredData<?>> copy = new LinkedHashMap<>();
        for (final Map.Entry<StructuredDataKey<?>, StructuredData<?>> entry : this.data.entrySet()) {
            final StructuredData<?> data = entry.getValue();
            copy.put(entry.getKey(), !data.isEmpty() && data.value() instanceof Tag tag
                ? StructuredData.of((StructuredDataKey<Tag>) data.key(), tag.copy()) : data);
        }
        return new StructuredDataContainer(copy);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof StructuredDataContainer other && this.data.equals(other.data);
    }

    @Override
    public int hashCode() {
        return this.data.hashCode();
    }

    @Override
    public String toString() {
        return this.data.values().toString();
    }
}
