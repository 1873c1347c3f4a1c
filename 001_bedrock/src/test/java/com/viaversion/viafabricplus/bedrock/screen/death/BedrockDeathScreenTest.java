package com.viaversion.viafabricplus.bedrock.screen.death;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.viaversion.viafabricplus.bedrock.injection.mixin.features.screen.DeathScreenAccess;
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
        private final List<Button> buttons = List.of(
                Button.builder(Component.literal("respawn"), button -> { }).bounds(0, 100, 200, 20).build(),
                Button.builder(Component.literal("title"), button -> { }).bounds(0, 124, 200, 20).build());
        private int delay;

        AccessibleDeathScreen(final boolean hardcore) {
            super(null, hardcore, null);
            this.hardcore = hardcore;
        }

        @Override
        public LocalPlayer bedrockDeathPlayer() {
            return null;
        }

        @Override
        public boolean bedrockDeathHardcore() {
            return this.hardcore;
        }

        @Override
        public Component bedrockDeathReason() {
            return null;
        }

        @Override
        public void bedrockDeathReason(final Component reason) {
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
}
