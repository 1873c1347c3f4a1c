/*
 * Gates the death screen's message and buttons on its delay tick counter, which it reads and
 * writes through DeathScreenAccess, and rearranges the two form buttons. arrange stores the delay,
 * then moves and relabels the second button. It then calls update so that visibility matches the
 * new delay at once. Both visibility checks answer false while a respawn is pending.
 */
package com.viaversion.viafabricplus.bedrock.screen.death;

import com.viaversion.viafabricplus.bedrock.injection.mixin.features.screen.DeathScreenAccess;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.network.chat.Component;

/**
 * Owns the client-local two-stage reveal and two-button Bedrock death form arrangement.
 */
public final class BedrockDeathScreenStages {
    /**
     * These are thresholds for the screen's delay counter: at 15 ticks the message shows but the
     * buttons do not, and from 20 both show.
     */
    public static final int MESSAGE_TICKS = 10;
    public static final int BUTTON_TICKS = 20;
    public static final int GAME_MENU_MOUSE_BUTTON = 4;
    private static final Component GAME_MENU = Component.translatable("menu.game");
    private static final Component EXIT_WORLD = Component.translatable("death_screen.viafabricplus.exit_world");
    private static final Component RESPAWNING = Component.translatable("death_screen.viafabricplus.respawning");
    private static final Component SAVING = Component.translatable("death_screen.viafabricplus.saving");

    private BedrockDeathScreenStages() {
    }

    /**
     * Applies the form control layout: hardcore swaps the rows of both buttons and labels the second
     * one as exiting the world, otherwise it opens the game menu.
     */
    public static void arrange(final DeathScreen screen, final int delay, final boolean pending) {
        final DeathScreenAccess access = (DeathScreenAccess) screen;
        access.bedrockDeathDelay(delay);
        // Index 0 is taken as the primary button and index 1 as the secondary, so the list needs
        // at least two entries.
        final Button primary = access.bedrockDeathButtons().get(0);
        final Button secondary = access.bedrockDeathButtons().get(1);
        if (access.bedrockDeathHardcore()) {
            // Hardcore swaps only the vertical positions of the two buttons; their x positions are
            // left unchanged.
            final int top = primary.getY();
            primary.setY(secondary.getY());
            secondary.setY(top);
            secondary.setMessage(EXIT_WORLD);
        } else {
            secondary.setMessage(GAME_MENU);
        }
        update(screen, pending);
    }

    /**
     * Shows and enables the buttons only once the button delay has passed.
     */
    public static void update(final DeathScreen screen, final boolean pending) {
        final boolean shown = buttonsShown(screen, pending);
        for (final Button button : ((DeathScreenAccess) screen).bedrockDeathButtons()) {
            // Visibility and activity share one flag, so hidden buttons also cannot be clicked.
            button.visible = shown;
            button.active = shown;
        }
    }

    public static boolean messageShown(final DeathScreen screen, final boolean pending) {
        return !pending && ((DeathScreenAccess) screen).bedrockDeathDelay() >= MESSAGE_TICKS;
    }

    public static boolean buttonsShown(final DeathScreen screen, final boolean pending) {
        return !pending && ((DeathScreenAccess) screen).bedrockDeathDelay() >= BUTTON_TICKS;
    }

    public static Component progress(final DeathScreen screen) {
        // Hardcore deaths show the saving label in place of the respawning one.
        return ((DeathScreenAccess) screen).bedrockDeathHardcore() ? SAVING : RESPAWNING;
    }
}
