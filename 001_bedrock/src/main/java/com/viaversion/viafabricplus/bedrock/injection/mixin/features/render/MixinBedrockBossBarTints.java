package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.render.BedrockBossBarTints;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws a boss bar that the server tinted with the white bar sprites in its tint. Bars without a
 * tint keep the game's drawing.
 */
@Mixin(BossHealthOverlay.class)
public abstract class MixinBedrockBossBarTints {

    @Inject(method = "drawBar(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IILnet/minecraft/world/BossEvent;)V", at = @At("HEAD"), cancellable = true)
    private void drawTinted(final GuiGraphicsExtractor graphics, final int x, final int y, final BossEvent event, final CallbackInfo ci) {
        final Integer tint = BedrockBossBarTints.argb(event.getId());
        if (tint == null) {
            return;
        }

        // The background spans the whole 182 pixels; the progress covers the bar's share of it.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, BedrockBossBarTints.BACKGROUND, 182, 5, 0, 0, x, y, 182, 5, tint);
        final int progress = Mth.lerpDiscrete(event.getProgress(), 0, 182);
        if (progress > 0) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, BedrockBossBarTints.PROGRESS, 182, 5, 0, 0, x, y, progress, 5, tint);
        }
        ci.cancel();
    }
}
