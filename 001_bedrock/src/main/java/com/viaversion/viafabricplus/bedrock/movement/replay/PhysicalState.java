package com.viaversion.viafabricplus.bedrock.movement.replay;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minecraft.world.entity.Entity;

/**
 * The physical values of one actor at one moment, each with the setter that puts it back.
 * Captured values also take part in {@link #changesSince}: a value that changed between two
 * states is merged into the live actor again when a replay passes that point. Snapshot values are
 * only restored.
 */
public final class PhysicalState {
    private final Map<Enum<?>, Value<?>> values;

    private PhysicalState(final Map<Enum<?>, Value<?>> values) {
        this.values = values;
    }

    public static Builder builder(final Entity actor) {
        return new Builder();
    }

    public void restore() {
        this.values.values().forEach(Value::restore);
    }

    /**
     * What changed from previous to this state among the captured values, as one action that
     * merges each change into the live actor. Keys missing on either side are left alone.
     */
    public Runnable changesSince(final PhysicalState previous) {
        final List<Runnable> merges = new ArrayList<>();
        this.values.forEach((key, value) -> {
            final Value<?> before = previous.values.get(key);
            if (value.captured && before != null && before.captured) {
                final Runnable merge = value.mergeFrom(before);
                if (merge != null) merges.add(merge);
            }
        });
        return () -> merges.forEach(Runnable::run);
    }

    public static final class Builder {
        private final Map<Enum<?>, Value<?>> values = new LinkedHashMap<>();

        private Builder() {
        }

        public <T> Builder capture(final Enum<?> key, final T value, final Consumer<T> setter) {
            return this.capture(key, value, setter, UnaryOperator.identity(), Objects::equals, (previous, next) -> setter.accept(next));
        }

        /**
         * @param copy  makes the kept copy and each restored copy, for mutable values
         * @param same  whether two captured values count as unchanged
         * @param merge applies a change from the first value to the second to the live actor
         */
        public <T> Builder capture(final Enum<?> key, final T value, final Consumer<T> setter, final UnaryOperator<T> copy,
                                   final BiPredicate<T, T> same, final BiConsumer<T, T> merge) {
            this.values.put(key, new Value<>(copy.apply(value), setter, copy, same, merge, true));
            return this;
        }

        public <T> Builder snapshot(final Enum<?> key, final T value, final Consumer<T> setter) {
            this.values.put(key, new Value<>(value, setter, UnaryOperator.identity(), Objects::equals, (previous, next) -> setter.accept(next), false));
            return this;
        }

        public PhysicalState build() {
            return new PhysicalState(new LinkedHashMap<>(this.values));
        }
    }

    private record Value<T>(T value, Consumer<T> setter, UnaryOperator<T> copy, BiPredicate<T, T> same,
                            BiConsumer<T, T> merge, boolean captured) {
        private void restore() {
            this.setter.accept(this.copy.apply(this.value));
        }

        @SuppressWarnings("unchecked")
        private Runnable mergeFrom(final Value<?> previous) {
            final T before = (T) previous.value;
            if (this.same.test(before, this.value)) return null;
            return () -> this.merge.accept(this.copy.apply(before), this.copy.apply(this.value));
        }
    }
}
