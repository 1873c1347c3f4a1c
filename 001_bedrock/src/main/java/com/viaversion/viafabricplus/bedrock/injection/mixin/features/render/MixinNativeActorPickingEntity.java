/*
 * Lets BedrockActorPicking override the eye position, look direction, bounding box, root vehicle
 * and pick-from-inside flag that an entity reports. Each HEAD hook asks BedrockActorPicking first
 * and replaces the vanilla result only on a non-null answer, or when nativeCamera is true.
 * Otherwise the vanilla method runs. The returned bounding box is also passed through nativeShape
 * at return.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorPicking;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class MixinNativeActorPickingEntity {

    @Inject(method = "getEyePosition(F)Lnet/minecraft/world/phys/Vec3;", at = @At("HEAD"), cancellable = true)
    private void nativePickingEye(final float partialTick, final CallbackInfoReturnable<Vec3> cir) {
        // A null eye means no picking override for this entity, so vanilla computes the eye
        // position as usual.
        final Vec3 eye = BedrockActorPicking.pickingEye((Entity) (Object) this, partialTick);
        if (eye != null) {
            cir.setReturnValue(eye);
        }
    }

    @Inject(method = "getViewVector", at = @At("HEAD"), cancellable = true)
    private void nativeViewVector(final float partialTick, final CallbackInfoReturnable<Vec3> cir) {
        final Entity entity = (Entity) (Object) this;
        // Uses the partial-tick interpolated pitch and yaw. nativeHeadLookAngle below uses the
        // current pitch and head yaw, so the two directions can differ within a frame.
        if (BedrockActorPicking.nativeCamera(entity)) {
            cir.setReturnValue(BedrockActorPicking.viewDirection(entity.getViewXRot(partialTick), entity.getViewYRot(partialTick)));
        }
    }

    @Inject(method = "getHeadLookAngle", at = @At("HEAD"), cancellable = true)
    private void nativeHeadLookAngle(final CallbackInfoReturnable<Vec3> cir) {
        final Entity entity = (Entity) (Object) this;
        if (BedrockActorPicking.nativeCamera(entity)) {
            cir.setReturnValue(BedrockActorPicking.viewDirection(entity.getXRot(), entity.getYHeadRot()));
        }
    }

    @Inject(method = "getBoundingBox", at = @At("HEAD"), cancellable = true)
    private void nativePickingBounds(final CallbackInfoReturnable<AABB> cir) {
        final AABB bounds = BedrockActorPicking.bounds((Entity) (Object) this);
        if (bounds != null) {
            cir.setReturnValue(bounds);
        }
    }

    @ModifyReturnValue(method = "getBoundingBox", at = @At("RETURN"))
    private AABB nativePickedShape(final AABB original) {
        // The original box is handed to nativeShape, which may keep it or return a different one;
        // its answer is what callers receive.
        return BedrockActorPicking.nativeShape((Entity) (Object) this, original);
    }

    @Inject(method = "getRootVehicle", at = @At("HEAD"), cancellable = true)
    private void nativePickingVehicle(final CallbackInfoReturnable<Entity> cir) {
        // When BedrockActorPicking maps this entity to an owner, the owner's root vehicle answers
        // instead, so picking treats this entity as its owner.
        final Entity owner = BedrockActorPicking.owner((Entity) (Object) this);
        if (owner != null) {
            cir.setReturnValue(owner.getRootVehicle());
        }
    }

    @Inject(method = "canBePickedFromInside", at = @At("HEAD"), cancellable = true)
    private void nativePickingInside(final CallbackInfoReturnable<Boolean> cir) {
        final Entity owner = BedrockActorPicking.owner((Entity) (Object) this);
        if (owner != null) {
            // Same owner delegation as above: the owner's own canBePickedFromInside decides.
            cir.setReturnValue(owner.canBePickedFromInside());
        }
    }
}
