package com.viaversion.viafabricplus.bedrock.injection.mixin.features.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.state.GuiRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read accessor for the render state the graphics extract into, so own elements can be added to it.
 */
@Mixin(GuiGraphicsExtractor.class)
public interface GuiGraphicsExtractorAccess {
    @Accessor("guiRenderState")
    GuiRenderState bedrockGuiState();
}
