// Working replacement of the packet library's StructuredData: one data component of an item, set to a value or marked removed.
package com.viaversion.viaversion.api.minecraft.data;

import java.util.Objects;

public final class StructuredData<T> {

    private final StructuredDataKey<T> key;
    private final T value;
    private final boolean empty;

    private StructuredData(final StructuredDataKey<T> key, final T value, final boolean empty) {
        this.key = key;
        this.value = value;
        this.empty = empty;
    }

    public static <T> StructuredData<T> of(final StructuredDataKey<T> key, final T value) {
        return new StructuredData<>(key, value, false);
    }

    public static <T> StructuredData<T> empty(final StructuredDataKey<T> key) {
        return new StructuredData<>(key, null, true);
    }

    public StructuredDataKey<T> key() {
        return this.key;
    }

    public T value() {
        return this.value;
    }

    /** True when the component is removed from the item's defaults. */
    public boolean isEmpty() {
        return this.empty;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof StructuredData<?> other && this.key == other.key && this.empty == other.empty && Objects.deepEquals(this.value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.key, this.empty, Objects.hashCode(this.value));
    }

    @Override
    public String toString() {
        return this.key + "=" + (this.empty ? "<removed>" : this.value);
    }
}
