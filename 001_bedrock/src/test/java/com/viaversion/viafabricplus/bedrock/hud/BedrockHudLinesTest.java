/*
 * Drives the HUD code against a Recording graphics object that stores each blit's x and scaled
 * width and each text string instead of drawing. The locator test places a player in a new level
 * and serves a blank PNG for each locator texture through a translator-built pack. It then sends a
 * waypoint snapshot through the translator's receiver and measures where the background and icon
 * land. The status test puts an in-memory language pack and a game rule into the session's user
 * storage and compares the formatted line. Each test resets the client globals and closes its
 * session in finally.
 */
package com.viaversion.viafabricplus.bedrock.hud;

import static com.viaversion.viafabricplus.bedrock.TranslatorJoins.receive;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import net.draberia.viabedrock.api.model.LocatorBarSnapshot;
import net.draberia.viabedrock.api.model.LocatorBarWaypoint;
import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;
import net.draberia.viabedrock.protocol.model.GameRule;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.storage.GameRulesStorage;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.fabricmc.loader.impl.launch.ExampleClient;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.state.GuiRenderState;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What the game's HUD hooks draw in a Bedrock world: the locator bar from the translator's
 * waypoints and the status lines from the world's game rules.
 */
class BedrockHudLinesTest {

    /**
     * Runs once for the class, before either test opens its session.
     */
    @BeforeAll
    static void start() throws Exception {
        TranslatorJoins.start();
    }

    /** Records each blit as {x, width} in GUI pixels and each text line. */
    private static final class Recording extends GuiGraphicsExtractor {
        /**
         * Holds x as the pose's m20 translation and width as m00 scale times the blit width. The x
         * argument itself is not recorded.
         */
        private final List<float[]> blits = new ArrayList<>();
        private final List<String> texts = new ArrayList<>();

        /**
         * Built on the running client's instance, so guiWidth() later answers for the same screen
         * the assertions compare against.
         */
        private Recording() {
            super(Minecraft.getInstance(), new GuiRenderState(), 0, 0);
        }

        @Override
        public void blit(final RenderPipeline pipeline, final Identifier texture, final int x, final int y, final float u, final float v, final int width,
                         final int height, final int srcWidth, final int srcHeight, final int textureWidth, final int textureHeight, final int color) {
            this.blits.add(new float[]{this.pose().m20(), this.pose().m00() * width});
        }

        @Override
        public void text(final Font font, final Component text, final int x, final int y, final int color, final boolean shadow) {
            // Keeps only the plain string, so font, colour, position and shadow go unchecked.
            this.texts.add(text.getString());
        }
    }

    /**
     * The server's waypoint straight ahead of the camera reaches the locator bar through the entry
     * class's receiver: the bar is shown, the server pack's textures drawn across it, and the
     * waypoint's icon sits in its middle.
     */
    @Test
    void waypointStraightAheadIsDrawnInTheMiddleOfTheBar() throws IOException {
        final ExampleClient.Session session = ExampleClient.Session.open();
        final Minecraft minecraft = Minecraft.getInstance();
        try {
            // Both level and player are stored on the client globals, where the HUD hooks read
            // them, and nulled again in finally.
            final ClientLevel level = minecraft.level = new ClientLevel(minecraft.getConnection(), Level.OVERWORLD, -64, 384, false);
            final LocalPlayer player = minecraft.player = new LocalPlayer(minecraft, level, minecraft.getConnection());
            player.setPos(0, 70, 0);
            final ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A blank 16x4 ARGB image. The Recording ignores texture contents, so only the image's
            // presence matters.
            ImageIO.write(new BufferedImage(16, 4, BufferedImage.TYPE_INT_ARGB), "png", png);
            // Each UI texture name goes through textureId to an identifier and then to an
            // assets/namespace/path string. That is the form the pack lambda below is matched
            // against.
            final Set<String> textures = Stream.of("locator_bg", "locator_bar_dot_0", "locator_bar_dot_1", "locator_bar_dot_2", "locator_bar_dot_3",
                    "locator_arrow_up", "locator_arrow_down").map(name -> Identifier.parse(JsonUiProgram.textureId("textures/ui/" + name)))
                    .map(id -> "assets/" + id.getNamespace() + "/" + id.getPath()).collect(Collectors.toSet());
            // The resource manager yields one pack. It returns the PNG bytes for the seven locator
            // paths and null for every other path.
            minecraft.setResourceManager(() -> Stream.of(TranslatorJoins.pack(path -> textures.contains(path) ? png.toByteArray() : null)));
            // The main camera follows the player, so the waypoint is projected from the player's
            // view.
            minecraft.gameRenderer.mainCamera().setEntity(player);
            // The target sits 40 blocks from the eye along negative z at eye height, with no
            // vertical offset.
            final Vec3 ahead = player.getEyePosition(0).add(0, 0, -40);
            receive(session, LocatorBarSnapshot.CHANNEL, LocatorBarSnapshot.TYPE, new LocatorBarSnapshot(Map.of(UUID.randomUUID(), new LocatorBarWaypoint(true,
                    new LocatorBarWaypoint.WorldPosition(new Position3f((float) ahead.x, (float) ahead.y, (float) ahead.z)),
                    "textures/ui/locator_bar_dot_0", new LocatorBarWaypoint.IconSize(1, 1), -1, false, null))));
            assertTrue(BedrockLocatorBar.active());
            assertTrue(BedrockLocatorBar.hasWaypoints(false, false, 0, 0));

            final Recording bar = new Recording();
            BedrockLocatorBar.background(bar);
            // 182 is the bar width in GUI pixels. With guiWidth 320 the bar runs from 69 to 251.
            final float left = (bar.guiWidth() - 182) / 2.0F;
            // Whatever number of blits the background takes, together they must start at the left
            // edge and end 182 pixels later.
            assertEquals(left, (float) bar.blits.stream().mapToDouble(blit -> blit[0]).min().orElseThrow(), 0.01F);
            assertEquals(left + 182, (float) bar.blits.stream().mapToDouble(blit -> blit[0] + blit[1]).max().orElseThrow(), 0.01F);
            final Recording icons = new Recording();
            BedrockLocatorBar.icons(icons, new DeltaTracker.Timer());
            // Exactly one blit means this pass drew only the waypoint's icon, with no arrow or
            // extra sprite.
            assertEquals(1, icons.blits.size());
            final float[] icon = icons.blits.getFirst();
            // The icon's centre, x plus half its width, must equal the screen's middle, 160 for a
            // 320-wide GUI.
            assertEquals(icons.guiWidth() / 2.0F, icon[0] + icon[1] / 2, 0.01F);
        } finally {
            // Clears the locator state and drops the pack so the status test starts without this
            // waypoint or these textures.
            BedrockLocatorBar.clear();
            minecraft.setResourceManager(null);
            minecraft.player = null;
            minecraft.level = null;
            session.close();
        }
    }

    /**
     * With the showCoordinates rule on, the status line hook draws the player's block position in
     * the packs' wording.
     */
    @Test
    void statusLineShowsTheBlockPosition() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        final Minecraft minecraft = Minecraft.getInstance();
        try {
            final ClientLevel level = minecraft.level = new ClientLevel(minecraft.getConnection(), Level.OVERWORLD, -64, 384, false);
            minecraft.player = new LocalPlayer(minecraft, level, minecraft.getConnection());
            minecraft.player.setPos(12.5, 64, -3.5);
            final InMemoryContent pack = new InMemoryContent();
            // The manifest gives the pack a header name, and the lang file defines the
            // map.position key with three integer slots.
            pack.putString("manifest.json", "{\"header\":{\"name\":\"texts\"}}");
            pack.putString("texts/en_US.lang", "map.position=Position: %d, %d, %d\n");
            // The storage goes into the session's user, where the status line looks up its
            // wording.
            session.user().put(new ResourcePackStorage(BaseGameVersion.parse("1.21.50"), List.of(new ResourcePack(pack)), Set.of(), true));
            // Turns showCoordinates on. Without it the line would not be drawn.
            session.user().get(GameRulesStorage.class).updateGameRules(List.of(new GameRule("showCoordinates", true, false)));

            final Recording lines = new Recording();
            BedrockStatusLines.draw(lines);
            // The position 12.5, 64, -3.5 floors to block 12, 64, -4. Truncating toward zero would
            // give -3 for z.
            assertEquals(List.of("Position: 12, 64, -4"), lines.texts);
        } finally {
            // Resets the globals set above so later tests do not see this player or level.
            minecraft.player = null;
            minecraft.level = null;
            session.close();
        }
    }
}
