package com.viaversion.viafabricplus.bedrock.injection.mixin.features.inventory;

import com.viaversion.viafabricplus.bedrock.screen.container.BedrockNativeContainers;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips rendering a screen while {@link BedrockNativeContainers} is still awaiting the contents for it. */
@Mixin(Screen.class)
public abstract class MixinNativeContainerAwaitingContents {

    /**
     * Cancelling at HEAD skips the whole frame for the screen, tooltips and subtitles included.
     * Nothing of the ordinary menu shows until the contents arrive.
     */
    @Inject(method = "extractRenderStateWithTooltipAndSubtitles", at = @At("HEAD"), cancellable = true)
    private void viaFabricPlusBedrock$hideOrdinaryMenuWhileNativeAwaitsContents(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta, final CallbackInfo ci) {
        // Every screen renders through here with itself as `this`, so one check covers them all.
        if (BedrockNativeContainers.awaitingContents((Screen) (Object) this)) {
            // Checked again on every frame, so rendering resumes as soon as the wait ends.
            ci.cancel();
        }
    }
}
