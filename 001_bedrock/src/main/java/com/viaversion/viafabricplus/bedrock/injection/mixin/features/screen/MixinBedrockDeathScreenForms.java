/*
 * Hooks the client's dialog packets on Bedrock connections. A shown dialog can be held back by the
 * connection's death-screen state and replayed later. A cleared dialog is passed on both to that
 * state and to the Bedrock native forms. The dialog hook acts only when the listener is a
 * ClientPacketListener that also implements BedrockDeathScreenUpdates.Owner; the clear hook checks
 * each of those types separately.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.screen;

import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.screen.death.BedrockDeathScreenUpdates;
import com.viaversion.viafabricplus.bedrock.screen.form.BedrockNativeForms;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.ClientboundClearDialogPacket;
import net.minecraft.network.protocol.common.ClientboundShowDialogPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientCommonPacketListenerImpl.class)
public abstract class MixinBedrockDeathScreenForms {

    /**
     * Injected after the thread check, so the body runs on the client thread, where reading
     * client.player and client.gui is allowed.
     */
    @Inject(
        method = "handleShowDialog",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;Lnet/minecraft/network/PacketProcessor;)V", shift = At.Shift.AFTER),
        cancellable = true
    )
    private void deferDialog(final ClientboundShowDialogPacket packet, final CallbackInfo ci) {
        // The pattern matches bind listener and owner; if the connection is not Bedrock or either
        // type test fails, vanilla handling continues untouched.
        if (!BedrockInputPermissions.isBedrockConnection() || !((Object) this instanceof ClientPacketListener listener) || !(listener instanceof BedrockDeathScreenUpdates.Owner owner)) {
            return;
        }

        final Minecraft client = Minecraft.getInstance();
        // deferForm receives the player and a Runnable that replays showDialog later.
        // client.gui.screen() is read inside the lambda, so it is the screen current at replay
        // time. If deferForm returns true, vanilla display is cancelled and the form waits; if
        // false, it is shown now as usual.
        if (owner.bedrockDeathScreens().deferForm(client.player, () -> listener.showDialog(packet.dialog(), client.gui.screen()))) {
            ci.cancel();
        }
    }

    /**
     * Runs at TAIL, after vanilla has handled the clear.
     */
    @Inject(method = "handleClearDialog", at = @At("TAIL"))
    private void clearDeferredForm(final ClientboundClearDialogPacket packet, final CallbackInfo ci) {
        // Passes the clear on to the owner's death-screen state through clearForm, the counterpart
        // of deferForm.
        if (this instanceof BedrockDeathScreenUpdates.Owner owner) {
            owner.bedrockDeathScreens().clearForm();
        }
        // The game only closes its own dialog screens; a Bedrock form shown for this connection
        // is cleared here.
        if ((Object) this instanceof ClientPacketListener listener) {
            BedrockNativeForms.clearDialog(listener);
        }
    }
}
