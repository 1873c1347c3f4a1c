/*
 * Submits each costume surface chosen for an avatar as its own model draw. The list index sets the
 * collector order, so later surfaces are submitted at higher orders. Each surface's Draw carries
 * the avatar state and that surface's bone visibility.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Draws the server costume surfaces chosen for a player over its body, in selection order.
 */
final class BedrockPlayerCostumeLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    BedrockPlayerCostumeLayer(final BedrockPlayerRenderer renderer) {
        super(renderer);
    }

    @Override
    public void submit(final PoseStack poses, final SubmitNodeCollector nodes, final int lightCoords, final AvatarRenderState state,
                       final float yRot, final float xRot) {
        // An empty surface list submits nothing.
        final var surfaces = BedrockPlayerSkins.costumes(state);
        for (int order = 0; order < surfaces.size(); order++) {
            final BedrockPlayerSkins.CostumeSurface surface = surfaces.get(order);
            // The order is index plus one: surface 0 goes at order 1 and surface 2 at order 3.
            nodes.order(order + 1).submitModel(surface.model(), new BedrockPlayerCostumeModel.Draw(state, surface.visibility()), poses,
                    surface.renderType(), BedrockActorRenderTypes.lightCoords(lightCoords, surface.ignoreLighting()),
                    OverlayTexture.NO_OVERLAY, state.outlineColor);
        }
    }
}
