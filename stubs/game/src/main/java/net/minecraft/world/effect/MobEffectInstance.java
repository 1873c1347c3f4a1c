// Stand-in for the game's class net.minecraft.world.effect.MobEffectInstance.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean visible;
    private final boolean showIcon;
    private final MobEffectInstance hiddenEffect;
    private boolean blend = true;

    public MobEffectInstance(final Holder<MobEffect> effect, final int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(final Holder<MobEffect> effect, final int duration, final int amplifier) {
        this(effect, duration, amplifier, false, true, true, null);
    }

    public MobEffectInstance(final Holder<MobEffect> effect, final int duration, final int amplifier, final boolean ambient, final boolean visible,
                             final boolean showIcon, final MobEffectInstance hiddenEffect) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
        this.hiddenEffect = hiddenEffect;
    }

    public Holder<MobEffect> getEffect() {
        return this.effect;
    }

    public int getDuration() {
        return this.duration;
    }

    public int getAmplifier() {
        return this.amplifier;
    }

    public boolean isAmbient() {
        return this.ambient;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public boolean showIcon() {
        return this.showIcon;
    }

    public boolean isInfiniteDuration() {
        return this.duration == -1;
    }

    public boolean endsWithin(final int ticks) {
        return !isInfiniteDuration() && this.duration <= ticks;
    }

    public void skipBlending() {
        this.blend = false;
    }

    public float getBlendFactor(final LivingEntity entity, final float partialTick) {
        // Always 1, and the blend flag set by skipBlending is never read; the game fades this
        // factor in and out as the effect starts and ends.
        return 1.0F;
    }
}
