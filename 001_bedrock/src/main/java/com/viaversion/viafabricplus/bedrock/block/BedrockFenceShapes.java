/*
 * Replaces vanilla fence shapes with Bedrock fence geometry while a Bedrock session is in use.
 * current yields geometry only for FenceBlock states, only with a client connection, and only when
 * Bedrock rendering metadata is active or the target version is the latest Bedrock version. The
 * geometry is built from the four horizontal connection properties. BedrockFenceGeometry returns
 * world-space boxes for a position, which collision, outline and camera shift into block-local
 * shapes.
 */
package com.viaversion.viafabricplus.bedrock.block;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockRenderingMetadata;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.draberia.viabedrock.api.model.BedrockFenceGeometry;

import org.jetbrains.annotations.Nullable;

public final class BedrockFenceShapes {
    private BedrockFenceShapes() {
    }

    public static @Nullable BedrockFenceGeometry current(final BlockState state) {
        if (!(state.getBlock() instanceof FenceBlock)) {
            return null;
        }
        final Minecraft client = Minecraft.getInstance();
        if (client == null || client.getConnection() == null) {
            return null;
        }
        // Either condition is enough to enable the Bedrock shapes; with both false, vanilla fence
        // shapes are kept.
        if (!BedrockRenderingMetadata.active() && !ViaFabricPlus.api().targetVersion().equals(BedrockProtocolVersion.BEDROCK_LATEST)) {
            return null;
        }
        return geometry(state);
    }

    static BedrockFenceGeometry geometry(final BlockState state) {
        return new BedrockFenceGeometry(
            state.getValue(CrossCollisionBlock.NORTH),
            state.getValue(CrossCollisionBlock.EAST),
            state.getValue(CrossCollisionBlock.SOUTH),
            state.getValue(CrossCollisionBlock.WEST)
        );
    }

    /**
     * Several collision boxes, for example post and connected arms, are unioned; if there are
     * none, the shape is empty.
     */
    public static VoxelShape collision(final BedrockFenceGeometry geometry, final BlockPos pos) {
        VoxelShape result = Shapes.empty();
        for (final BedrockFenceGeometry.Box box : geometry.collisionBoxes(pos.getX(), pos.getY(), pos.getZ())) result = Shapes.or(result, local(box, pos));
        return result.optimize();
    }

    public static VoxelShape outline(final BedrockFenceGeometry geometry, final BlockPos pos) {
        return local(geometry.outline(pos.getX(), pos.getY(), pos.getZ()), pos);
    }

    public static VoxelShape camera(final BedrockFenceGeometry geometry, final BlockPos pos) {
        return local(geometry.cameraCollision(pos.getX(), pos.getY(), pos.getZ()), pos);
    }

    private static VoxelShape local(final BedrockFenceGeometry.Box box, final BlockPos pos) {
        // A box with zero or negative extent on any axis becomes an empty shape instead of being
        // passed to Shapes.box.
        if (box.minX() >= box.maxX() || box.minY() >= box.maxY() || box.minZ() >= box.maxZ()) return Shapes.empty();
        return Shapes.box(
            (double) box.minX() - pos.getX(),
            (double) box.minY() - pos.getY(),
            (double) box.minZ() - pos.getZ(),
            (double) box.maxX() - pos.getX(),
            (double) box.maxY() - pos.getY(),
            (double) box.maxZ() - pos.getZ()
        );
    }
}
