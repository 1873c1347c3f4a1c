/*
 * The style is written onto each item's render state when the item is extracted, and read back
 * here when the item is blitted from the item atlas. The blit state the game has just built is
 * replaced by whatever the style's apply step returns.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockGuiItemStyle;
import com.viaversion.viafabricplus.bedrock.screen.container.NativeInventoryItemStyle;

import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.gui.render.state.GuiItemRenderState;
import net.minecraft.client.renderer.state.gui.BlitRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Draws an item from the item atlas with the style it was extracted with.
 */
@Mixin(GuiRenderer.class)
public abstract class MixinBedrockGuiItemBlit {

    @ModifyExpressionValue(method = "submitBlitFromItemAtlas", at = @At(value = "NEW", target = "Lnet/minecraft/client/renderer/state/gui/BlitRenderState;"))
    private BlitRenderState styleItem(final BlitRenderState blit, @Local(argsOnly = true) final GuiItemRenderState item) {
        // The cast works because the item render state class carries the style through a mixin. An
        // item whose style was never set keeps the NORMAL default.
        return NativeInventoryItemStyle.apply(blit, ((IBedrockGuiItemStyle) item).stackanvil$itemStyle());
    }
}
