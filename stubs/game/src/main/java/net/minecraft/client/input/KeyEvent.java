// Stand-in for the game's client class KeyEvent (plain).
package net.minecraft.client.input;

import com.mojang.blaze3d.platform.InputConstants;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    public boolean isEscape() {
        return this.key == InputConstants.KEY_ESCAPE;
    }

    /**
     * Unlike the game, numpad enter does not count as a selection here.
     */
    public boolean isSelection() {
        return this.key == InputConstants.KEY_SPACE || this.key == InputConstants.KEY_RETURN;
    }
}
