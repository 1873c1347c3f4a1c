/*
 * Player renderer for Bedrock skins. It installs a given PlayerModel, adds one persona layer per
 * extra surface and then a costume layer, draws the body with a cached cutout material built from
 * the skin texture, and lifts crouching players that carry Bedrock animation data. First-person
 * hands go through submitHand, which asks BedrockPlayerSkins whether the arm and sleeve are shown.
 * It then submits the arm with the native material and lets each persona layer draw its own hand
 * part.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

final class BedrockPlayerRenderer extends AvatarRenderer<AbstractClientPlayer> {
    /**
     * Render types created so far, keyed by texture and nether-lighting flag; one entry is added
     * per distinct key.
     */
    private final Map<MaterialKey, RenderType> nativeMaterials = new HashMap<>();
    private final List<BedrockPersonaLayer> personaLayers = new ArrayList<>();

    BedrockPlayerRenderer(
            final EntityRendererProvider.Context context, final PlayerModel model, final boolean slim, final List<Surface> surfaces
    ) {
        super(context, slim);
        // The supplied model replaces the one the superclass set up; layers are then added in
        // surface order, followed by the costume layer.
        this.model = model;
        for (final var surface : surfaces) {
            final var layer = new BedrockPersonaLayer(this, surface.model(), surface.texture());
            personaLayers.add(layer);
            addLayer(layer);
        }
        addLayer(new BedrockPlayerCostumeLayer(this));
    }

    @Override
    public Identifier getTextureLocation(final AvatarRenderState state) {
        return state.skin.body().texturePath();
    }

    @Override
    protected RenderType getRenderType(
            final AvatarRenderState state, final boolean visible, final boolean translucent, final boolean glowing
    ) {
        // A null render type is returned whenever BedrockPlayerSkins reports the server hides the
        // body.
        if (!BedrockPlayerSkins.serverBodyVisible(state)) return null;
        return usesNativeMaterial(state, visible, translucent)
                ? BedrockActorRenderTypes.forPlayer(nativeMaterial(getTextureLocation(state)))
                : super.getRenderType(state, visible, translucent, glowing);
    }

    static boolean usesNativeMaterial(final AvatarRenderState state, final boolean visible, final boolean translucent) {
        // Translucent, invisible and spectator players keep the vanilla render type.
        return visible && !translucent && !state.isSpectator;
    }

    @Override
    public Vec3 getRenderOffset(final AvatarRenderState state) {
        // At scale 1.0 the lift is 2 / 16 = 0.125 blocks, added on top of the superclass offset.
        final var offset = super.getRenderOffset(state);
        // Crouching players with a Bedrock pose or body visibility are lifted by two model pixels.
        return state.isCrouching && state instanceof final BedrockPlayerAnimationState nativeState
                && (!nativeState.bedrockAnimationPose().isEmpty() || nativeState.bedrockBodyVisibility().specified())
                ? offset.add(0, state.scale * 2 / 16.0d, 0) : offset;
    }

    public void renderRightHand(
            final PoseStack poseStack, final SubmitNodeCollector collector, final int packedLight, final Identifier skinTexture, final boolean hasSleeve
    ) {
        submitHand(poseStack, collector, packedLight, skinTexture, true, hasSleeve);
    }

    public void renderLeftHand(
            final PoseStack poseStack, final SubmitNodeCollector collector, final int packedLight, final Identifier skinTexture, final boolean hasSleeve
    ) {
        submitHand(poseStack, collector, packedLight, skinTexture, false, hasSleeve);
    }

    private void submitHand(
            final PoseStack poseStack,
            final SubmitNodeCollector collector,
            final int packedLight,
            final Identifier skinTexture,
            final boolean right,
            final boolean hasSleeve
    ) {
        final var visibility = BedrockPlayerSkins.firstPersonHand(skinTexture, right, hasSleeve);
        // Nothing is submitted when both arm and sleeve are hidden.
        if (!visibility.arm() && !visibility.sleeve()) return;
        // The arm part is still submitted for its sleeve when only the arm itself is hidden.
        final var arm = BedrockPersonaLayer.prepareHand((PlayerModel) model, right, visibility.sleeve());
        // skipDraw is set on every call, so an arm hidden earlier is shown again once visibility
        // allows it.
        arm.skipDraw = !visibility.arm();
        collector.submitModelPart(arm, poseStack, nativeMaterial(skinTexture), packedLight, OverlayTexture.NO_OVERLAY, null);
        // Each persona layer receives the same sleeve visibility as the base arm.
        for (final var layer : personaLayers) layer.submitHand(poseStack, collector, packedLight, right, visibility.sleeve());
    }

    /**
     * Cutout material for the skin texture, cached per texture and nether-lighting state.
     */
    private RenderType nativeMaterial(final Identifier texture) {
        // The nether-lighting state is read on each call, so a change selects or creates a
        // different cached entry instead of reusing the old type.
        final var key = new MaterialKey(texture, BedrockActorRenderTypes.usesNetherLighting());
        return nativeMaterials.computeIfAbsent(key, material -> BedrockActorRenderTypes.create(
                List.of(material.texture()),
                BedrockActorMaterialDefinitions.Material.CUTOUT,
                false,
                1.0f,
                BedrockActorUvTransform.IDENTITY,
                material.netherLighting()
        ));
    }

    private record MaterialKey(Identifier texture, boolean netherLighting) {
    }

    /**
     * An extra model drawn by one persona layer, with the texture it uses.
     */
    record Surface(PlayerModel model, Identifier texture) {
    }
}
