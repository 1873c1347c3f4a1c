/*
 * Routes the local player's target picking through BedrockActorPicking. The picking eye is updated
 * every tick. raycastHitResult runs inside withPickingEye, and in both raycastHitResult and pick
 * the CAN_BE_PICKED predicate is handed to BedrockActorPicking.filter together with the ray from
 * eye to reach. Within pick, nativeBlockInReach stores in a shared flag whether a block lies in
 * reach. nativeBoxesBeforeBlock reads that flag when getEntityHitResult is reached, which relies
 * on Entity.pick being called first in the same pick call.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalBooleanRef;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorPicking;
import com.viaversion.viafabricplus.bedrock.render.NativeActorAttackPayload;

import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LocalPlayer.class)
public abstract class MixinNativeActorPickingLocalPlayer {

    /**
     * Runs at the end of the vanilla tick, so tickEye sees the player state that tick left behind.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void tickNativePickingEye(final CallbackInfo ci) {
        BedrockActorPicking.tickEye((LocalPlayer) (Object) this);
    }

    /**
     * The whole raycast, including the hooks below and any eye lookups inside it, runs within
     * withPickingEye. The hit returned is whatever withPickingEye hands back.
     */
    @WrapMethod(method = "raycastHitResult")
    private HitResult pickFromNativeEye(final float partialTick, final Entity camera, final Operation<HitResult> original) {
        return BedrockActorPicking.withPickingEye(() -> original.call(partialTick, camera));
    }

    @ModifyExpressionValue(
        method = "raycastHitResult",
        at = @At(
            value = "FIELD",
            target = "Lnet/minecraft/world/entity/EntitySelector;CAN_BE_PICKED:Ljava/util/function/Predicate;"
        )
    )
    private Predicate<Entity> nativeAttackRangeTargets(final Predicate<Entity> original, final float partialTick, final Entity camera) {
        // The ray runs from the eye along the head look angle for entityInteractionRange blocks.
        // For example, a range of 3.0 from an eye at (0, 64, 0) looking along +X ends at (3, 64,
        // 0).
        final Vec3 start = camera.getEyePosition(partialTick);
        final double reach = ((LocalPlayer) (Object) this).entityInteractionRange();
        return BedrockActorPicking.filter(original, camera, start, start.add(camera.getHeadLookAngle().scale(reach)));
    }

    @ModifyExpressionValue(
        method = "pick",
        at = @At(
            value = "FIELD",
            target = "Lnet/minecraft/world/entity/EntitySelector;CAN_BE_PICKED:Ljava/util/function/Predicate;"
        )
    )
    private static Predicate<Entity> nativeInteractionTargets(final Predicate<Entity> original, final Entity camera, final double blockReach, final double entityReach, final float partialTick) {
        // Unlike the attack path, this uses the interpolated view vector, scaled by the
        // entityReach that pick was called with.
        final Vec3 start = camera.getEyePosition(partialTick);
        return BedrockActorPicking.filter(original, camera, start, start.add(camera.getViewVector(partialTick).scale(entityReach)));
    }

    @ModifyExpressionValue(
        method = "pick",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;pick(DFZ)Lnet/minecraft/world/phys/HitResult;"
        )
    )
    private static HitResult nativeBlockInReach(final HitResult hit, final Entity camera, final double blockReach, final double entityReach, final float partialTick, @Share("blockInReach") final LocalBooleanRef blockInReach) {
        // The flag is false whenever native picking is off. Otherwise it is true only if the hit
        // still counts as BLOCK after filterBlockHit applies blockReach from the eye. The hit
        // itself is returned untouched.
        blockInReach.set(nativePicking(camera)
            && BedrockActorPicking.filterBlockHit(hit, camera.getEyePosition(partialTick), blockReach).getType() == HitResult.Type.BLOCK);
        return hit;
    }

    @WrapOperation(
        method = "pick",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/projectile/ProjectileUtil;getEntityHitResult(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;D)Lnet/minecraft/world/phys/EntityHitResult;"
        )
    )
    private static EntityHitResult nativeBoxesBeforeBlock(final Entity shooter, final Vec3 from, final Vec3 to, final AABB area, final Predicate<Entity> targets, final double maxDistanceSquared, final Operation<EntityHitResult> original, @Share("blockInReach") final LocalBooleanRef blockInReach) {
        // Reads the flag that nativeBlockInReach set earlier in the same pick call. The vanilla
        // entity search is passed as a supplier, so pickBeforeBlock decides whether it runs and
        // what result stands.
        return BedrockActorPicking.pickBeforeBlock(blockInReach.get(), from, to, () -> original.call(shooter, from, to, area, targets, maxDistanceSquared));
    }

    @Inject(
        method = "filterHitResult",
        at = @At("HEAD"),
        cancellable = true
    )
    private static void nativeBlockCenterRange(final HitResult hit, final Vec3 eye, final double reach, final CallbackInfoReturnable<HitResult> cir) {
        // Only block hits are replaced, and only when the current camera entity uses native
        // picking. Misses and entity hits go through the vanilla filter.
        if (nativePicking(Minecraft.getInstance().getCameraEntity())
            && hit instanceof BlockHitResult
            && hit.getType() == HitResult.Type.BLOCK) {
            cir.setReturnValue(BedrockActorPicking.filterBlockHit(hit, eye, reach));
        }
    }

    /**
     * All three must hold: a camera exists, BedrockActorPicking treats it as native, and the
     * client can send NativeActorAttackPayload on the current connection.
     */
    private static boolean nativePicking(final Entity camera) {
        return camera != null
            && BedrockActorPicking.nativeCamera(camera)
            && ClientPlayNetworking.canSend(NativeActorAttackPayload.TYPE);
    }
}
