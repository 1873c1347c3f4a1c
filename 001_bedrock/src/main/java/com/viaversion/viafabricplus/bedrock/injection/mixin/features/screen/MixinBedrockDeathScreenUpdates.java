/*
 * Attaches a BedrockDeathScreenUpdates instance to each ClientPacketListener and routes two events
 * into it: the death screen set by handlePlayerCombatKill, and the end of each listener tick. Both
 * routes are skipped unless the connection is Bedrock, so Java connections behave as in the game.
 * Other code, such as the automatic death screen hook, finds the instance from the current
 * connection through the Owner interface.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.screen;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.screen.death.BedrockDeathScreenUpdates;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Each play connection owns its death screen state: incoming death screens and the per-tick
 * respawn and deferred-form handling go through it on Bedrock connections.
 */
@Mixin(ClientPacketListener.class)
public abstract class MixinBedrockDeathScreenUpdates implements BedrockDeathScreenUpdates.Owner {

    /**
     * Created with the listener, so every new connection starts with fresh death screen state.
     */
    @Unique
    private final BedrockDeathScreenUpdates bedrockDeathScreens = new BedrockDeathScreenUpdates();

    @Override
    public BedrockDeathScreenUpdates bedrockDeathScreens() {
        return this.bedrockDeathScreens;
    }

    /**
     * Wraps only the setScreen call inside handlePlayerCombatKill and leaves the rest of the kill
     * handling in place.
     */
    @WrapOperation(
        method = "handlePlayerCombatKill",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/Gui;setScreen(Lnet/minecraft/client/gui/screens/Screen;)V")
    )
    private void receiveDeathScreen(final Gui gui, final Screen screen, final Operation<Void> original) {
        // receive is given both this listener and the client's current connection, which lets it
        // tell when this listener is no longer the active one.
        final Minecraft client = Minecraft.getInstance();
        // A death screen the tracked one absorbs, or one of a stale connection, is not shown.
        if (BedrockInputPermissions.isBedrockConnection() && screen instanceof DeathScreen incoming
            && this.bedrockDeathScreens.receive((ClientPacketListener) (Object) this, client.getConnection(), client.player, gui.screen(), incoming)) {
            // A true result from receive means the screen was absorbed or came from a stale
            // listener, so setScreen is skipped.
            return;
        }
        // Non-Bedrock connections, screens that are not death screens, and screens that receive
        // declines are all set as usual.
        original.call(gui, screen);
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void tickDeathScreens(final CallbackInfo ci) {
        // Checked before any other work, so a Java connection never reaches the tracker.
        if (!BedrockInputPermissions.isBedrockConnection()) return;
        final Minecraft client = Minecraft.getInstance();
        // Passes the client's current connection, player and open screen. The tracker decides what
        // these mean for respawning and for deferred forms.
        this.bedrockDeathScreens.tick(client.getConnection(), client.player, client.gui.screen());
    }
}
