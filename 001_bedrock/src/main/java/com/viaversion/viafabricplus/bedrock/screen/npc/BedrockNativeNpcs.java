/*
 * Receives NPC dialogue and NPC editor messages from the server and turns each into a
 * BedrockNpcController shown in a NativeUiSceneScreen. register installs the payload types and
 * per-connection receivers, and every message then goes through accept on the client thread.
 * accept retires any earlier controller before it builds the next one. At most one controller is
 * active at a time, held in a static field that controllers check by identity to decide whether
 * they are still current. A message with null inputs closes the matching open dialogue instead of
 * opening one, and a disconnect closes the dialogue owned by that connection.
 */
package com.viaversion.viafabricplus.bedrock.screen.npc;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockUiContext;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiSceneScreen;
import com.viaversion.viaversion.libs.gson.JsonParser;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.draberia.viabedrock.api.model.NativeNpcDialogueMessage;
import net.draberia.viabedrock.api.resourcepack.ui.NpcDialogueUi;
import net.draberia.viabedrock.api.resourcepack.ui.NpcEditorState;

public final class BedrockNativeNpcs {
    /**
     * Controllers compare themselves against this field by identity. It is replaced for each
     * accepted scene and cleared by close.
     */
    private static BedrockNpcController active;

    private BedrockNativeNpcs() {
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(NativeNpcDialoguePayload.TYPE, NativeNpcDialoguePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeNpcEditorPayload.TYPE, NativeNpcEditorPayload.CODEC);
        // Receivers are registered on each INIT so that the lambda captures that connection's
        // listener as the owner. The editor flag is the only thing that separates the two payload
        // types, which share one message model.
        ClientPlayConnectionEvents.INIT.register((listener, client) -> ClientPlayNetworking.registerReceiver(
                NativeNpcEditorPayload.TYPE,
                (payload, context) -> accept(listener, payload.message(), true)
        ));
        ClientPlayConnectionEvents.INIT.register((listener, client) -> ClientPlayNetworking.registerReceiver(
                NativeNpcDialoguePayload.TYPE,
                (payload, context) -> accept(listener, payload.message(), false)
        ));
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> disconnected(listener));
    }

    static boolean current(final BedrockNpcController conversation) {
        return active == conversation;
    }

    /**
     * True only when owner is the client's current connection and its network connection is still
     * open, so messages and responses tied to a stale listener are dropped.
     */
    static boolean connected(final ClientPacketListener owner) {
        final var listener = Minecraft.getInstance().getConnection();
        return owner != null && listener == owner && owner.getConnection().isConnected();
    }

    static void disconnected(final ClientPacketListener owner) {
        if (active != null && active.ownedBy(owner)) close(active);
    }

    static void close(final BedrockNpcController conversation) {
        // Stale controllers are ignored, so closing an older conversation can never clear a newer
        // one.
        if (active != conversation) return;
        conversation.retire();
        active = null;
        closeOwnedScreen(conversation);
    }

    private static void closeOwnedScreen(final BedrockNpcController conversation) {
        final var client = Minecraft.getInstance();
        // Only a scene screen driven by this controller is closed; any unrelated screen stays
        // open. A null conversation, which is possible when accept had no previous controller,
        // does nothing.
        if (conversation != null && client.gui.screen() instanceof NativeUiSceneScreen scene && scene.controlledBy(conversation)) {
            client.gui.setScreen(null);
        }
    }

    static void accept(final ClientPacketListener owner, final NativeNpcDialogueMessage message, final boolean editor) {
        final var client = Minecraft.getInstance();
        // Screens and the active field are changed inside execute, on the client thread.
        client.execute(() -> {
            if (!connected(owner)) return;
            // Null inputs mean a close request. It closes the active dialogue only when the same
            // connection owns it and its identifier equals the response identifier.
            if (message.inputs() == null) {
                if (active != null && active.ownedBy(owner) && active.identifier().equals(message.responseIdentifier())) close(active);
                return;
            }
            // The previous controller is retired before parsing, so it cannot respond even if the
            // new scene fails. Its screen is closed explicitly only on failure; on success
            // setScreen replaces it.
            final var previous = active;
            if (previous != null) previous.retire();
            active = null;
            final BedrockNpcController next;
            try {
                final var program = BedrockUiContext.program(message.context());
                // A message whose context has no matching program takes the same reject path as a
                // malformed scene.
                if (program == null) throw new IllegalArgumentException("NPC dialogue belongs to another UI program");
                final var resolver = new NpcDialogueUi(program);
                final var inputs = JsonParser.parseString(message.inputs()).getAsJsonObject();
                // Editor messages resolve through NpcEditorState and keep the raw inputs as the
                // editor source. Plain dialogue passes null instead, so the controller is built
                // without an editor.
                final var scene = editor ? resolver.resolve(new NpcEditorState(inputs)) : resolver.resolveDialogue(inputs);
                next = new BedrockNpcController(
                        owner,
                        BedrockNpcScene.parse(message.responseIdentifier(), scene.toString(),
                                editor ? message.inputs() : null),
                        resolver);
            } catch (final RuntimeException exception) {
                // Any parse or resolve failure sends an exit response for the identifier, then
                // logs the error.
                closeOwnedScreen(previous);
                BedrockNpcController.reject(owner, message.responseIdentifier());
                ViaFabricPlusBedrock.impl().logger().error("Invalid native NPC scene", exception);
                return;
            }
            active = next;
            try {
                // If building or showing the screen throws, the controller's failed handler logs
                // the error, cancels the conversation and closes itself.
                client.gui.setScreen(new NativeUiSceneScreen(next));
            } catch (final RuntimeException exception) {
                next.failed(exception);
            }
        });
    }
}
