package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import net.draberia.viabedrock.api.model.NativeHudInputs;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.storage.BossBarStorage;
import net.draberia.viabedrock.protocol.storage.HudTextStorage;
import net.draberia.viabedrock.protocol.storage.NativeToastQueue;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.storage.ScoreboardStorage;

/**
 * The HUD the client draws with the server's UI: the whole HUD's root, the sidebar, chat, title,
 * action bar, and toasts and the matchmaking popup, shown and moved on each tick.
 */
public final class HudPackets {

    /**
     * The longest a HUD input stays up, 3 hours at 20 tps; the root and the sidebar stay that
     * long.
     */
    static final int MAX_TICKS = 216_000;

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
     * Shows a step of the toast queue: a toast sliding in, updated or sliding out; a recipe unlock
     * shows the item of its current recipe. Nothing for no step, or while the client draws no
     * native HUD.
     */
    static void presentToast(final UserConnection user, final NativeToastQueue.Step step) {
        if (step == null) return;
        // No text of the recipe toast is known, so its title and text stay empty.
        final JsonObject inputs = switch (step.toast()) {
            case NativeToastQueue.Toast toast -> NativeHudInputs.toast(toast.title(), toast.content(), step.phase());
            case NativeToastQueue.RecipeUnlock recipes -> NativeHudInputs.recipeToast("", "", recipes.items().get(recipes.index()), step.phase());
        };
        present(user, NativeHudInputs.Kind.TOAST, inputs, !step.update(), step.ticks());
    }

    /**
     * The whole HUD: the shown boss bars, the last title and the sidebar. restart replays its
     * animations from their start.
     */
    static void presentRoot(final UserConnection user, final boolean restart) {
        final BossBarStorage bars = user.get(BossBarStorage.class);
        final HudTextStorage texts = user.get(HudTextStorage.class);
        present(user, NativeHudInputs.Kind.ROOT, NativeHudInputs.root(bars.names(), bars.progress(), texts.title(),
            texts.subtitle(), null, user.get(ScoreboardStorage.class).sidebar()), restart, MAX_TICKS);
    }

    /**
     * Sends the inputs of one HUD kind, or clears the kind for null inputs; nothing while the
     * client draws no native HUD.
     */
    static void present(final UserConnection user, final NativeHudInputs.Kind kind, final JsonObject inputs,
                        final boolean restart, final int ticks) {
        final int context = ResourcePackStorage.nativeUiContext(user, NativeHudInputs.CHANNEL);
        if (context == 0) return;
        final PacketWrapper payload = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
        payload.write(Types.STRING, NativeHudInputs.CHANNEL);
        payload.write(NativeHudInputs.TYPE, inputs == null ? NativeHudInputs.clear(context, kind)
            : new NativeHudInputs(context, kind, inputs.toString(), restart, ticks));
        payload.send(BedrockProtocol.class);
    }

}
