// Stand-in for the game's class net.minecraft.world.effect.MobEffectUtil.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

public final class MobEffectUtil {
    private MobEffectUtil() {
    }

    public static boolean hasDigSpeed(final LivingEntity entity) {
        return entity.hasEffect(MobEffects.HASTE) || entity.hasEffect(MobEffects.CONDUIT_POWER);
    }

    public static int getDigSpeedAmplification(final LivingEntity entity) {
        int haste = 0;
        int conduit = 0;
        if (entity.hasEffect(MobEffects.HASTE)) haste = entity.getEffect(MobEffects.HASTE).getAmplifier();
        if (entity.hasEffect(MobEffects.CONDUIT_POWER)) conduit = entity.getEffect(MobEffects.CONDUIT_POWER).getAmplifier();
        return Math.max(haste, conduit);
    }
}
