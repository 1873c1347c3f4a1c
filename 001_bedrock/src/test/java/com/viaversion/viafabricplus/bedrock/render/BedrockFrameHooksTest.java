package com.viaversion.viafabricplus.bedrock.render;

import static com.viaversion.viafabricplus.bedrock.TranslatorJoins.receive;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Map;

import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import com.viaversion.viafabricplus.bedrock.render.fog.BedrockFog;
import com.viaversion.viafabricplus.bedrock.screen.container.NativeInventoryItemStyle;
import net.draberia.viabedrock.api.model.FogState;
import net.draberia.viabedrock.protocol.data.enums.Dimension;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;
import net.fabricmc.loader.impl.launch.ExampleClient;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix3x2f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What the game's per-frame hooks hand on: the fog ranges of the frame and the colour a styled GUI
 * item is drawn with.
 */
class BedrockFrameHooksTest {

    @BeforeAll
    static void start() throws Exception {
        TranslatorJoins.start();
    }

    /**
     * A Bedrock world in the Overworld at 12 chunks: the server's air fog from half to the whole
     * fog distance (176 blocks) becomes the frame's range once the colour set up the frame, and
     * the sky and cloud fog end with it.
     */
    @Test
    void serverFogSetsTheFramesRanges() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel level = minecraft.level = new ClientLevel(minecraft.getConnection(), Level.OVERWORLD, -64, 384, false);
        try {
            minecraft.player = new LocalPlayer(minecraft, level, minecraft.getConnection());
            session.user().put(new ChunkTracker(session.user(), Dimension.OVERWORLD));
            receive(session, FogState.CHANNEL, FogState.TYPE, new FogState(List.of(new FogState.Layer("server",
                    Map.of("air", new FogState.Distance(0.5F, 1.0F, 0x336699, true)))), Map.of(), Map.of()));
            final Camera camera = new Camera() {
                {
                    this.setPosition(new Vec3(0, 70, 0));
                }
            };
            assertNotNull(BedrockFog.frameColor(camera, level, 12));
            final FogData fog = new FogData();
            fog.cloudEnd = 2048;
            BedrockFog.applyDistance(fog, camera, level, 192);
            assertEquals(88, fog.environmentalStart, 1.0e-4F);
            assertEquals(176, fog.environmentalEnd, 1.0e-4F);
            assertEquals(176, fog.skyEnd, 1.0e-4F);
            assertEquals(176, fog.cloudEnd, 1.0e-4F);
        } finally {
            minecraft.player = null;
            minecraft.level = null;
            session.close();
        }
    }

    /**
     * An item of a native inventory drawn half faded and at half light scales every channel of
     * its blit, alpha by the opacity only; the normal style leaves the blit as it is.
     */
    @Test
    void styledItemsAreBlittedFadedAndDimmed() {
        final BlitRenderState blit = new BlitRenderState(RenderPipelines.GUI_TEXTURED, TextureSetup.noTexture(), new Matrix3x2f(),
                0, 0, 16, 16, 0, 1, 0, 1, 0xFF808080, null, null);
        assertEquals(0x80202020, NativeInventoryItemStyle.apply(blit, new NativeInventoryItemStyle(0.5F, 0.5F)).color());
        assertSame(blit, NativeInventoryItemStyle.apply(blit, NativeInventoryItemStyle.NORMAL));
    }
}
