/*
 * Draws an extra player model with its own texture over an avatar, posed from the same render
 * state as the body. submit draws the whole model for a visible avatar. submitHand draws one reset
 * arm for the first-person hand. Both submit at collector order 1 and use a cutout render type.
 * That render type is built once for each value of the nether-lighting flag and cached in the
 * types map.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/**
 * An animated persona surface (such as a blinking face) drawn over the player with its own model
 * and texture, posed from the same state as the body.
 */
final class BedrockPersonaLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    private final PlayerModel model;
    private final Identifier texture;
    private final Map<Boolean, RenderType> types = new HashMap<>();

    BedrockPersonaLayer(final BedrockPlayerRenderer renderer, final PlayerModel model, final Identifier texture) {
        super(renderer);
        this.model = model;
        this.texture = texture;
    }

    @Override
    public void submit(final PoseStack poses, final SubmitNodeCollector nodes, final int lightCoords, final AvatarRenderState state,
                       final float yRot, final float xRot) {
        // Returns early for invisible avatars and when the server hides the body, so this surface
        // is only drawn while the body is.
        if (state.isInvisible || !BedrockPlayerSkins.serverBodyVisible(state)) return;
        // The layer owns a separate model, so it must be posed from this state before submitting,
        // or it would draw the previous avatar's pose.
        this.model.setupAnim(state);
        nodes.order(1).submitModel(this.model, state, poses, renderType(), lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
    }

    /**
     * Resets the model and shows one arm, with or without its sleeve, at rest for the first-person
     * hand.
     */
    static ModelPart prepareHand(final PlayerModel model, final boolean right, final boolean sleeve) {
        // resetPose clears any pose left by the last full-body draw, so the arm is submitted at
        // rest.
        model.resetPose();
        final ModelPart arm = right ? model.rightArm : model.leftArm;
        arm.visible = true;
        // The arm needs visible set and skipDraw cleared to draw. Only the chosen side's sleeve
        // visibility is changed here.
        arm.skipDraw = false;
        (right ? model.rightSleeve : model.leftSleeve).visible = sleeve;
        return arm;
    }

    void submitHand(final PoseStack poses, final SubmitNodeCollector collector, final int lightCoords, final boolean right, final boolean sleeve) {
        // Passes null as the last submit argument, where submit passes the state's outline colour.
        collector.order(1).submitModelPart(prepareHand(this.model, right, sleeve), poses, renderType(), lightCoords, OverlayTexture.NO_OVERLAY, null);
    }

    private RenderType renderType() {
        // Keyed by usesNetherLighting at draw time, so switching lighting builds at most one more
        // type. It uses the single texture, full alpha and the identity UV transform.
        return this.types.computeIfAbsent(BedrockActorRenderTypes.usesNetherLighting(), nether -> BedrockActorRenderTypes.create(
                List.of(this.texture), BedrockActorMaterialDefinitions.Material.CUTOUT, false, 1.0F, BedrockActorUvTransform.IDENTITY, nether));
    }
}
