/*
 * Wraps two calls in GameRenderer.renderItemInHand, both reading the avatar state from the level
 * render state passed in. The hands-and-items submit goes to BedrockPlayerSkins.submitFirstPerson
 * together with a callback that runs the game's submit, so the game's hands pass runs inside the
 * frame that method sets up. bobView runs only when BedrockPlayerSkins.firstPersonBobbing returns
 * false.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerSkins;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Runs the game's first-person hands pass inside the native first-person frame of the local
 * player, and lets the native walk cycle bob the view in place of the game's bobbing.
 */
@Mixin(GameRenderer.class)
public abstract class MixinBedrockFirstPersonPass {

    /**
     * The game's submit call is replaced by one that can wrap it in a native frame; all its
     * arguments are kept for the callback.
     */
    @WrapOperation(method = "renderItemInHand", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/ItemInHandRenderer;submitHandsWithItems"))
    private void nativeFrame(final ItemInHandRenderer renderer, final FirstPersonHandsAndItemsRenderState items, final float partialTick,
                             final PoseStack poses, final SubmitNodeCollector nodes, final LocalPlayer player, final int light,
                             final Operation<Void> original, @Local(argsOnly = true) final LevelRenderState state) {
        final AvatarRenderState avatar = state.playerRenderState.avatarRenderState;
        // Without an extracted avatar state there is no native frame, so the game's submit runs
        // directly.
        if (avatar == null) {
            original.call(renderer, items, partialTick, poses, nodes, player, light);
            return;
        }
        // The callback forwards the unchanged arguments, so only the surrounding frame differs
        // from the game's own call.
        BedrockPlayerSkins.submitFirstPerson(partialTick, avatar, items, () -> original.call(renderer, items, partialTick, poses, nodes, player, light));
    }

    /**
     * The level render state and partial tick come from renderItemInHand's own arguments, because
     * bobView receives neither.
     */
    @WrapOperation(method = "renderItemInHand", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/GameRenderer;bobView"))
    private void nativeBobbing(final GameRenderer renderer, final CameraRenderState camera, final PoseStack poses, final Operation<Void> original,
                               @Local(argsOnly = true) final LevelRenderState state, @Local(argsOnly = true) final float partialTick) {
        // The native walk cycle replaces the game's bobbing only for the local player with a native
        // first-person appearance.
        if (!BedrockPlayerSkins.firstPersonBobbing(state.playerRenderState.avatarRenderState, poses, partialTick)) {
            // A true result from firstPersonBobbing skips the game's bobView entirely, and a false
            // result runs it as usual.
            original.call(renderer, camera, poses);
        }
    }
}
