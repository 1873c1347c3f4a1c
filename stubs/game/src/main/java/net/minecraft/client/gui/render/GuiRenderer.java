// Stand-in for the game's client class GuiRenderer (plain): only the blit of an item from the item atlas.
package net.minecraft.client.gui.render;

import net.minecraft.client.gui.render.state.GuiItemRenderState;
import net.minecraft.client.gui.render.state.GuiRenderState;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.BlitRenderState;

public class GuiRenderer {
    private final GuiRenderState renderState;

    public GuiRenderer(final GuiRenderState renderState) {
        this.renderState = renderState;
    }

    private void submitBlitFromItemAtlas(final GuiItemRenderState item, final float u, final float v, final int size, final int atlasSize) {
        final float step = (float) size / atlasSize;
        this.renderState.addGuiElement(new BlitRenderState(RenderPipelines.GUI_TEXTURED, TextureSetup.noTexture(), item.pose(), item.x(), item.y(),
                item.x() + 16, item.y() + 16, u, u + step, v, v - step, -1, item.scissorArea(), null));
    }
}
