/*
 * Adds a per-state cache slot for BedrockCustomBlocks and overrides the results of many
 * BlockStateBase queries. In most hooks, BedrockCustomBlocks.current looks up a Visual for this
 * state; if one exists, its offset, shapes, occlusion or light values replace the vanilla result,
 * and if it is null the vanilla value is returned. The camera shape checks two sources first, in
 * this order: native block geometry at the position, then Bedrock fence geometry.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockNativeBlocks;
import com.viaversion.viafabricplus.bedrock.block.BedrockCustomBlocks;
import com.viaversion.viafabricplus.bedrock.block.BedrockFenceShapes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.draberia.viabedrock.api.model.BedrockFenceGeometry;
import net.draberia.viabedrock.api.model.NativeBlockGeometry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class MixinCustomBlockState implements BedrockCustomBlocks.CachedState {
    /**
     * Read and written through BedrockCustomBlocks.CachedState. It is volatile because block
     * states are shared, so a write on one thread is visible to other threads that read the same
     * state.
     */
    @Unique
    private volatile BedrockCustomBlocks.CachedVisual viaFabricPlusBedrock$customVisual;

    @Override
    public BedrockCustomBlocks.CachedVisual viaFabricPlusBedrock$customVisual() {
        return viaFabricPlusBedrock$customVisual;
    }

    @Override
    public void viaFabricPlusBedrock$customVisual(final BedrockCustomBlocks.CachedVisual visual) {
        viaFabricPlusBedrock$customVisual = visual;
    }

    /**
     * The parameters after original are the arguments of the hooked method. A Visual's offset
     * replaces the vanilla offset entirely; it is not added to it.
     */
    @ModifyReturnValue(method = "getOffset", at = @At("RETURN"))
    private Vec3 customOffset(final Vec3 original, final BlockPos pos) {
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current((BlockState) (Object) this);
        return visual != null ? visual.offset(pos) : original;
    }

    @ModifyReturnValue(method = "getVisualShape", at = @At("RETURN"))
    private VoxelShape customCamera(final VoxelShape original, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        // The geometry is found from the level and position, not from the state, so it takes
        // priority over both fence geometry and a Visual.
        final NativeBlockGeometry geometry = BedrockNativeBlocks.geometry(level, pos);
        if (geometry != null) {
            return BedrockCustomBlocks.cameraShape(geometry, pos);
        }
        // Bedrock fences stop the camera at their own camera box.
        final BedrockFenceGeometry fence = BedrockFenceShapes.current((BlockState) (Object) this);
        if (fence != null) {
            return BedrockFenceShapes.camera(fence, pos);
        }

        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current((BlockState) (Object) this);
        return visual != null ? visual.camera(pos) : original;
    }

    /**
     * Both methods share this handler, so the outline shape and the interaction shape are the same
     * for custom blocks.
     */
    @ModifyReturnValue(method = {"getShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/phys/shapes/VoxelShape;", "getInteractionShape"}, at = @At("RETURN"))
    private VoxelShape customSelection(final VoxelShape original, final BlockGetter level, final BlockPos pos) {
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current((BlockState) (Object) this);
        return visual != null ? visual.selection(pos) : original;
    }

    /**
     * The collision context is ignored, so the selection shape is the same for every entity.
     */
    @ModifyReturnValue(method = "getShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;", at = @At("RETURN"))
    private VoxelShape customSelectionWithContext(final VoxelShape original, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current((BlockState) (Object) this);
        return visual != null ? visual.selection(pos) : original;
    }

    /**
     * The support shape and the collision shape are the same for custom blocks.
     */
    @ModifyReturnValue(method = {"getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/phys/shapes/VoxelShape;", "getBlockSupportShape"}, at = @At("RETURN"))
    private VoxelShape customCollision(final VoxelShape original, final BlockGetter level, final BlockPos pos) {
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current((BlockState) (Object) this);
        return visual != null ? visual.collision(pos) : original;
    }

    /**
     * The context is ignored here too, so every entity collides with the same custom shape.
     */
    @ModifyReturnValue(method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;", at = @At("RETURN"))
    private VoxelShape customCollisionWithContext(final VoxelShape original, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current((BlockState) (Object) this);
        return visual != null ? visual.collision(pos) : original;
    }

    /**
     * visual.occlusion() takes no position, so occlusion is the same at every position.
     */
    @ModifyReturnValue(method = "getOcclusionShape", at = @At("RETURN"))
    private VoxelShape customOcclusion(final VoxelShape original) {
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current((BlockState) (Object) this);
        return visual != null ? visual.occlusion() : original;
    }

    /**
     * Each face is cut from the same occlusion shape, so per-face culling stays consistent with
     * getOcclusionShape.
     */
    @ModifyReturnValue(method = "getFaceOcclusionShape", at = @At("RETURN"))
    private VoxelShape customFaceOcclusion(final VoxelShape original, final Direction direction) {
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current((BlockState) (Object) this);
        return visual != null ? visual.occlusion().getFaceShape(direction) : original;
    }

    /**
     * Both methods follow the definition's occluding flag, whatever the block's shapes are.
     */
    @ModifyReturnValue(method = {"canOcclude", "isSolidRender"}, at = @At("RETURN"))
    private boolean customOccluding(final boolean original) {
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current((BlockState) (Object) this);
        return visual != null ? visual.definition().occluding() : original;
    }

    /**
     * Shapes.equal compares geometry, so a collision shape built from several boxes that together
     * fill 0..1 on every axis still counts as a full block.
     */
    @ModifyReturnValue(method = "isCollisionShapeFullBlock", at = @At("RETURN"))
    private boolean customFullCollision(final boolean original, final BlockGetter level, final BlockPos pos) {
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current((BlockState) (Object) this);
        return visual != null ? Shapes.equal(visual.collision(pos), Shapes.block()) : original;
    }

    @ModifyReturnValue(method = "hasLargeCollisionShape", at = @At("RETURN"))
    private boolean customLargeCollision(final boolean original) {
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current((BlockState) (Object) this);
        return visual != null ? visual.largeCollision() : original;
    }

    /**
     * For custom blocks, SupportType.isSupporting computes the answer for this position and
     * direction instead of returning vanilla's result.
     */
    @ModifyReturnValue(method = "isFaceSturdy(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Direction;Lnet/minecraft/world/level/block/SupportType;)Z", at = @At("RETURN"))
    private boolean customSupport(final boolean original, final BlockGetter level, final BlockPos pos, final Direction direction, final SupportType support) {
        final BlockState state = (BlockState) (Object) this;
        return BedrockCustomBlocks.current(state) != null ? support.isSupporting(state, level, pos, direction) : original;
    }

    /**
     * The block suffocates only if it occludes and its collision is a full cube. For example, an
     * occluding block with a half-height collision does not suffocate.
     */
    @ModifyReturnValue(method = "isSuffocating", at = @At("RETURN"))
    private boolean customSuffocation(final boolean original, final BlockGetter level, final BlockPos pos) {
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current((BlockState) (Object) this);
        return visual != null ? visual.definition().occluding() && Shapes.equal(visual.collision(pos), Shapes.block()) : original;
    }

    /**
     * Depends only on the occluding flag: occluding custom blocks return 0.2 and all others return
     * 1.0, whatever their shape.
     */
    @ModifyReturnValue(method = "getShadeBrightness", at = @At("RETURN"))
    private float customShade(final float original, final BlockGetter level, final BlockPos pos) {
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current((BlockState) (Object) this);
        return visual != null ? visual.definition().occluding() ? 0.2F : 1.0F : original;
    }

    /**
     * Every state with a Visual takes its emission from the definition, not from the vanilla
     * value.
     */
    @ModifyReturnValue(method = "getLightEmission", at = @At("RETURN"))
    private int customEmission(final int original) {
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current((BlockState) (Object) this);
        return visual != null ? visual.definition().lightEmission() : original;
    }

    @ModifyReturnValue(method = "getLightDampening", at = @At("RETURN"))
    private int customDampening(final int original) {
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current((BlockState) (Object) this);
        return visual != null ? visual.definition().lightDampening() : original;
    }

    /**
     * Skylight passes down only when dampening is exactly 0; a dampening of 1 already returns
     * false.
     */
    @ModifyReturnValue(method = "propagatesSkylightDown", at = @At("RETURN"))
    private boolean customSkylight(final boolean original) {
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current((BlockState) (Object) this);
        return visual != null ? visual.definition().lightDampening() == 0 : original;
    }
}
