// Stand-in for the game's client class PictureInPictureRenderer (plain).
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;

public abstract class PictureInPictureRenderer<T> {
    protected final MultiBufferSource.BufferSource bufferSource;

    protected PictureInPictureRenderer(final MultiBufferSource.BufferSource bufferSource) {
        this.bufferSource = bufferSource;
    }

    protected abstract void renderToTexture(T state, PoseStack poses);
}
