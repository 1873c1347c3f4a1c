// Stand-in for the game's client class GuiEntityRenderer (plain): only the lighting the entity is drawn with.
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.state.gui.pip.GuiEntityRenderState;

public class GuiEntityRenderer extends PictureInPictureRenderer<GuiEntityRenderState> {
    public GuiEntityRenderer(final MultiBufferSource.BufferSource bufferSource) {
        super(bufferSource);
    }

    @Override
    protected void renderToTexture(final GuiEntityRenderState state, final PoseStack poses) {
        Minecraft.getInstance().gameRenderer.getLighting().setupFor(Lighting.Entry.ENTITY_IN_UI);
    }
}
