/*
 * Swaps the lighting entry that GuiEntityRenderer hands to Lighting.setupFor while it renders a
 * GUI entity to its texture.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.platform.Lighting;
import com.viaversion.viafabricplus.bedrock.screen.container.NativeEquipmentPreview;

import net.minecraft.client.gui.render.pip.GuiEntityRenderer;
import net.minecraft.client.renderer.state.gui.pip.GuiEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * The smithing screen's armor-stand preview is lit as the native screen lights it; every other GUI
 * entity keeps the game's lighting.
 */
@Mixin(GuiEntityRenderer.class)
public abstract class MixinNativeEquipmentPreviewLighting {

    /**
     * ModifyArg changes only the entry argument, and the setup call itself still runs.
     */
    @ModifyArg(method = "renderToTexture", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/platform/Lighting;setupFor(Lcom/mojang/blaze3d/platform/Lighting$Entry;)V"))
    private Lighting.Entry previewLighting(final Lighting.Entry entry, @Local(argsOnly = true) final GuiEntityRenderState state) {
        // NativeEquipmentPreview receives the inner entity render state together with the entry
        // the game chose, and the value it returns becomes the entry actually used.
        return NativeEquipmentPreview.lighting(state.renderState(), entry);
    }
}
