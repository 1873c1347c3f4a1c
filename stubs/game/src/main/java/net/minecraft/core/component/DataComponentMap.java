// Stand-in for the game's interface net.minecraft.core.component.DataComponentMap, as a plain map of component values.
package net.minecraft.core.component;

import java.util.HashMap;
import java.util.Map;

public final class DataComponentMap {
    private final Map<DataComponentType<?>, Object> values = new HashMap<>();

    public DataComponentMap() {
    }

    public DataComponentMap(final DataComponentMap other) {
        this.values.putAll(other.values);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(final DataComponentType<? extends T> type) {
        return (T) this.values.get(type);
    }

    public boolean has(final DataComponentType<?> type) {
        return this.values.containsKey(type);
    }

    /**
     * The game's DataComponentMap has no setter; this stub changes itself in place, and a null
     * value removes the entry.
     */
    public <T> T set(final DataComponentType<T> type, final T value) {
        @SuppressWarnings("unchecked") final T previous = (T) (value == null ? this.values.remove(type) : this.values.put(type, value));
        return previous;
    }

    public int size() {
        return this.values.size();
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof DataComponentMap map && map.values.equals(this.values);
    }

    @Override
    public int hashCode() {
        return this.values.hashCode();
    }
}
