/*
 * Draws the attachable surfaces stored on a player's render state over its body. The parent
 * model's deformations and bone matrices are read once per submit. Each surface then gets a Draw
 * carrying those maps together with its own bindings, selection and pose, so every attachable
 * follows the posed body bones.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;

/**
 * Draws the native attachables extracted for a player over its body, bound to the bones of the
 * renderer's posed model.
 */
public final class BedrockPlayerAttachableLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    public BedrockPlayerAttachableLayer(final RenderLayerParent<AvatarRenderState, PlayerModel> renderer) {
        super(renderer);
    }

    @Override
    public void submit(final PoseStack poses, final SubmitNodeCollector nodes, final int lightCoords, final AvatarRenderState state,
                       final float yRot, final float xRot) {
        // The cast requires the render state to implement BedrockPlayerAttachables.State. An empty
        // list returns before any matrices are computed.
        final List<BedrockPlayerAttachables.Surface> surfaces = ((BedrockPlayerAttachables.State) state).bedrockAttachables();
        if (surfaces.isEmpty()) return;
        final PlayerModel owner = getParentModel();
        // These are read from the parent model as it stands at this submit, after posing, and are
        // shared by every surface drawn below.
        final Map<String, Matrix4f> deformations = BedrockAnimatedModel.deformations(owner);
        final Map<String, Matrix4f> bones = BedrockAnimatedModel.boneMatrices(owner);
        for (final BedrockPlayerAttachables.Surface surface : surfaces) {
            // Each surface is submitted at order 1. Its light coords are adjusted by the
            // selection's ignoreLighting flag.
            nodes.order(1).submitModel(surface.model(), new BedrockPlayerAttachables.Draw(
                            deformations, bones, surface.bindings(), surface.selection(), surface.pose()),
                    poses, surface.renderType(), BedrockActorRenderTypes.lightCoords(lightCoords, surface.selection().ignoreLighting()),
                    OverlayTexture.NO_OVERLAY, state.outlineColor);
        }
    }
}
