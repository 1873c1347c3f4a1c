package com.viaversion.viafabricplus.bedrock.screen.death;

import com.viaversion.viafabricplus.bedrock.injection.mixin.features.screen.DeathScreenAccess;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;

import java.util.function.LongSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Util;

/**
 * Coalesces respawn requests and incoming death screens into one respawn for the current player.
 * The connection instance is part of the identity together with the player and the screen.
 */
public final class BedrockDeathScreenUpdates {
    private final LongSupplier clock;
    private ClientPacketListener owner;
    private LocalPlayer player;
    private DeathScreen screen;
    private boolean respawning;
    private boolean loading;
    private long deadline;
    private Runnable form;

    public BedrockDeathScreenUpdates() {
        this(Util::getMillis);
    }

    /**
     * The clock can be supplied here; the public constructor uses Util.getMillis.
     */
    BedrockDeathScreenUpdates(final LongSupplier clock) {
        this.clock = clock;
    }

    /**
     * Handles the request on Bedrock connections; only the current client player actually respawns.
     */
    public static boolean requestRespawn(final LocalPlayer player, final DeathScreen screen) {
        final Minecraft client = Minecraft.getInstance();
        if (!BedrockInputPermissions.isBedrockConnection() || !(client.getConnection() instanceof Owner owner)) {
            return false;
        }
        // Requests for other players are still consumed by returning true but start nothing.
        if (player == client.player) owner.bedrockDeathScreens().respawn(client.getConnection(), client.getConnection(), player, screen);
        return true;
    }

    /**
     * Whether a respawn is pending for this screen.
     */
    public static boolean respawning(final DeathScreen screen) {
        final Minecraft client = Minecraft.getInstance();
        return client.getConnection() instanceof Owner owner && owner.bedrockDeathScreens().pending(client.getConnection(), client.player, screen);
    }

    /**
     * Whether the pending respawn for this screen has reached its loading phase.
     */
    public static boolean loading(final DeathScreen screen) {
        final Minecraft client = Minecraft.getInstance();
        return client.getConnection() instanceof Owner owner && owner.bedrockDeathScreens().loading && owner.bedrockDeathScreens().pending(client.getConnection(), client.player, screen);
    }

    /**
     * Whether the game menu may be opened from this death screen.
     */
    public static boolean openGameMenu(final DeathScreen screen) {
        final Minecraft client = Minecraft.getInstance();
        return client.getConnection() instanceof Owner owner
                && owner.bedrockDeathScreens().gameMenu(client.getConnection(), client.player, screen);
    }

    /**
     * Returns true when the incoming death screen should not be shown, either because it does not belong to
     * the current connection or because the tracked screen only receives its new reason.
     */
    public boolean receive(
            final ClientPacketListener source,
            final ClientPacketListener current,
            final LocalPlayer player,
            final Screen foreground,
            final DeathScreen incoming
    ) {
        tick(current, player);
        // Death screens from a stale or disconnected listener are swallowed.
        if (source != current || source == null || !source.getConnection().isConnected()) {
            return true;
        }
        // Anything not for the live, dying current player is shown normally and left untracked.
        if (player == null || !player.isDeadOrDying() || !(incoming instanceof DeathScreenAccess next) || next.bedrockDeathPlayer() != player) {
            return false;
        }
        // An already visible death screen for the same player and hardcore mode becomes the
        // tracked one.
        if (foreground instanceof DeathScreen active && active instanceof DeathScreenAccess visible && visible.bedrockDeathPlayer() == player && visible.bedrockDeathHardcore() == next.bedrockDeathHardcore()) {
            owner = source;
            this.player = player;
            screen = active;
        }
        // A new context tracks and shows the incoming screen; a matching one only takes its
        // reason, so the tracked screen's stage and timers carry on.
        if (screen == null || owner != source || this.player != player || ((DeathScreenAccess) screen).bedrockDeathHardcore() != next.bedrockDeathHardcore()) {
            owner = source;
            this.player = player;
            screen = incoming;
            return false;
        }
        ((DeathScreenAccess) screen).bedrockDeathReason(next.bedrockDeathReason());
        return true;
    }

    /**
     * Clears stale identity and cancels the client-local respawning display if the player object changes.
     */
    public void tick(final ClientPacketListener current, final LocalPlayer player) {
        // A change of listener or player object, a revival or a disconnect drops the tracked
        // context and ends the respawning display.
        if (owner != null && (owner != current || this.player != player || player == null || !player.isDeadOrDying() || !owner.getConnection().isConnected())) {
            owner = null;
            this.player = null;
            screen = null;
            respawning = false;
        }
    }

    /**
     * Opens a deferred form once the player is alive and no level is loading, and drives a pending respawn:
     * after the first deadline it enters the loading phase, then retries the respawn every second.
     */
    public void tick(final ClientPacketListener current, final LocalPlayer player, final Screen foreground) {
        tick(current, player);
        if (form != null && player != null && !player.isDeadOrDying() && !(foreground instanceof LevelLoadingScreen)) {
            // Cleared before running, so a form that the callback defers again is kept.
            final Runnable open = form;
            form = null;
            open.run();
        }
        if (!respawning) return;
        // Leaving the tracked screen cancels the respawning display without sending anything.
        if (foreground != screen) {
            respawning = false;
            return;
        }
        final long now = clock.getAsLong();
        if (now < deadline) return;
        // Requested at t = 0: respawn at 0, loading phase from 500 ms, then another respawn at
        // 1500, 2500 and so on while still dead.
        if (!loading) {
            loading = true;
        } else {
            this.player.respawn();
        }
        deadline = now + 1_000L;
    }

    /**
     * Starts only one client-local respawning display for the identified death context.
     */
    public void respawn(
            final ClientPacketListener source,
            final ClientPacketListener current,
            final LocalPlayer player,
            final DeathScreen screen
    ) {
        tick(current, player);
        // A request while one is pending is ignored, so only one respawn runs until the context
        // resets.
        if (source != current || source == null || !source.getConnection().isConnected() || player == null || !player.isDeadOrDying() || respawning) return;
        // A null screen is accepted; a screen belonging to another player is not.
        if (screen != null && (!(screen instanceof DeathScreenAccess access) || access.bedrockDeathPlayer() != player)) return;
        owner = source;
        this.player = player;
        this.screen = screen;
        respawning = true;
        loading = false;
        deadline = clock.getAsLong() + 500L;
        player.respawn();
    }

    /**
     * Tracks the death screen and allows the game menu once its buttons are shown and no respawn is pending.
     */
    public boolean gameMenu(final ClientPacketListener current, final LocalPlayer player, final DeathScreen screen) {
        tick(current, player);
        // Allowed only for the connected, dying current player with no pending respawn, once this
        // screen's buttons are shown.
        if (current == null || !current.getConnection().isConnected() || player == null || !player.isDeadOrDying() || respawning || !(screen instanceof DeathScreenAccess access) || access.bedrockDeathPlayer() != player || !BedrockDeathScreenStages.buttonsShown(screen, false)) return false;
        owner = current;
        this.player = player;
        this.screen = screen;
        return true;
    }

    /**
     * Reuses the tracked screen when the incoming one matches its player and hardcore state.
     */
    public DeathScreen automaticScreen(final ClientPacketListener current, final LocalPlayer player, final DeathScreen incoming) {
        tick(current, player);
        // Returns the incoming screen unless a tracked one exists with the same player and
        // hardcore mode.
        if (screen == null || !(incoming instanceof DeathScreenAccess next) || next.bedrockDeathPlayer() != player || next.bedrockDeathHardcore() != ((DeathScreenAccess) screen).bedrockDeathHardcore()) return incoming;
        return screen;
    }

    private boolean pending(final ClientPacketListener current, final LocalPlayer player, final DeathScreen screen) {
        // Identity is by reference for listener, player and screen alike.
        return respawning && owner == current && this.player == player && this.screen == screen;
    }

    /**
     * Holds a form while the player is dead so it can be opened once the player is alive again.
     */
    public boolean deferForm(final LocalPlayer player, final Runnable open) {
        // Returns false for a living player so the caller opens the form itself; only one form is
        // held and a later one replaces it.
        if (player == null || !player.isDeadOrDying()) return false;
        form = open;
        return true;
    }

    /**
     * Drops any unopened deferred form.
     */
    public void clearForm() {
        form = null;
    }

    public interface Owner {
        BedrockDeathScreenUpdates bedrockDeathScreens();
    }
}
