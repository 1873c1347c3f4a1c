package com.viaversion.viafabricplus.bedrock.injection.mixin.features.inventory;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.viaversion.viafabricplus.bedrock.screen.container.NativeInventoryItemShading;

import net.minecraft.client.gui.render.GuiRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The GUI item atlas is drawn at the native UI scale while native item shading is active.
 */
@Mixin(GuiRenderer.class)
public abstract class MixinNativeGuiItemAtlasScale {

    /**
     * The window's scale is replaced where it is read, so a change of the atlas scale also
     * invalidates the atlas.
     */
    @ModifyExpressionValue(
        method = "getGuiScaleInvalidatingItemAtlasIfChanged",
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/platform/Window;getGuiScale()I")
    )
    private int nativeAtlasScale(final int javaScale) {
        return NativeInventoryItemShading.atlasScale(javaScale);
    }
}
