// Stand-in for the game's client class EntityRenderer (plain).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    private final Font font;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(final EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }

    public abstract S createRenderState();

    public final S createRenderState(final T entity, final float partialTicks) {
        final S state = this.createRenderState();
        this.extractRenderState(entity, state, partialTicks);
        return state;
    }

    public void extractRenderState(final T entity, final S state, final float partialTicks) {
        state.entityType = entity.getType();
        // Current position, with no interpolation from the last tick by partialTicks as in the
        // game.
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.isInvisible = entity.isInvisible();
        state.ageInTicks = entity.tickCount + partialTicks;
        state.lightCoords = this.getPackedLightCoords(entity, partialTicks);
        state.shadowRadius = this.getShadowRadius(state);
        state.nameTag = this.shouldShowName(entity, state.distanceToCameraSq) ? entity.getDisplayName() : null;
    }

    protected boolean shouldShowName(final T entity, final double distanceToCameraSq) {
        // The game also shows the name when the entity's shouldShowName is true.
        return entity.hasCustomName() && entity == this.entityRenderDispatcher.crosshairPickEntity;
    }

    public boolean shouldRender(final T entity, final Frustum frustum, final double camX, final double camY, final double camZ, final float partialTick) {
        // Frustum test only; the game first drops entities beyond their render distance.
        return frustum.isVisible(entity.getBoundingBox().inflate(0.5, 0.5, 0.5));
    }

    protected float getShadowRadius(final S state) {
        return this.shadowRadius;
    }

    public Vec3 getRenderOffset(final S state) {
        return Vec3.ZERO;
    }

    public final int getPackedLightCoords(final T entity, final float partialTicks) {
        final BlockPos pos = entity.blockPosition();
        return LightCoordsUtil.pack(this.getBlockLightLevel(entity, pos), this.getSkyLightLevel(entity, pos));
    }

    protected int getSkyLightLevel(final T entity, final BlockPos pos) {
        return entity.level().getBrightness(LightLayer.SKY, pos);
    }

    protected int getBlockLightLevel(final T entity, final BlockPos pos) {
        // No fire case; the game gives a burning entity block light 15.
        return entity.level().getBrightness(LightLayer.BLOCK, pos);
    }

    public void submit(final S state, final PoseStack poses, final SubmitNodeCollector nodes, final CameraRenderState camera) {
        if (state.nameTag != null) this.submitNameDisplay(state, poses, nodes, camera, 0);
    }

    protected void submitNameDisplay(final S state, final PoseStack poses, final SubmitNodeCollector nodes, final CameraRenderState camera, final int offset) {
        if (state.nameTag != null) nodes.submitNameTag(poses, state.nameTagAttachment, offset, state.nameTag, !state.isDiscrete, state.lightCoords, camera);
    }

    public Font getFont() {
        return this.font;
    }
}
