/*
 * Swaps the player model that the skin widget renders into its texture for a Bedrock preview model
 * whenever one exists for the skin texture being shown. The change is made only at the wrapped
 * renderToBuffer call. The lookup by state.texture() picks either the Bedrock model or the
 * original call, and the extra surfaces are drawn right after, into the same pose stack.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerSkins;

import net.minecraft.client.gui.render.pip.GuiSkinRenderer;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.state.gui.pip.GuiSkinRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Skin screens draw a Bedrock skin preview with its own geometry and animated surfaces instead of
 * the game's player model. Other skins keep the game's model.
 */
@Mixin(GuiSkinRenderer.class)
public abstract class MixinBedrockSkinPreview extends PictureInPictureRenderer<GuiSkinRenderState> {
    private MixinBedrockSkinPreview(final MultiBufferSource.BufferSource bufferSource) {
        super(bufferSource);
    }

    /**
     * Wraps the player model's draw inside renderToTexture. The render state is captured from the
     * method's own arguments, so the skin texture is known here.
     */
    @WrapOperation(
        method = "renderToTexture",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/player/PlayerModel;renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;II)V")
    )
    private void previewModel(final PlayerModel model, final PoseStack poses, final VertexConsumer vertices, final int light, final int overlay,
                              final Operation<Void> original, @Local(argsOnly = true) final GuiSkinRenderState state) {
        final Model.Simple preview = BedrockPlayerSkins.previewModel(state.texture());
        // There is no Bedrock preview for this texture, so the game's player model draws exactly
        // as it would without the wrap.
        if (preview == null) {
            original.call(model, poses, vertices, light, overlay);
            return;
        }
        preview.renderToBuffer(poses, vertices, light, overlay);
        // Surfaces are posed by the previewModel call above and each draws with its own texture.
        for (final BedrockPlayerSkins.PreviewSurface surface : BedrockPlayerSkins.previewSurfaces(state.texture())) {
            // Each surface takes its own buffer from the renderer's buffer source, because its
            // render type comes from its texture and not from the vertices handed to the wrapped
            // call. Light and overlay are the same as for the body.
            surface.model().renderToBuffer(poses, this.bufferSource.getBuffer(surface.model().renderType(surface.texture())), light, overlay);
        }
    }
}
