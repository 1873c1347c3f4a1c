// Stand-in for the game's class net.minecraft.world.entity.Avatar (the humanoid players' base).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Avatar extends LivingEntity {
    private final InterpolationHandler interpolation = new InterpolationHandler(this);

    protected Avatar(final EntityType<? extends LivingEntity> type, final Level level) {
        super(type, level);
    }

    public InterpolationHandler getInterpolation() {
        return this.interpolation;
    }

    /**
     * Gives the pose's default size unscaled; the game scales it by the scale attribute.
     */
    @Override
    public EntityDimensions getDimensions(final Pose pose) {
        return getDefaultDimensions(pose);
    }

    public EntityDimensions getDefaultDimensions(final Pose pose) {
        return switch (pose) {
            case CROUCHING -> EntityDimensions.scalable(0.6F, 1.5F).withEyeHeight(1.27F);
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F);
            case SLEEPING -> EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(0.2F);
            default -> EntityDimensions.scalable(0.6F, 1.8F).withEyeHeight(1.62F);
        };
    }
}
