/*
 * Offers the sidebar to the Bedrock card renderer before the game draws it. The game's sidebar is
 * skipped only when the native-sidebar setting is active and the renderer reports that it drew; if
 * either check fails, the game draws its own sidebar. The game's score ordering comparator is
 * shadowed and passed on, so the card orders entries the same way.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.render.hud.BedrockScoreboardRenderer;

import java.util.Comparator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the sidebar objective as a Bedrock card in place of the game's sidebar when the native
 * sidebar is on and the card was drawn.
 */
@Mixin(Hud.class)
public abstract class MixinBedrockScoreboardSidebar {
    @Shadow @Final private static Comparator<PlayerScoreEntry> SCORE_DISPLAY_ORDER;

    @Inject(method = "displayScoreboardSidebar", at = @At("HEAD"), cancellable = true)
    private void viaFabricPlusBedrock$nativeSidebar(final GuiGraphicsExtractor graphics, final Objective objective, final CallbackInfo ci) {
        final Minecraft minecraft = Minecraft.getInstance();
        // The setting is checked first, so the renderer is not called at all while the setting is
        // off.
        if (ViaFabricPlusBedrock.impl().settings().nativeSidebar().isActive()
                && BedrockScoreboardRenderer.render(minecraft, graphics, minecraft.font, objective, SCORE_DISPLAY_ORDER)) {
            ci.cancel();
        }
    }
}
