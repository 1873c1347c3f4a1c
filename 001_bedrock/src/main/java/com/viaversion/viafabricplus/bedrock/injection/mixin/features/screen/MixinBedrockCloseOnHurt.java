package com.viaversion.viafabricplus.bedrock.injection.mixin.features.screen;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A native UI screen whose scene asks for it closes when the player loses health.
 */
@Mixin(LocalPlayer.class)
public abstract class MixinBedrockCloseOnHurt {

    @Inject(method = "hurtTo", at = @At("HEAD"))
    private void closeOnPlayerHurt(final float health, final CallbackInfo ci) {
        // Only a drop in health is a hurt; healing and unchanged health keep the screen.
        if (health >= ((LocalPlayer) (Object) this).getHealth()) return;
        final Screen screen = Minecraft.getInstance().gui.screen();
        if (screen instanceof NativeUiScreen nativeScreen && nativeScreen.closeOnPlayerHurt()) screen.onClose();
    }
}
