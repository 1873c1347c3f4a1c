// Stand-in for the game's client class OptionInstance (plain).
package net.minecraft.client;

import java.util.function.Supplier;

public class OptionInstance<T> implements Supplier<T> {
    private T value;

    public OptionInstance(final T value) {
        this.value = value;
    }

    @Override
    public T get() {
        return this.value;
    }

    public void set(final T value) {
        this.value = value;
    }
}
