// Stand-in for the game's class net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

public class ClientboundUpdateMobEffectPacket implements Packet<PacketListener> {
    private final int entityId;
    private final Holder<MobEffect> effect;
    private final int effectAmplifier;
    private final int effectDurationTicks;
    private final boolean ambient;
    private final boolean visible;
    private final boolean showIcon;
    private final boolean blend;

    public ClientboundUpdateMobEffectPacket(final int entityId, final MobEffectInstance effect, final boolean blend) {
        this.entityId = entityId;
        this.effect = effect.getEffect();
        this.effectAmplifier = effect.getAmplifier();
        this.effectDurationTicks = effect.getDuration();
        this.ambient = effect.isAmbient();
        this.visible = effect.isVisible();
        this.showIcon = effect.showIcon();
        this.blend = blend;
    }

    public int getEntityId() {
        return this.entityId;
    }

    public Holder<MobEffect> getEffect() {
        return this.effect;
    }

    public int getEffectAmplifier() {
        return this.effectAmplifier;
    }

    public int getEffectDurationTicks() {
        return this.effectDurationTicks;
    }

    public boolean isEffectAmbient() {
        return this.ambient;
    }

    public boolean isEffectVisible() {
        return this.visible;
    }

    public boolean effectShowsIcon() {
        return this.showIcon;
    }

    public boolean shouldBlend() {
        return this.blend;
    }
}
