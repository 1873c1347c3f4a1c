/*
 * Replaces the waypoint check that the HUD uses to pick its next contextual bar with the Bedrock
 * locator bar's answer, which also takes game mode and experience into account.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.viaversion.viafabricplus.bedrock.hud.BedrockLocatorBar;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets the Bedrock locator bar decide whether the HUD's contextual bar shows the locator bar.
 */
@Mixin(Hud.class)
public abstract class MixinBedrockLocatorBarState {

    @ModifyExpressionValue(method = "nextContextualInfoState", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/client/waypoints/ClientWaypointManager;hasWaypoints()Z"))
    private boolean bedrockWaypoints(final boolean original) {
        final LocalPlayer player = Minecraft.getInstance().player;
        // The game's own answer, creative mode, the experience level and the progress toward the
        // next level are all handed over. The locator bar makes the decision.
        return BedrockLocatorBar.hasWaypoints(original, player.isCreative(), player.experienceLevel, player.experienceProgress);
    }
}
