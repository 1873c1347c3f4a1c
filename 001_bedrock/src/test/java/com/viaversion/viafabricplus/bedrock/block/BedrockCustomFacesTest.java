/*
 * Bakes one north-facing unit quad and feeds it to BedrockTerrainLighting.prepare together with a
 * view over a fresh ClientLevel, collecting the shade reported for each corner. The view forwards
 * block state, brightness and cardinal lighting to that level. The level is created only after a
 * client session is opened, and the session is closed in finally. The result is checked with
 * CustomBlockLighting(0F, true).
 */
package com.viaversion.viafabricplus.bedrock.block;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import net.draberia.viabedrock.api.model.CustomBlockLighting;
import net.fabricmc.loader.impl.launch.ExampleClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.resources.model.cuboid.CuboidFace;
import net.minecraft.client.resources.model.cuboid.FaceBakery;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A baked custom face lit as the block renderer mixin lights it.
 */
class BedrockCustomFacesTest {

    /**
     * JUnit runs this once before any test in the class, and it must be static for that.
     */
    @BeforeAll
    static void start() throws Exception {
        TranslatorJoins.start();
    }

    /**
     * A face dimmed by its direction and without ambient occlusion gets the north shade on every
     * corner of the quad baked from it.
     */
    @Test
    void aDimmedFaceTakesTheShadeOfItsDirection() {
        // Opened before any client object is built; the finally block closes it even when the
        // assertion fails.
        final ExampleClient.Session session = ExampleClient.Session.open();
        try {
            final ClientLevel level = new ClientLevel(Minecraft.getInstance().getConnection(), Level.OVERWORLD, -64, 384, false);
            // prepare reads the world only through this view, so all three lookups delegate to the
            // level built above.
            final BlockAndTintGetter view = new BlockAndTintGetter() {
                @Override
                public BlockState getBlockState(final BlockPos pos) {
                    return level.getBlockState(pos);
                }

                @Override
                public int getBrightness(final LightLayer layer, final BlockPos pos) {
                    return level.getBrightness(layer, pos);
                }

                @Override
                public CardinalLighting cardinalLighting() {
                    return level.cardinalLighting();
                }
            };
            // The quad spans (0,0,0) to (1,1,1) and faces NORTH; prepare later reads that
            // direction back through quad.direction().
            final BakedQuad quad = FaceBakery.bakeQuad(new Vector3f(0F, 0F, 0F), new Vector3f(1F, 1F, 1F), new CuboidFace(null, -1, "#side"), null, Direction.NORTH, true, 0);
            final BlockPos pos = new BlockPos(0, 70, 0);
            final float[] shades = new float[4];
            // Corner coordinates are pulled on demand from the baked quad per axis. The callback
            // hands back (index, light, shade) per corner, and only the shade is stored at that
            // index.
            BedrockTerrainLighting.prepare(view, view.getBlockState(pos), pos, new CustomBlockLighting(0F, true), quad.direction(), null,
                (corner, axis) -> quad.position(corner).get(axis), (index, light, shade) -> shades[index] = shade);
            // Any corner the callback skipped would stay 0F, so this also checks that all four
            // indices were reported.
            assertArrayEquals(new float[]{0.8F, 0.8F, 0.8F, 0.8F}, shades);
        } finally {
            session.close();
        }
    }
}
