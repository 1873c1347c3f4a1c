package com.viaversion.viafabricplus.bedrock.camera;

/**
 * Bedrock's player FOV modifier. Like Java's, it widens with flight and with the ratio of movement
 * speed to walking speed, and narrows while a bow is drawn; unlike Java's, slowness is taken out
 * of the speed term and the swim speed multiplier is put in.
 */
public final class BedrockPlayerFov {
    private static final float FLYING = 1.1F;
    private static final float SLOWNESS_PER_LEVEL = 0.15F;
    private static final float BOW_ZOOM = 0.15F;
    private static final float BOW_DRAW_TICKS = 20.0F;
    private static final float SCOPE = 0.1F;

    private BedrockPlayerFov() {
    }

    /**
     * With effects off the modifier is 1, except while scoping. For example, walking speed 0.1 at
     * movement speed 0.13 (sprinting) gives (1.3 + 1) / 2 = 1.15.
     *
     * @param slownessAmplifier -1 without slowness
     */
    public static float modifier(final boolean effects, final boolean flying, final float movementSpeed, final float walkingSpeed,
                                 final int slownessAmplifier, final float swimMultiplier, final boolean bow, final int ticksUsing,
                                 final boolean scoping) {
        if (scoping) return SCOPE;
        if (!effects) return 1.0F;
        float modifier = flying ? FLYING : 1.0F;
        float speed = movementSpeed;
        // Slowness lowered the movement speed attribute by 15% a level; that share is restored, so
        // slowness alone does not narrow the view.
        final float slowness = 1.0F - SLOWNESS_PER_LEVEL * (slownessAmplifier + 1);
        if (slownessAmplifier >= 0 && slowness > 0.0F) speed /= slowness;
        speed *= swimMultiplier;
        if (walkingSpeed != 0.0F && !Float.isNaN(walkingSpeed)) {
            modifier *= (speed / walkingSpeed + 1.0F) / 2.0F;
        }
        if (bow) {
            final float draw = Math.min(ticksUsing / BOW_DRAW_TICKS, 1.0F);
            modifier *= 1.0F - draw * draw * BOW_ZOOM;
        }
        return modifier;
    }
}
