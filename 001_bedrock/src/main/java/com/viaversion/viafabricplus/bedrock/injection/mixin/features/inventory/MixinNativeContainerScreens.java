package com.viaversion.viafabricplus.bedrock.injection.mixin.features.inventory;

import com.viaversion.viafabricplus.bedrock.inventory.BedrockCartographyContext;
import com.viaversion.viafabricplus.bedrock.screen.container.BedrockNativeContainers;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Screen changes the native inventory screens follow: a player inventory screen waits for the
 * translator's ready answer before it shows, an installed screen is reported, and a cartography
 * screen whose state came first gives way to the Bedrock one.
 */
@Mixin(Gui.class)
public abstract class MixinNativeContainerScreens {

    @Inject(method = "setScreen", at = @At("HEAD"), cancellable = true)
    private void holdPlayerInventory(final Screen screen, final CallbackInfo ci) {
        if (screen != null && !BedrockNativeContainers.admitPlayerScreen(screen)) ci.cancel();
    }

    @Inject(method = "setScreen", at = @At("TAIL"))
    private void reportInstalledScreen(final Screen screen, final CallbackInfo ci) {
        if (screen == null) return;
        BedrockNativeContainers.screenInstalled(screen);
        BedrockCartographyContext.opened(screen);
        BedrockNativeContainers.playerScreenInstalled(screen);
    }
}
