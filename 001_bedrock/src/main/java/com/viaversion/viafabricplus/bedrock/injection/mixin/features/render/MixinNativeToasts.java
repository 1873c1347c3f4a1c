/*
 * Draws the native toast and matchmaking HUD overlays in the same GUI extraction pass, after the
 * vanilla toasts.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockHudOverlays;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeHudPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.ToastManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ToastManager.class)
public abstract class MixinNativeToasts {

    /**
     * require = 1 makes mixin fail if this injection cannot be applied. TOAST is drawn before
     * MATCHMAKING, and both use the client's current delta tracker.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"), require = 1)
    private void nativeToast(final GuiGraphicsExtractor guiGraphics, final CallbackInfo ci) {
        BedrockHudOverlays.draw(NativeHudPayload.Kind.TOAST, guiGraphics, Minecraft.getInstance().getDeltaTracker());
        BedrockHudOverlays.draw(NativeHudPayload.Kind.MATCHMAKING, guiGraphics, Minecraft.getInstance().getDeltaTracker());
    }
}
