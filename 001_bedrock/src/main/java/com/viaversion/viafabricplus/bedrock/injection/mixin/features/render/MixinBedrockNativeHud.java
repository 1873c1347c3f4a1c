/*
 * Hooks the HUD extraction at several points. At the head of the whole extraction, an open screen
 * that implements the native HUD policy and turns the HUD off cancels everything. That includes
 * the root scene, which runs at the tail of the same method. Otherwise each of the four game
 * elements first offers its slot to the native scene of the same kind, and the game's element is
 * skipped only when that scene reports that it drew. The root scene is drawn last, after the
 * game's HUD, so it sits on top.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockHudOverlays;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeHudPayload;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiHudPolicy;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the native HUD scenes in place of the game's sidebar, chat, title and action bar, the
 * root scene over the whole HUD, and hides the HUD while an open native screen asks for it.
 */
@Mixin(Hud.class)
public abstract class MixinBedrockNativeHud {

    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void hideUnderNativeScreen(final GuiGraphicsExtractor graphics, final DeltaTracker delta, final CallbackInfo ci) {
        // A screen that does not implement the policy never hides the HUD.
        if (Minecraft.getInstance().gui.screen() instanceof NativeUiHudPolicy policy && !policy.renderHud()) {
            ci.cancel();
        }
    }

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void nativeRoot(final GuiGraphicsExtractor graphics, final DeltaTracker delta, final CallbackInfo ci) {
        // The return value is ignored: the root scene replaces no game element and is only drawn
        // on top.
        BedrockHudOverlays.draw(NativeHudPayload.Kind.ROOT, graphics, delta);
    }

    /**
     * Each of these skips the game's own element when the native scene of that kind drew it.
     */
    @Inject(method = "extractScoreboardSidebar", at = @At("HEAD"), cancellable = true)
    private void nativeScoreboard(final GuiGraphicsExtractor graphics, final DeltaTracker delta, final CallbackInfo ci) {
        if (BedrockHudOverlays.draw(NativeHudPayload.Kind.SCOREBOARD, graphics, delta)) ci.cancel();
    }

    @Inject(method = "extractChat", at = @At("HEAD"), cancellable = true)
    private void nativeChat(final GuiGraphicsExtractor graphics, final DeltaTracker delta, final CallbackInfo ci) {
        // A false result lets the game's chat draw as usual.
        if (BedrockHudOverlays.draw(NativeHudPayload.Kind.CHAT, graphics, delta)) ci.cancel();
    }

    @Inject(method = "extractTitle", at = @At("HEAD"), cancellable = true)
    private void nativeTitle(final GuiGraphicsExtractor graphics, final DeltaTracker delta, final CallbackInfo ci) {
        if (BedrockHudOverlays.draw(NativeHudPayload.Kind.TITLE, graphics, delta)) ci.cancel();
    }

    @Inject(method = "extractOverlayMessage", at = @At("HEAD"), cancellable = true)
    private void nativeActionbar(final GuiGraphicsExtractor graphics, final DeltaTracker delta, final CallbackInfo ci) {
        if (BedrockHudOverlays.draw(NativeHudPayload.Kind.ACTIONBAR, graphics, delta)) ci.cancel();
    }
}
