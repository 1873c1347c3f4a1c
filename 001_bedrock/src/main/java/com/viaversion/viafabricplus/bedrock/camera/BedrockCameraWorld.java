package com.viaversion.viafabricplus.bedrock.camera;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.draberia.viabedrock.api.model.CameraFollowRuntime;
import net.draberia.viabedrock.api.model.CameraPose;

/**
 * The client level as the camera models see it: rays stop at the blocks' visual shapes, and a
 * position counts as inside a block when that block suffocates. Without a level nothing is in the
 * way.
 */
public final class BedrockCameraWorld implements CameraFollowRuntime.World {
    private final ClientLevel level;

    public BedrockCameraWorld(final ClientLevel level) {
        this.level = level;
    }

    @Override
    public float hitDistance(final CameraPose.Vector from, final CameraPose.Vector to) {
        final Vec3 start = new Vec3(from.x(), from.y(), from.z());
        final Vec3 end = new Vec3(to.x(), to.y(), to.z());
        if (this.level == null) return (float) Math.sqrt(start.distanceToSqr(end));
        final BlockHitResult hit = this.level.clip(new ClipContext(start, end, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, CollisionContext.empty()));
        return (float) Math.sqrt(start.distanceToSqr(hit.getType() == HitResult.Type.MISS ? end : hit.getLocation()));
    }

    @Override
    public boolean insideSolidBlock(final CameraPose.Vector position) {
        if (this.level == null) return false;
        final BlockPos pos = BlockPos.containing(position.x(), position.y(), position.z());
        return this.level.getBlockState(pos).isSuffocating(this.level, pos);
    }
}
