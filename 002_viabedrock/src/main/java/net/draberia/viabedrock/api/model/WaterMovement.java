package net.draberia.viabedrock.api.model;

import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * Acceleration and damping of movement in water. Depth Strider (up to level 3) moves both toward
 * their land values, half as far while not on the ground; a dolphin boost lowers the damping.
 */
public final class WaterMovement {

    private static final float DEPTH_STRIDER_DAMPING = 0.546F;
    private static final float SPRINT_DAMPING = 0.9F;
    private static final float BOOSTED_DAMPING = 0.96F;
    private static final float VERTICAL_DAMPING = 0.8F;

    private WaterMovement() {
    }

    /**
     * The boost does not change the acceleration; it only lowers the damping.
     */
    public static float acceleration(final float underwaterSpeed, final float landSpeed, final int depthStrider, final boolean onGround,
                                     final boolean boosted) {
        return underwaterSpeed + (landSpeed - underwaterSpeed) * depthStrider(depthStrider, onGround);
    }

    public static Position3f damp(final Position3f motion, final int depthStrider, final boolean onGround, final boolean sprinting,
                                  final float waterSlowDown, final boolean boosted) {
        float damping = boosted ? BOOSTED_DAMPING : sprinting ? SPRINT_DAMPING : waterSlowDown;
        damping += (DEPTH_STRIDER_DAMPING - damping) * depthStrider(depthStrider, onGround);
        return new Position3f(motion.x() * damping, motion.y() * VERTICAL_DAMPING, motion.z() * damping);
    }

    private static float depthStrider(final int level, final boolean onGround) {
        final float strength = Math.clamp(level, 0, 3) / 3.0F;
        return onGround ? strength : strength * 0.5F;
    }

}
