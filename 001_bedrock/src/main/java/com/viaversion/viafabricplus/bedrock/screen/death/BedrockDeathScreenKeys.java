package com.viaversion.viafabricplus.bedrock.screen.death;

/**
 * Remembers whether the death screen was closed, so held keys are only restored when it was not.
 */
public final class BedrockDeathScreenKeys {
    private static boolean released;

    private BedrockDeathScreenKeys() {
    }

    public static void closed() {
        released = true;
    }

    public static boolean restoresHeldKeys() {
        // Reading also resets the flag, so one close suppresses exactly one restore and later
        // calls restore again.
        final boolean restore = !released;
        released = false;
        return restore;
    }
}
