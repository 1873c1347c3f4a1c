// Stand-in for the game's class net.minecraft.util.context.ContextMap: values by key.
package net.minecraft.util.context;

import java.util.HashMap;
import java.util.Map;

public final class ContextMap {
    private final Map<ContextKey<?>, Object> params;

    private ContextMap(final Map<ContextKey<?>, Object> params) {
        this.params = new HashMap<>(params);
    }

    public boolean has(final ContextKey<?> key) {
        return this.params.containsKey(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getOptional(final ContextKey<T> key) {
        return (T) this.params.get(key);
    }

    public static final class Builder {
        private final Map<ContextKey<?>, Object> params = new HashMap<>();

        public <T> Builder withParameter(final ContextKey<T> key, final T value) {
            this.params.put(key, value);
            return this;
        }

        /**
         * Checks nothing; the game's create takes a key set and rejects missing required keys.
         */
        public ContextMap create() {
            return new ContextMap(this.params);
        }
    }
}
