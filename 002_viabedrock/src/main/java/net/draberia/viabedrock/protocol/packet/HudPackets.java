package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import net.draberia.viabedrock.api.model.NativeHudInputs;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.storage.NativeToastQueue;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * The HUD the client draws with the server's UI: toasts and the matchmaking popup, shown and
 * moved on each tick.
 */
public final class HudPackets {

    private HudPackets() {
    }

    /**
     * Moves the toasts and the matchmaking popup on by one tick.
     */
    public static void tick(final UserConnection user) {
        final NativeToastQueue toasts = user.get(NativeToastQueue.class);
        if (toasts != null) presentToast(user, toasts.tick());
        MatchmakingPackets.tick(user);
    }

    /**
     * Shows a step of the toast queue: a toast sliding in, updated or sliding out. Nothing for no
     * step, for a recipe unlock (none is queued yet), or while the client draws no native HUD.
     */
    static void presentToast(final UserConnection user, final NativeToastQueue.Step step) {
        if (step == null || !(step.toast() instanceof final NativeToastQueue.Toast toast)) return;
        final int context = ResourcePackStorage.nativeUiContext(user, NativeHudInputs.CHANNEL);
        if (context == 0) return;
        final NativeHudInputs inputs = new NativeHudInputs(context, NativeHudInputs.Kind.TOAST,
            NativeHudInputs.toast(toast.title(), toast.content(), step.phase()).toString(), !step.update(), step.ticks());
        final PacketWrapper payload = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
        payload.write(Types.STRING, NativeHudInputs.CHANNEL);
        payload.write(NativeHudInputs.TYPE, inputs);
        payload.send(BedrockProtocol.class);
    }

}
