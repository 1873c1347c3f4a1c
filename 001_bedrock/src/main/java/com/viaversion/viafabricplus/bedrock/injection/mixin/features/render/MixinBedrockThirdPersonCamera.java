/*
 * Wraps the camera's max-zoom query during alignment with its entity. For a local player on a
 * Bedrock connection, a BedrockThirdPersonCamera held on this Camera returns the distance. While
 * riding, it receives a radius and relax spring read from the player's actor numeric metadata.
 * Otherwise the helper is discarded and vanilla clipping decides.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.viaversion.viafabricplus.bedrock.camera.BedrockThirdPersonCamera;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.input.BedrockRiderRotation;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import net.minecraft.client.Camera;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/// On Bedrock connections the third person camera distance comes from
/// [BedrockThirdPersonCamera] instead of vanilla's zoom clipping.
@Mixin(Camera.class)
public abstract class MixinBedrockThirdPersonCamera {

    @Shadow
    private Entity entity;

    /**
     * Created lazily on first Bedrock use and kept between frames, so any smoothing it keeps
     * survives across calls.
     */
    @Unique
    private BedrockThirdPersonCamera viaFabricPlusBedrock$thirdPerson;

    @WrapOperation(method = "alignWithEntity", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/Camera;getMaxZoom(F)F"
    ))
    private float nativeCameraAvoidance(final Camera camera, final float desired, final Operation<Float> original) {
        // Both a local player as the camera entity and a Bedrock connection are needed; any other
        // case falls through to vanilla.
        if (this.entity instanceof LocalPlayer localPlayer && BedrockInputPermissions.isBedrockConnection()) {
            if (this.viaFabricPlusBedrock$thirdPerson == null) {
                this.viaFabricPlusBedrock$thirdPerson = new BedrockThirdPersonCamera();
            }
            // while riding, the player's actor metadata may override the camera radius and spring
            final var mount = localPlayer.getVehicle() == null ? null : BedrockActorState.state(localPlayer.getUUID());
            // numbers stays null when not riding or when no actor state is stored for the player's
            // UUID.
            final var numbers = mount == null ? null : mount.numericMetadata();
            // A radius above zero replaces vanilla's desired distance; zero or less keeps it, e.g.
            // 0 leaves a desired value of 4 at 4.
            final float ride = BedrockRiderRotation.cameraRadius(numbers);
            return this.viaFabricPlusBedrock$thirdPerson.distance(
                    camera,
                    ride > 0F ? ride : desired,
                    BedrockRiderRotation.cameraRelaxSpring(numbers));
        }
        // Dropped outside Bedrock so a later Bedrock session starts from a fresh helper rather
        // than stale state.
        this.viaFabricPlusBedrock$thirdPerson = null;
        return original.call(camera, desired);
    }
}
