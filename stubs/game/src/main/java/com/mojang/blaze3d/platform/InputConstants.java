// Stand-in for the game library's InputConstants (plain, no GPU/window/sound).
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_SPACE = 32;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_BACKSPACE = 259;

    private InputConstants() {
    }

    public static boolean isKeyDown(final int key) {
        return false;
    }
}
