package com.viaversion.viafabricplus.bedrock.screen.death;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.screen.DeathScreenAccess;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiViewport;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;
import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.state.GuiRenderState;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

class BedrockDeathScreenTest {

    /**
     * What the accessor mixin gives DeathScreen: its delay, hardcore flag and two exit buttons.
     */
    private static final class AccessibleDeathScreen extends DeathScreen implements DeathScreenAccess {
        private final boolean hardcore;
        private final LocalPlayer player;
        private final List<String> pressed = new ArrayList<>();
        private final List<Button> buttons = List.of(
                Button.builder(Component.literal("respawn"), button -> this.pressed.add("respawn")).bounds(0, 100, 200, 20).build(),
                Button.builder(Component.literal("title"), button -> this.pressed.add("title")).bounds(0, 124, 200, 20).build());
        private Component reason;
        private int delay;

        AccessibleDeathScreen(final boolean hardcore) {
            this(hardcore, null);
        }

        AccessibleDeathScreen(final boolean hardcore, final LocalPlayer player) {
            super(null, hardcore, player);
            this.hardcore = hardcore;
            this.player = player;
        }

        @Override
        public LocalPlayer bedrockDeathPlayer() {
            return this.player;
        }

        @Override
        public boolean bedrockDeathHardcore() {
            return this.hardcore;
        }

        @Override
        public Component bedrockDeathReason() {
            return this.reason;
        }

        @Override
        public void bedrockDeathReason(final Component reason) {
            this.reason = reason;
        }

        @Override
        public List<Button> bedrockDeathButtons() {
            return this.buttons;
        }

        @Override
        public int bedrockDeathDelay() {
            return this.delay;
        }

        @Override
        public void bedrockDeathDelay(final int delay) {
            this.delay = delay;
        }
    }

    /**
     * The message shows at 10 ticks and the buttons at 20; hardcore swaps the button rows and
     * labels the second one as leaving the world; a pending respawn hides everything again.
     */
    @Test
    void stagesRevealTheMessageThenTheButtons() {
        final AccessibleDeathScreen screen = new AccessibleDeathScreen(true);
        BedrockDeathScreenStages.arrange(screen, 10, false);
        final Button primary = screen.buttons.get(0);
        final Button secondary = screen.buttons.get(1);
        assertEquals(124, primary.getY());
        assertEquals(100, secondary.getY());
        assertEquals(Component.translatable("death_screen.viafabricplus.exit_world"), secondary.getMessage());
        assertTrue(BedrockDeathScreenStages.messageShown(screen, false));
        assertFalse(primary.visible || primary.active);

        screen.delay = 20;
        BedrockDeathScreenStages.update(screen, false);
        assertTrue(primary.visible && primary.active && secondary.visible);

        BedrockDeathScreenStages.update(screen, true);
        assertFalse(secondary.visible || secondary.active);
        assertFalse(BedrockDeathScreenStages.messageShown(screen, true));
    }

    @Test
    void stagesLabelTheSecondButtonAsGameMenuOutsideHardcore() {
        final AccessibleDeathScreen screen = new AccessibleDeathScreen(false);
        BedrockDeathScreenStages.arrange(screen, 0, false);
        assertEquals(100, screen.buttons.get(0).getY());
        assertEquals(Component.translatable("menu.game"), screen.buttons.get(1).getMessage());
        assertFalse(BedrockDeathScreenStages.messageShown(screen, false));
    }

    /**
     * A color code splits the message; the space before it becomes non-breaking, so the two
     * words stay together on the first line.
     */
    @Test
    void textKeepsColoredWordsAcrossASpanBoundaryTogether() {
        final List<BedrockDeathScreenText.Span> spans = BedrockDeathScreenText.spans("\u00a7cRed \u00a7fwhite text");
        assertEquals(0xffff5555, spans.getFirst().color());
        final List<BedrockDeathScreenText.Line> lines = BedrockDeathScreenText.lines(spans, 9, BedrockDeathScreenText.Measure.of(String::length));
        assertEquals(List.of("Red white", "text"), lines.stream().map(BedrockDeathScreenText::text).toList());
    }

    /**
     * Obfuscated text keeps its width as dots; a bold code before it is dropped and does not
     * move where the dots start.
     */
    @Test
    void textMasksObfuscatedCharactersAfterABoldCode() {
        assertEquals("ab..", BedrockDeathScreenText.spans("\u00a7lab\u00a7kcd").getFirst().text());
    }

    /**
     * Closing the death screen skips restoring the held keys once; the next time they are
     * restored again.
     */
    @Test
    void closingSkipsOneHeldKeyRestore() {
        BedrockDeathScreenKeys.closed();
        assertFalse(BedrockDeathScreenKeys.restoresHeldKeys());
        assertTrue(BedrockDeathScreenKeys.restoresHeldKeys());
    }

    /**
     * Showing the buttons fades the first in over 400 ms and the second 400 ms later; the
     * background shrinks from three times its size over five seconds.
     */
    @Test
    void motionStaggersTheSecondButton() {
        final BedrockDeathScreenMotion motion = new BedrockDeathScreenMotion();
        motion.enter(BedrockDeathScreenMotion.Stage.CONTENT_BUTTON, 1000);
        assertEquals(3.0f, motion.backgroundScale(1000), 1.0e-6f);
        assertEquals(1.0f, motion.primaryOpacity(1400), 1.0e-6f);
        assertEquals(0.0f, motion.secondaryOpacity(1400), 1.0e-6f);
        assertEquals(1.0f, motion.secondaryOpacity(1800), 1.0e-6f);
        assertEquals(1.0f, motion.backgroundScale(6000), 1.0e-6f);
    }

    /**
     * Once the OreUI view has laid out a frame with the buttons shown, a right press released over
     * its respawn button runs that button; a release off the button runs nothing.
     */
    @Test
    void viewPaintsTheLayoutAndARightClickOnRespawnPressesIt() {
        final AccessibleDeathScreen screen = new AccessibleDeathScreen(false);
        screen.delay = 20;
        BedrockDeathScreenStages.update(screen, false);
        final BedrockDeathScreenView view = BedrockDeathScreenView.create(screen);
        view.draw(new GuiGraphicsExtractor(Minecraft.getInstance(), new GuiRenderState(), 0, 0), 0, 0);

        final BedrockDeathScreenView.Layout layout = BedrockDeathScreenView.layout(NativeUiViewport.current(), List.of());
        final double x = layout.mainX() + 10, primary = layout.primaryTop() + 5;
        view.mouseClicked(new MouseButtonEvent(x, primary, 1, 0));
        view.mouseReleased(new MouseButtonEvent(x, layout.secondaryTop() + 5, 1, 0));
        assertEquals(List.of(), screen.pressed);
        view.mouseClicked(new MouseButtonEvent(x, primary, 1, 0));
        view.mouseReleased(new MouseButtonEvent(x, primary, 1, 0));
        assertEquals(List.of("respawn"), screen.pressed);
        view.close();
    }

    /** A local player whose death the test decides, counting its respawn requests. */
    private static final class DyingPlayer extends LocalPlayer {
        private boolean dead = true;
        private int respawns;

        DyingPlayer(final ClientPacketListener connection) {
            super(Minecraft.getInstance(), null, connection);
        }

        @Override
        public boolean isDeadOrDying() {
            return this.dead;
        }

        @Override
        public void respawn() {
            this.respawns++;
        }
    }

    /** The play listener as the mixin gives it: owning its death screen state, on a clock the test sets. */
    private static final class OwningListener extends ClientPacketListener implements BedrockDeathScreenUpdates.Owner {
        private final long[] now = {0};
        private final BedrockDeathScreenUpdates updates = new BedrockDeathScreenUpdates(() -> this.now[0]);

        OwningListener() {
            super(Minecraft.getInstance(), new Connection() {
                @Override
                public ProtocolVersion viaFabricPlus$getTargetVersion() {
                    return BedrockProtocolVersion.BEDROCK_LATEST;
                }
            }, null, new GameProfile(UUID.randomUUID(), "Player"), new RegistryAccess());
        }

        @Override
        public BedrockDeathScreenUpdates bedrockDeathScreens() {
            return this.updates;
        }
    }

    /**
     * On a Bedrock connection the first death screen is shown and tracked; a second one for the
     * same death only hands over its reason, as does a screen the game makes itself; another
     * connection's is swallowed. Respawn asks once, enters loading after 500 ms and asks again
     * every second while still dead; the revived player ends it.
     */
    @Test
    void deathScreensAreTrackedAndRespawnIsRetriedUntilRevived() {
        final Minecraft minecraft = Minecraft.getInstance();
        final OwningListener listener = new OwningListener();
        minecraft.setConnection(listener);
        try {
            final DyingPlayer player = new DyingPlayer(listener);
            minecraft.player = player;
            final BedrockDeathScreenUpdates updates = listener.bedrockDeathScreens();
            final AccessibleDeathScreen shown = new AccessibleDeathScreen(false, player);
            assertFalse(updates.receive(listener, listener, player, null, shown));
            final AccessibleDeathScreen again = new AccessibleDeathScreen(false, player);
            again.reason = Component.literal("Slain by Zombie");
            assertTrue(updates.receive(listener, listener, player, shown, again));
            assertEquals(again.reason, shown.reason);
            assertSame(shown, updates.automaticScreen(listener, player, new AccessibleDeathScreen(false, player)));
            assertTrue(updates.receive(new OwningListener(), listener, player, shown, again));

            assertTrue(BedrockDeathScreenUpdates.requestRespawn(player, shown));
            assertTrue(BedrockDeathScreenUpdates.requestRespawn(player, shown));
            assertEquals(1, player.respawns);
            assertTrue(BedrockDeathScreenUpdates.respawning(shown));
            listener.now[0] = 500;
            updates.tick(listener, player, shown);
            assertTrue(BedrockDeathScreenUpdates.loading(shown));
            listener.now[0] = 1500;
            updates.tick(listener, player, shown);
            assertEquals(2, player.respawns);
            player.dead = false;
            updates.tick(listener, player, shown);
            assertFalse(BedrockDeathScreenUpdates.respawning(shown));
        } finally {
            minecraft.player = null;
            minecraft.setConnection(null);
        }
    }
}
