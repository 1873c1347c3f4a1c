package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.viaversion.viafabricplus.bedrock.movement.BedrockFluidPhysics;
import com.viaversion.viafabricplus.bedrock.movement.BedrockGroundState;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Bedrock's ground decision, lava contact and bubble-column motion for the local player on a
 * Bedrock connection; every other entity keeps the Java result.
 */
@Mixin(Entity.class)
public abstract class MixinBedrockEntityPhysics {

    @WrapOperation(method = "move", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;setOnGroundWithMovement(ZZLnet/minecraft/world/phys/Vec3;)V"))
    private void nativeGroundState(final Entity entity, final boolean onGround, final boolean horizontalCollision, final Vec3 moved,
                                   final Operation<Void> original, @Local(argsOnly = true) final Vec3 requested) {
        // Ground follows the vertical contact of this move, not the Java collision-below flag.
        original.call(entity, entity instanceof LocalPlayer player && BedrockGroundState.applies(player)
            ? BedrockGroundState.ground(entity.onGround(), (float) requested.y, (float) moved.y)
            : onGround, horizontalCollision, moved);
    }

    @ModifyReturnValue(method = "isInLava", at = @At("RETURN"))
    private boolean nativeLavaContact(final boolean inLava) {
        return (Object) this instanceof LocalPlayer player && BedrockGroundState.applies(player)
            ? BedrockFluidPhysics.isInLava(player.level(), player.getBoundingBox())
            : inLava;
    }

    @WrapMethod(method = "onAboveBubbleColumn")
    private void nativeSurfaceBubbleColumn(final boolean downwards, final BlockPos pos, final Operation<Void> original) {
        final Vec3 motion = ((Entity) (Object) this).getDeltaMovement();
        original.call(downwards, pos);
        this.nativeBubbleColumn(motion, downwards, true);
    }

    @WrapMethod(method = "onInsideBubbleColumn")
    private void nativeInsideBubbleColumn(final boolean downwards, final Operation<Void> original) {
        final Vec3 motion = ((Entity) (Object) this).getDeltaMovement();
        original.call(downwards);
        this.nativeBubbleColumn(motion, downwards, false);
    }

    private void nativeBubbleColumn(final Vec3 motion, final boolean downwards, final boolean surface) {
        // The Java update still runs for its side effects; the vertical motion is then replaced
        // by the float-rounded native one from the motion before it.
        if ((Object) this instanceof LocalPlayer player && BedrockGroundState.applies(player)) {
            player.setDeltaMovement(motion.x, BedrockFluidPhysics.bubbleColumnY(motion.y, downwards, surface), motion.z);
        }
    }
}
