/*
 * Lets a jump press end gliding only after more than ten glide ticks.
 */
package com.viaversion.viafabricplus.bedrock.movement;

public final class BedrockGlideStop {
    private BedrockGlideStop() {
    }

    public static boolean stopsOnJumpPress(final int fallFlyingTicks) {
        return fallFlyingTicks > 10;
    }
}
