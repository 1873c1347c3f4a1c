// Stand-in for the game's client class MultiPlayerGameMode (plain).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private GameType localPlayerMode = GameType.SURVIVAL;

    public MultiPlayerGameMode(final Minecraft minecraft, final ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public GameType getPlayerMode() {
        return this.localPlayerMode;
    }

    public void setLocalMode(final GameType mode) {
        this.localPlayerMode = mode;
    }

    public void handleInventoryButtonClick(final int containerId, final int buttonId) {
    }

    public void releaseUsingItem(final Player player) {
        player.releaseUsingItem();
    }

    /**
     * Always PASS here with no packet sent; the game performs the use and tells the server.
     */
    public InteractionResult useItemOn(final LocalPlayer player, final InteractionHand hand, final BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    private InteractionResult performUseItemOn(final LocalPlayer player, final InteractionHand hand, final BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public InteractionResult interact(final Player player, final Entity target, final InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public InteractionResult useItem(final Player player, final InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /**
     * Empty here; the game sends and performs the attack.
     */
    public void attack(final Player player, final Entity target) {
    }
}
