/*
 * Turns Bedrock matchmaking state packets into native HUD output on the Java side: a long-lived
 * queue popup and one-off toasts, both sent as custom payloads on the native HUD inputs channel.
 * The per-connection MatchmakingQueue holds the queue title and timer, and entering or leaving it
 * decides whether the popup slides in or out. tick re-presents the popup whenever the queue
 * reports a change. handleExit cancels on the player's behalf, sending a Bedrock cancel to the
 * server before hiding the popup.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import net.draberia.viabedrock.api.model.NativeHudInputs;
import net.draberia.viabedrock.api.resourcepack.definition.TextDefinitions;
import net.draberia.viabedrock.api.resourcepack.ui.HudToastUi;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.MatchmakingState;
import net.draberia.viabedrock.protocol.storage.MatchmakingQueue;
import net.draberia.viabedrock.protocol.storage.NativeToastQueue;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public final class MatchmakingPackets {

    public static final String EXIT_CHANNEL = "viabedrock:matchmaking_exit_v1";

    private static final int POPUP_TICKS = 216_000; // 3 hours at 20 tps
    /**
     * Duration passed with the OUT phase, much shorter than the one used while the popup is shown.
     */
    private static final int SLIDE_OUT_TICKS = 8;

    public static void register(final BedrockProtocol protocol) {
        // No Java packet corresponds to this one, so the wrapper is cancelled up front and every
        // effect goes through separately created payloads.
        protocol.registerClientbound(ClientboundBedrockPackets.MATCHMAKING_STATE, null, wrapper -> {
            wrapper.cancel();

            // Unknown state bytes fall back to Idle, which shows no toast and only hides a popup
            // for a player who is queued.
            final MatchmakingState state = MatchmakingState.getByValue(wrapper.read(Types.UNSIGNED_BYTE), MatchmakingState.Idle);
            final String progress = wrapper.read(BedrockTypes.STRING);
            // Java evaluates constructor arguments left to right, so the player string is read
            // before the local flag, matching wire order.
            final Options options = wrapper.read(Types.BOOLEAN)
                ? new Options(wrapper.read(BedrockTypes.STRING), wrapper.read(Types.BOOLEAN))
                : null;

            // Only handled when the native HUD UI channel is available
            if (ResourcePackStorage.nativeUiContext(wrapper.user(), "viabedrock:native_hud_inputs_v1") == 0) {
                // Without the HUD channel neither popup nor toast can be shown, so the state is
                // dropped and the queue storage is left untouched.
                return;
            }
            final TextDefinitions texts = wrapper.user().get(ResourcePackStorage.class).getTexts();
            final MatchmakingQueue queue = wrapper.user().get(MatchmakingQueue.class);

            if (state == MatchmakingState.Matchmaking) {
                // The boolean from enter becomes the restart flag, so the popup animation restarts
                // only when enter reports a changed progress text.
                final boolean progressChanged = queue.enter(texts.translate("matchmaking.toast.inQueue", progress), System.nanoTime());
                presentPopup(wrapper.user(), HudToastUi.Phase.IN, progressChanged);
            } else if (queue.leave()) {
                presentPopup(wrapper.user(), HudToastUi.Phase.OUT, true);
            }

            final String message = message(state, progress, options, texts);
            if (message != null) {
                // The toast is queued with an empty second field and then presented through
                // HudPackets.
                HudPackets.presentToast(wrapper.user(), wrapper.user().get(NativeToastQueue.class).add(new NativeToastQueue.Toast(message, "")));
            }
        });
    }

    /** Returns the toast message for the state, or null if no toast is shown */
    static String message(final MatchmakingState state, final String progress, final Options options, final TextDefinitions texts) {
        // For Canceled with local false and an empty player, the generic canceled text is used;
        // with a named player, canceledByPlayer receives that name.
        return switch (state) {
            case Matchmaking, Idle -> null;
            case RequeueAsParty -> texts.translate("matchmaking.toast.requeueAsParty");
            case MatchFound -> texts.translate("matchmaking.toast.loading", progress);
            case TimedOut -> texts.translate("matchmaking.toast.timedOut");
            case ServerShutdown -> texts.translate("matchmaking.toast.serverShutdown");
            case PlayerLeftParty -> texts.translate("matchmaking.toast.partyLeftQueue");
            case Canceled -> options == null ? texts.translate("matchmaking.toast.canceled")
                : options.local() ? texts.translate("matchmaking.toast.queueCanceled")
                    : options.player().isEmpty() ? texts.translate("matchmaking.toast.canceled")
                        : texts.translate("matchmaking.toast.canceledByPlayer", options.player());
            case PlayerLeftServer -> options == null ? texts.translate("matchmaking.toast.canceled")
                : options.local() ? texts.translate("matchmaking.toast.localPlayerLeftServer")
                    : options.player().isEmpty() ? texts.translate("matchmaking.toast.canceled")
                        : texts.translate("matchmaking.toast.playerLeftServer", options.player());
        };
    }

    public static void tick(final UserConnection user) {
        final MatchmakingQueue queue = user.get(MatchmakingQueue.class);
        // Uses the same nanoTime clock as enter. A true result re-presents the IN phase without a
        // restart, so the running animation continues.
        if (queue != null && queue.tick(System.nanoTime())) {
            presentPopup(user, HudToastUi.Phase.IN, false);
        }
    }

    /**
     * Cancels matchmaking on the server and hides the queue popup if the player is in a queue.
     */
    public static void handleExit(final UserConnection user) {
        final MatchmakingQueue queue = user.get(MatchmakingQueue.class);
        // Without storage or an active queue there is nothing to cancel, so no packet is sent to
        // the server.
        if (queue == null || !queue.inQueue()) {
            return;
        }
        final PacketWrapper cancel = PacketWrapper.create(ServerboundBedrockPackets.MATCHMAKING_CANCEL, user);
        cancel.sendToServer(BedrockProtocol.class);

        // The result of leave is ignored because inQueue was already checked above.
        queue.leave();
        presentPopup(user, HudToastUi.Phase.OUT, true);
    }

    private static void presentPopup(final UserConnection user, final HudToastUi.Phase phase, final boolean restart) {
        final int context = ResourcePackStorage.nativeUiContext(user, "viabedrock:native_hud_inputs_v1");
        // A context of 0 means the client lacks the native HUD inputs channel.
        if (context == 0) {
            return;
        }
        final MatchmakingQueue queue = user.get(MatchmakingQueue.class);
        // The IN phase uses POPUP_TICKS so the popup stays up for the whole wait, and the OUT
        // phase uses SLIDE_OUT_TICKS.
        final NativeHudInputs inputs = new NativeHudInputs(context, NativeHudInputs.Kind.MATCHMAKING,
            NativeHudInputs.matchmaking(queue.title(), queue.timer(), phase).toString(), restart, phase == HudToastUi.Phase.IN ? POPUP_TICKS : SLIDE_OUT_TICKS);
        // Skip if the resource pack's UI resolves no scene for these inputs
        if (inputs.resolve(user.get(ResourcePackStorage.class).getJsonUiProgram()).scene().isEmpty()) {
            // This keeps the client from receiving inputs its resource pack cannot display.
            return;
        }
        final PacketWrapper payload = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
        payload.write(Types.STRING, "viabedrock:native_hud_inputs_v1");
        payload.write(NativeHudInputs.TYPE, inputs);
        payload.send(BedrockProtocol.class);
    }

    /**
     * The optional fields after the state in the matchmaking state packet.
     */
    public record Options(String player, boolean local) {
    }

    private MatchmakingPackets() {
    }

}
