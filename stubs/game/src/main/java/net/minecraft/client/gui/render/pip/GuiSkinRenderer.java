// Stand-in for the game's client class GuiSkinRenderer (plain): only the draw of the skin's model.
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.state.gui.pip.GuiSkinRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;

public class GuiSkinRenderer extends PictureInPictureRenderer<GuiSkinRenderState> {
    public GuiSkinRenderer(final MultiBufferSource.BufferSource bufferSource) {
        super(bufferSource);
    }

    @Override
    protected void renderToTexture(final GuiSkinRenderState state, final PoseStack poses) {
        // Draws with no pose transform or lighting setup, unlike the game.
        state.playerModel().renderToBuffer(poses, this.bufferSource.getBuffer(state.playerModel().renderType(state.texture())), 15728880, OverlayTexture.NO_OVERLAY);
        this.bufferSource.endBatch();
    }
}
