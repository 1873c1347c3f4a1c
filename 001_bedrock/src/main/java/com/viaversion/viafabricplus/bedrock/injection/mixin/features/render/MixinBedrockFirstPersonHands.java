package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerSkins;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Inside a native first-person frame: the hands sway by the native camera, the native body is
 * submitted before the hands, and a hand whose item the native body already holds, or an empty
 * hand beside the native body, draws no Java item or arm. Outside a frame every call keeps the
 * game's values.
 */
@Mixin(ItemInHandRenderer.class)
public abstract class MixinBedrockFirstPersonHands {

    @ModifyArg(method = "submitHandsWithItems", at = @At(value = "INVOKE", target = "Lcom/mojang/math/Axis;rotationDegrees(F)Lorg/joml/Quaternionf;", ordinal = 0))
    private float nativePitchSway(final float degrees) {
        return BedrockPlayerSkins.firstPersonRotation(true, degrees);
    }

    @ModifyArg(method = "submitHandsWithItems", at = @At(value = "INVOKE", target = "Lcom/mojang/math/Axis;rotationDegrees(F)Lorg/joml/Quaternionf;", ordinal = 1))
    private float nativeYawSway(final float degrees) {
        return BedrockPlayerSkins.firstPersonRotation(false, degrees);
    }

    @Inject(method = "submitHandsWithItems", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/ItemInHandRenderer;submitArmWithItem", ordinal = 0))
    private void nativeBody(final CallbackInfo ci, @Local(argsOnly = true) final PoseStack poses,
                            @Local(argsOnly = true) final SubmitNodeCollector nodes,
                            @Local(argsOnly = true) final int light) {
        BedrockPlayerSkins.submitFirstPersonActor(poses, nodes, light);
    }

    @WrapWithCondition(method = "submitHandsWithItems", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/ItemInHandRenderer;submitArmWithItem"))
    private boolean javaItem(final ItemInHandRenderer renderer, final LocalPlayer player, final float partialTick, final InteractionHand hand,
                             final ItemStack stack, final PoseStack poses, final SubmitNodeCollector nodes, final int light) {
        // An empty hand is the native body's own arm once that body is submitted.
        return !BedrockPlayerSkins.firstPersonItemSubmitted(hand) && !(stack.isEmpty() && BedrockPlayerSkins.firstPersonActorSubmitted());
    }
}
