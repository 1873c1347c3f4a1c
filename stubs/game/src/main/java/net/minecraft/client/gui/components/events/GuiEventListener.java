// Stand-in for the game's client class GuiEventListener (plain).
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

public interface GuiEventListener {
    default void mouseMoved(final double x, final double y) {
    }

    default boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        return false;
    }

    default boolean mouseReleased(final MouseButtonEvent event) {
        return false;
    }

    default boolean mouseDragged(final MouseButtonEvent event, final double dragX, final double dragY) {
        return false;
    }

    default boolean mouseScrolled(final double x, final double y, final double horizontal, final double vertical) {
        return false;
    }

    default boolean keyPressed(final KeyEvent event) {
        return false;
    }

    default boolean keyReleased(final KeyEvent event) {
        return false;
    }

    default boolean charTyped(final CharacterEvent event) {
        return false;
    }

    default boolean isMouseOver(final double x, final double y) {
        return false;
    }

    /**
     * Focus methods have defaults in this stub, while in the game they are abstract and every
     * listener must implement them.
     */
    default void setFocused(final boolean focused) {
    }

    default boolean isFocused() {
        return false;
    }
}
