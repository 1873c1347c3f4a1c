// Stand-in for the game's client class CycleButton (plain).
package net.minecraft.client.gui.components;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class CycleButton<T> extends AbstractButton {
    private final List<T> values;
    private final Function<T, Component> toString;
    private final Component name;
    private final @Nullable OnValueChange<T> onValueChange;
    private final boolean displayOnlyValue;
    private int index;

    private CycleButton(final int x, final int y, final int width, final int height, final Component name, final List<T> values, final int index, final Function<T, Component> toString, final @Nullable OnValueChange<T> onValueChange, final boolean displayOnlyValue) {
        super(x, y, width, height, name);
        this.name = name;
        this.displayOnlyValue = displayOnlyValue;
        this.values = values;
        this.index = index;
        this.toString = toString;
        this.onValueChange = onValueChange;
        this.updateMessage();
    }

    public static <T> Builder<T> builder(final Function<T, Component> toString, final T initial) {
        return new Builder<>(toString, initial);
    }

    public static Builder<Boolean> onOffBuilder(final boolean initial) {
        return booleanBuilder(Component.translatable("options.on"), Component.translatable("options.off"), initial);
    }

    public static Builder<Boolean> booleanBuilder(final Component on, final Component off, final boolean initial) {
        return new Builder<Boolean>(value -> value ? on : off, initial).withValues(List.of(Boolean.TRUE, Boolean.FALSE));
    }

    public T getValue() {
        return this.values.get(this.index);
    }

    public void setValue(final T value) {
        final int found = this.values.indexOf(value);
        // A value missing from the list is dropped here and the old index is kept, while the
        // game's button still takes it as its current value.
        if (found >= 0) this.index = found;
        this.updateMessage();
    }

    private void updateMessage() {
        this.setMessage(this.displayOnlyValue ? this.toString.apply(this.getValue()) : this.name.copy().append(": ").append(this.toString.apply(this.getValue())));
    }

    @Override
    public void onPress(final InputWithModifiers input) {
        this.index = (this.index + (input.hasShiftDown() ? this.values.size() - 1 : 1)) % this.values.size();
        this.updateMessage();
        if (this.onValueChange != null) this.onValueChange.onValueChange(this, this.getValue());
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static final class Builder<T> {
        private final Function<T, Component> toString;
        private final T initial;
        private List<T> values = List.of();
        private boolean displayOnlyValue;

        Builder(final Function<T, Component> toString, final T initial) {
            this.toString = toString;
            this.initial = initial;
        }

        @SafeVarargs
        public final Builder<T> withValues(final T... values) {
            return this.withValues(List.of(values));
        }

        public Builder<T> withValues(final Collection<T> values) {
            this.values = List.copyOf(values);
            return this;
        }

        public Builder<T> displayOnlyValue() {
            this.displayOnlyValue = true;
            return this;
        }

        public CycleButton<T> create(final int x, final int y, final int width, final int height, final Component name) {
            return this.create(x, y, width, height, name, null);
        }

        public CycleButton<T> create(final int x, final int y, final int width, final int height, final Component name, final @Nullable OnValueChange<T> onValueChange) {
            // With no values given, this stub falls back to a one-entry list of the initial value,
            // where the game's builder throws an IllegalStateException.
            final List<T> values = this.values.isEmpty() ? List.of(this.initial) : this.values;
            return new CycleButton<>(x, y, width, height, name, values, Math.max(0, values.indexOf(this.initial)), this.toString, onValueChange, this.displayOnlyValue);
        }
    }
}
