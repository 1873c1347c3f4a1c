package com.viaversion.viafabricplus.bedrock.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.stream.Stream;

import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import net.draberia.viabedrock.api.model.BedrockFenceGeometry;
import net.draberia.viabedrock.protocol.data.ProtocolConstants;
import net.fabricmc.loader.impl.launch.ExampleClient;
import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.PackResources;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Custom blocks, random offsets and fence shapes as the reload, the block-state mixins and the
 * block-properties mixin reach them.
 */
class BedrockBlockJobsTest {

    @BeforeAll
    static void start() throws Exception {
        TranslatorJoins.start();
    }

    /**
     * The server pack's custom block metadata is published by the resource reload, and a block
     * that collides above its cell turns on the extended collision search; the disconnect drops
     * both.
     */
    @Test
    void reloadPublishesTheServerPacksCustomBlocks() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        final String json = "{\"format\":1,\"bedrock_protocol\":2225,\"java_protocol\":" + ProtocolConstants.JAVA_VERSION.getVersion()
                + ",\"states\":{\"5\":{\"collisionBoxes\":[{\"minX\":0,\"minY\":0,\"minZ\":0,\"maxX\":1,\"maxY\":1.5,\"maxZ\":1}],\"selectionBoxes\":[],"
                + "\"randomOffset\":{\"x\":{\"min\":0,\"max\":0,\"steps\":0},\"y\":{\"min\":0,\"max\":0,\"steps\":0},\"z\":{\"min\":0,\"max\":0,\"steps\":0}},"
                + "\"occluding\":true,\"lightEmission\":7,\"lightDampening\":15}}}";
        final PackResources server = TranslatorJoins.pack(path -> path.equals("assets/viabedrock/custom_blocks.json") ? json.getBytes(StandardCharsets.UTF_8) : null);
        try {
            assertNull(BedrockCustomBlocks.extendedCollisions());
            new BedrockCustomBlockResources().reload(() -> Stream.of(server), Runnable::run, Runnable::run).join();
            assertEquals(7, BedrockCustomBlockResources.current().get(5).lightEmission());
            assertNotNull(BedrockCustomBlocks.extendedCollisions());
        } finally {
            session.close();
        }
        assertTrue(BedrockCustomBlockResources.current().isEmpty());
    }

    /**
     * Plants are offset up to a quarter block sideways and by their height as well, so stacked
     * ones don't line up; a bamboo column shares one offset, and its age 1 stalk is centred.
     */
    @Test
    void offsetsFollowTheHeightExceptForBamboo() {
        final BlockPos low = new BlockPos(3, 64, 7), high = low.above();
        final Vec3 plant = BedrockBlockOffsets.offset(low, BlockBehaviour.OffsetType.XZ, false, false);
        assertTrue(Math.abs(plant.x) <= 0.25 && Math.abs(plant.z) <= 0.25 && plant.y == 0, plant.toString());
        assertNotEquals(plant, BedrockBlockOffsets.offset(high, BlockBehaviour.OffsetType.XZ, false, false));
        final Vec3 bamboo = BedrockBlockOffsets.offset(low, BlockBehaviour.OffsetType.XZ, true, false);
        assertEquals(bamboo, BedrockBlockOffsets.offset(high, BlockBehaviour.OffsetType.XZ, true, false));
        assertEquals(Vec3.ZERO, BedrockBlockOffsets.offset(low, BlockBehaviour.OffsetType.XZ, true, true));
        final Vec3 grass = BedrockBlockOffsets.offset(low, BlockBehaviour.OffsetType.XYZ, false, false);
        assertTrue(grass.y <= 0 && grass.y >= -0.2, grass.toString());
    }

    /**
     * On a Bedrock session a fence joined to the north collides 1.5 high along its north arm but
     * is outlined 1 high; off a session it keeps Java's shapes.
     */
    @Test
    void fenceCollidesHigherThanItsOutline() {
        final BlockState state = new FenceBlock(BlockBehaviour.Properties.of()).defaultBlockState().setValue(CrossCollisionBlock.NORTH, true)
                .setValue(CrossCollisionBlock.EAST, false).setValue(CrossCollisionBlock.SOUTH, false).setValue(CrossCollisionBlock.WEST, false);
        final BlockPos pos = new BlockPos(10, 64, -3);
        final ExampleClient.Session session = ExampleClient.Session.open();
        try {
            final BedrockFenceGeometry geometry = BedrockFenceShapes.current(state);
            final VoxelShape collision = BedrockFenceShapes.collision(geometry, pos);
            assertEquals(1.5, collision.bounds().maxY, 1.0e-6);
            assertEquals(0.0, collision.bounds().minZ, 1.0e-6);
            assertEquals(1.0, BedrockFenceShapes.outline(geometry, pos).bounds().maxY, 1.0e-6);
        } finally {
            session.close();
        }
        assertNull(BedrockFenceShapes.current(state));
    }
}
