// Stand-in for the game's class net.minecraft.util.context.ContextKey.
package net.minecraft.util.context;

public final class ContextKey<T> {
    private final String name;

    public ContextKey(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "<parameter " + this.name + ">";
    }
}
