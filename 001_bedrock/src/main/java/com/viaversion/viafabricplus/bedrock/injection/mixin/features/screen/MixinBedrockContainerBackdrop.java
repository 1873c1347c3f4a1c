/*
 * Cancels Screen.extractTransparentBackground at its start for container screens on a Bedrock
 * connection. The mixin targets Screen because the method is declared there, and a runtime type
 * check narrows it to AbstractContainerScreen subclasses; every other screen keeps its backdrop.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.screen;

import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public abstract class MixinBedrockContainerBackdrop {

    @Inject(method = "extractTransparentBackground", at = @At("HEAD"), cancellable = true, require = 1)
    private void keepWorldUndimmed(final GuiGraphicsExtractor graphics, final CallbackInfo ci) {
        // container screens on Bedrock connections skip the dimmed background
        if ((Object) this instanceof AbstractContainerScreen && BedrockInputPermissions.isBedrockConnection()) {
            ci.cancel();
        }
    }
}
