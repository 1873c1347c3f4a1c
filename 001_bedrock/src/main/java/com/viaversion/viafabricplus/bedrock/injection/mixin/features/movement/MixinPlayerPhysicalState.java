package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.viaversion.viafabricplus.bedrock.input.BedrockPlayerModes;
import com.viaversion.viafabricplus.bedrock.movement.BedrockFluidPhysics;
import com.viaversion.viafabricplus.bedrock.movement.BedrockGroundState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalCollisions;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalStateAccess;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Player.class)
public abstract class MixinPlayerPhysicalState extends Avatar implements PhysicalStateAccess.Player {

    protected MixinPlayerPhysicalState(final EntityType<? extends LivingEntity> type, final Level level) {
        super(type, level);
    }

    @Shadow public abstract Abilities getAbilities();

    @Shadow protected abstract void updatePlayerPose();

    private enum Field {
        FLYING
    }

    @Override
    public void capturePlayerPhysics(final PhysicalState.Builder state) {
        final Abilities abilities = this.getAbilities();
        BedrockPlayerModes.captureAbility((Player) (Object) this, state, Field.FLYING, abilities.flying, value -> abilities.flying = value);
    }

    @Override
    public void replayPlayerTick() {
        // The avatar's tick (movement and AI step) and the pose update, without the player's own
        // food, cooldown, container and statistics work.
        super.tick();
        this.updatePlayerPose();
    }

    @Override
    public void replayPlayerAiStep() {
        // The living entity's AI step, which travels, without inventory ticks and item pickup.
        super.aiStep();
    }

    /**
     * With a replay collision cache the edge back-off is left to the following collide, which
     * applies Bedrock's sneak edge support when vanilla would have backed off.
     */
    @WrapOperation(method = "maybeBackOffFromEdge", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;isAboveGround(F)Z"))
    private boolean nativeSneakSupport(final Player player, final float step, final Operation<Boolean> original) {
        final boolean admitted = original.call(player, step);
        return !PhysicalCollisions.sneakSupport(player, admitted) && admitted;
    }

    /**
     * On Bedrock the look-driven swim pull needs the head under the water surface, not fluid at
     * the Java probe above the body.
     */
    @ModifyExpressionValue(method = "travel", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/material/FluidState;isEmpty()Z"))
    private boolean nativeSwimHeadProbe(final boolean empty) {
        return (Object) this instanceof LocalPlayer player && BedrockGroundState.applies(player)
            ? !BedrockFluidPhysics.isHeadInWater(player.level(), player.getEyePosition())
            : empty;
    }

    /**
     * A swimmer looking up with the head out of the water gets no upward pull, even while jumping.
     */
    @WrapWithCondition(method = "travel", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;setDeltaMovement(Lnet/minecraft/world/phys/Vec3;)V", ordinal = 0))
    private boolean capNativeSwimming(final Player player, final Vec3 motion) {
        return !(player instanceof LocalPlayer local && BedrockGroundState.applies(local)
            && BedrockFluidPhysics.shouldCapSwimming(local.getLookAngle().y, BedrockFluidPhysics.isHeadInWater(local.level(), local.getEyePosition())));
    }
}
