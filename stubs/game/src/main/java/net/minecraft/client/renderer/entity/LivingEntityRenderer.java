// Stand-in for the game's client class LivingEntityRenderer (plain).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import org.jspecify.annotations.Nullable;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends Model<? super S>> extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(final EntityRendererProvider.Context context, final M model, final float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    protected final boolean addLayer(final RenderLayer<S, M> layer) {
        return this.layers.add(layer);
    }

    @Override
    public M getModel() {
        return this.model;
    }

    public abstract Identifier getTextureLocation(S state);

    protected @Nullable RenderType getRenderType(final S state, final boolean visible, final boolean translucent, final boolean glowing) {
        final Identifier texture = this.getTextureLocation(state);
        if (translucent) return RenderTypes.entityTranslucent(texture);
        if (visible) return this.model.renderType(texture);
        return null;
    }

    @Override
    public void extractRenderState(final T entity, final S state, final float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        state.yRot = entity.getYRot();
        state.xRot = entity.getXRot();
        state.deathTime = entity.deathTime > 0 ? entity.deathTime + partialTicks : 0.0F;
        state.scale = entity.getScale();
    }

    @Override
    public void submit(final S state, final PoseStack poses, final SubmitNodeCollector nodes, final CameraRenderState camera) {
        // No rotation, scale or model flip is applied; the game turns the pose by body yaw, scales
        // it and flips the model.
        poses.pushPose();
        final RenderType renderType = this.getRenderType(state, !state.isInvisible, false, false);
        // Always NO_OVERLAY; the game tints hurt entities through the overlay.
        if (renderType != null) nodes.submitModel(this.model, state, poses, renderType, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
        for (final RenderLayer<S, M> layer : this.layers) layer.submit(poses, nodes, state.lightCoords, state, state.yRot, state.xRot);
        poses.popPose();
        super.submit(state, poses, nodes, camera);
    }
}
