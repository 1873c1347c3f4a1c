package com.viaversion.viafabricplus.bedrock.injection.mixin.features.camera;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraPosition;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.input.BedrockMouseSensitivity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class MixinBedrockMouseTurn {

    /* With native mouse sensitivity on a Bedrock connection, the slider is read as Bedrock's sensitivity setting
     * and replaced by the Java value that turns as many degrees per mouse count. */
    @ModifyExpressionValue(method = "turnPlayer", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/OptionInstance;get()Ljava/lang/Object;",
            ordinal = 0
    ))
    private Object nativeMouseSensitivity(final Object sensitivity) {
        if (!BedrockInputPermissions.isBedrockConnection()
                || !ViaFabricPlusBedrock.impl().settings().nativeMouseSensitivity().isActive()) return sensitivity;
        return BedrockMouseSensitivity.javaSensitivity((Double) sensitivity);
    }

    /* The look after the mouse turn steers a server boom camera. */
    @Inject(method = "turnPlayer", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/player/LocalPlayer;turn(DD)V",
            shift = At.Shift.AFTER
    ))
    private void captureBoomTurn(final double movementTime, final CallbackInfo ci) {
        final LocalPlayer player = Minecraft.getInstance().player;
        BedrockCameraPosition.turn(player.getXRot(), player.getYRot());
    }
}
