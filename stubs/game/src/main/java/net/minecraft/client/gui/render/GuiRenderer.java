// Stand-in for the game's client class GuiRenderer (plain): only the item atlas scale and the blit of an item from it.
package net.minecraft.client.gui.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.state.GuiItemRenderState;
import net.minecraft.client.gui.render.state.GuiRenderState;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.BlitRenderState;

public class GuiRenderer {
    private final GuiRenderState renderState;

    public GuiRenderer(final GuiRenderState renderState) {
        this.renderState = renderState;
    }

    private int getGuiScaleInvalidatingItemAtlasIfChanged() {
        // Unlike the game, never invalidates the atlas when the scale changes.
        return Minecraft.getInstance().getWindow().getGuiScale();
    }

    private void submitBlitFromItemAtlas(final GuiItemRenderState item, final float u, final float v, final int size, final int atlasSize) {
        final float step = (float) size / atlasSize;
        // Binds no texture, not the atlas.
        this.renderState.addGuiElement(new BlitRenderState(RenderPipelines.GUI_TEXTURED, TextureSetup.noTexture(), item.pose(), item.x(), item.y(),
                item.x() + 16, item.y() + 16, u, u + step, v, v - step, -1, item.scissorArea(), null));
    }
}
