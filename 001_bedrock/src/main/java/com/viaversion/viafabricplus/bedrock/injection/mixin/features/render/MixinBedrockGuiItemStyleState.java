/*
 * Stores the style for each item: the GUI graphics writes it at submission, and the atlas blit
 * reads it through the same accessor interface.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockGuiItemStyle;
import com.viaversion.viafabricplus.bedrock.screen.container.NativeInventoryItemStyle;

import net.minecraft.client.gui.render.state.GuiItemRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Carries the item style an item was extracted with to where the item is drawn.
 */
@Mixin(GuiItemRenderState.class)
public abstract class MixinBedrockGuiItemStyleState implements IBedrockGuiItemStyle {

    /**
     * NORMAL by default, so an item state the graphics never stamped still gives the blit a style
     * it can apply.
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
}
