package com.viaversion.viafabricplus.bedrock.injection.mixin.features.screen;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.viaversion.viafabricplus.bedrock.screen.death.BedrockDeathScreenKeys;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * When the mouse is grabbed again after a screen closed, the game restores the keys still held.
 * The first restore after the death screen closed is skipped.
 */
@Mixin(MouseHandler.class)
public abstract class MixinBedrockHeldKeys {

    @WrapWithCondition(method = "grabMouse", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/KeyMapping;setAll()V"))
    private boolean restoreHeldKeys() {
        return BedrockDeathScreenKeys.restoresHeldKeys();
    }
}
