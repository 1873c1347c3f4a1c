/*
 * Hooks the end of the HUD's render-state extraction and hands the same graphics extractor to two
 * Bedrock drawers, one after the other.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockSoundCaptions;
import com.viaversion.viafabricplus.bedrock.hud.BedrockStatusLines;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws the Bedrock position and days-played lines and the captions of the Bedrock sounds over the HUD. */
@Mixin(Hud.class)
public abstract class MixinBedrockStatusLines {

    /**
     * Injecting at TAIL means these elements are added after every game HUD element of the frame.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void bedrockStatusLines(final GuiGraphicsExtractor graphics, final DeltaTracker delta, final CallbackInfo ci) {
        BedrockStatusLines.draw(graphics);
        // Captions are extracted after the status lines, so they are added later in the same pass.
        BedrockSoundCaptions.draw(graphics);
    }
}
