package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockGuiItemStyle;
import com.viaversion.viafabricplus.bedrock.screen.container.NativeInventoryItemStyle;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Gives the GUI graphics the item style that native inventory screens set around their item draws.
 */
@Mixin(GuiGraphicsExtractor.class)
public abstract class MixinBedrockGuiItemStyle implements IBedrockGuiItemStyle {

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
