// Stand-in for the game's client class InputWithModifiers (plain).
package net.minecraft.client.input;

public interface InputWithModifiers {
    int modifiers();

    default boolean hasShiftDown() {
        return (this.modifiers() & 1) != 0;
    }

    default boolean hasControlDown() {
        return (this.modifiers() & 2) != 0;
    }
}
