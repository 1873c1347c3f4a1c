/*
 * Both hooks run at the head of the game's locator bar extraction and check the same active flag,
 * so the background and the icons switch together. When the flag is active, the Bedrock versions
 * draw and the game's code is skipped; otherwise the game draws as usual.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.hud.BedrockLocatorBar;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.contextualbar.LocatorBarRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While the Bedrock locator bar has a snapshot and its textures, it draws in place of the game's
 * locator bar.
 */
@Mixin(LocatorBarRenderer.class)
public abstract class MixinBedrockLocatorBar {

    @Inject(method = "extractBackground", at = @At("HEAD"), cancellable = true)
    private void bedrockBackground(final GuiGraphicsExtractor graphics, final DeltaTracker delta, final CallbackInfo ci) {
        // When inactive, returns without cancelling, so the game's background still draws.
        if (!BedrockLocatorBar.active()) return;
        BedrockLocatorBar.background(graphics);
        ci.cancel();
    }

    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void bedrockIcons(final GuiGraphicsExtractor graphics, final DeltaTracker delta, final CallbackInfo ci) {
        if (!BedrockLocatorBar.active()) return;
        // The icons get the delta tracker; the background does not.
        BedrockLocatorBar.icons(graphics, delta);
        ci.cancel();
    }
}
