/*
 * The GUI graphics holds one current item style, which a native screen sets around its item draws.
 * Each item submitted while a style is set gets that style on its render state, so the style
 * travels with the item to the atlas blit. The value stays until the setter is called again.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockGuiItemStyle;
import com.viaversion.viafabricplus.bedrock.screen.container.NativeInventoryItemStyle;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.state.GuiItemRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Gives the GUI graphics the item style that native inventory screens set around their item draws,
 * and hands it to each item extracted while it is set.
 */
@Mixin(GuiGraphicsExtractor.class)
public abstract class MixinBedrockGuiItemStyle implements IBedrockGuiItemStyle {

    /**
     * Starts as NORMAL, so items drawn before any style is set get the plain style.
     */
    @Unique
    private NativeInventoryItemStyle bedrockItemStyle = NativeInventoryItemStyle.NORMAL;

    @Override
    public NativeInventoryItemStyle stackanvil$itemStyle() {
        return this.bedrockItemStyle;
    }

    @Override
    public void stackanvil$itemStyle(final NativeInventoryItemStyle style) {
        this.bedrockItemStyle = style;
    }

    /**
     * Runs just before the item state is submitted, while both the graphics and the item state are
     * at hand. The style is copied at this moment, so later changes to the current style do not
     * reach items already submitted.
     */
    @ModifyArg(method = "item", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/render/state/GuiRenderState;submitItem(Lnet/minecraft/client/gui/render/state/GuiItemRenderState;)V"))
    private GuiItemRenderState styleItem(final GuiItemRenderState item) {
        ((IBedrockGuiItemStyle) item).stackanvil$itemStyle(this.bedrockItemStyle);
        // Returns the same instance; only its style field has changed.
        return item;
    }
}
