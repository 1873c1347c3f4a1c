package com.viaversion.viafabricplus.bedrock.injection.mixin.features.camera;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.blaze3d.audio.ListenerTransform;
import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraPosition;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.CameraAudioListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/// When a server camera keeps the audio at the player, sound is heard from the player's eyes
/// instead of from the camera.
@Mixin(SoundEngine.class)
public abstract class MixinBedrockCameraAudioListener {

    @ModifyExpressionValue(method = "updateSource", at = @At(value = "NEW", target = "Lcom/mojang/blaze3d/audio/ListenerTransform;"))
    private ListenerTransform nativePlayerListener(final ListenerTransform camera) {
        final CameraAudioListener listener = BedrockCameraPosition.playerListener();
        if (listener == null) return camera;
        final double pitch = Math.toRadians(listener.pitch());
        final double yaw = Math.toRadians(listener.yaw());
        // Forward and up in the game's convention: yaw 0 looks toward +z and positive pitch looks
        // down; up is forward turned 90 degrees upward.
        return new ListenerTransform(
                new Vec3(listener.position().x(), listener.position().y(), listener.position().z()),
                new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch)),
                new Vec3(-Math.sin(yaw) * Math.sin(pitch), Math.cos(pitch), Math.cos(yaw) * Math.sin(pitch)));
    }
}
