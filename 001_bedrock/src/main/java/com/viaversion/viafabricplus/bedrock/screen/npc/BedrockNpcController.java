/*
 * Drives one NPC scene for the native UI screen, either a plain dialogue or, when the scene
 * carries an editor source, an NPC editor backed by NpcEditorState. Plain dialogues hand clicks
 * and cancellation to BedrockNpcConversation, which sends a single button or exit response. Editor
 * mode turns command clicks and text edits into state changes and sends each queued update as a
 * custom click packet. On refresh it rebuilds the scene from the resolver. Every action first
 * checks current(): the conversation must not be retired, this must be the controller that is
 * active in BedrockNativeNpcs, and the owning connection must still be live.
 */
package com.viaversion.viafabricplus.bedrock.screen.npc;

import com.mojang.blaze3d.Blaze3D;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiController;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.resourcepack.ui.NpcDialogueUi;
import net.draberia.viabedrock.api.resourcepack.ui.NpcEditorState;

final class BedrockNpcController implements NativeUiController, NativeUiController.Inputs {
    private final ClientPacketListener owner;
    private final BedrockNpcConversation conversation;
    private final NpcEditorState editor;
    private final NpcDialogueUi resolver;
    private BedrockNpcScene editorScene;
    /**
     * Interactive nodes of the current editorScene, compared by identity so that only nodes from
     * the latest build are accepted. The set is refilled on each refresh.
     */
    private final Set<NativeUiScene.Node> editorControls = Collections.newSetFromMap(new IdentityHashMap<>());

    BedrockNpcController(final ClientPacketListener owner, final BedrockNpcScene scene, final NpcDialogueUi resolver) {
        this.owner = owner;
        conversation = new BedrockNpcConversation(scene);
        // Without an editor source the scene is a plain dialogue: editor and resolver stay null,
        // editorScene is never set, and every editor-only branch is skipped.
        if (scene.editorSource() == null) {
            editor = null;
            this.resolver = null;
        } else {
            final var source = JsonParser.parseString(scene.editorSource()).getAsJsonObject();
            // The editor source must carry the same response_id as the scene. Otherwise
            // construction throws and accept rejects the message.
            if (!scene.identifier().equals(source.get("response_id").getAsString())) {
                throw new IllegalArgumentException("NPC editor identity does not match its scene");
            }
            editor = new NpcEditorState(source);
            this.resolver = resolver;
            editorScene = scene;
            collectEditorControls(scene.root());
        }
    }

    String identifier() {
        return conversation.scene().identifier();
    }

    void retire() {
        conversation.retire();
    }

    boolean ownedBy(final ClientPacketListener owner) {
        return this.owner == owner;
    }

    @Override
    public String title() {
        return editor == null ? conversation.scene().title() : editorScene.title();
    }

    @Override
    public NativeUiScene.Node root() {
        return editor == null ? conversation.scene().root() : editorScene.root();
    }

    @Override
    public void validateVisibleControls() {
        NativeUiScene.validateVisibleControls(root(), BedrockNpcScene.RENDERERS);
    }

    @Override
    public void validateResponseControls(final List<NativeUiScene.Node> controls) {
        for (final var node : controls) {
            // Plain dialogues allow only action or url controls, while editors also allow command
            // and input controls. Any other interactive control fails validation.
            if (!node.has("action") && !node.has("url") && (editor == null || !node.has("command") && !node.has("input"))) {
                throw new IllegalArgumentException("Unsupported native NPC interaction");
            }
        }
    }

    @Override
    public boolean current() {
        return conversation.current() && BedrockNativeNpcs.current(this) && BedrockNativeNpcs.connected(owner);
    }

    @Override
    public NativeUiController.Activation activate(final NativeUiScene.Node node) {
        if (!current()) return NativeUiController.Activation.STAY;
        if (editor != null) {
            // Editor clicks count only for nodes of the current editorScene. Controls that are not
            // commands, such as inputs, keep the screen open.
            if (!editorControls.contains(node)) return NativeUiController.Activation.STAY;
            if (node.has("command")) {
                // selection must be an exact integer, or intValueExact throws ArithmeticException.
                // When it is absent, -1 is passed.
                editor.activate(
                        node.string("command", ""),
                        node.has("selection") ? node.get("selection").getAsBigDecimal().intValueExact() : -1
                );
                sendEditorUpdates();
                // When the command closes the editor, a single exit response (-1) follows the edit
                // updates and the screen closes.
                if (editor.closed()) {
                    conversation.cancel(this::respond);
                    return NativeUiController.Activation.CLOSE;
                }
                return NativeUiController.Activation.STAY;
            }
            return NativeUiController.Activation.STAY;
        }
        return conversation.activate(node, this::respond, Blaze3D::openUri) ? NativeUiController.Activation.CLOSE : NativeUiController.Activation.STAY;
    }

    @Override
    public void cancel() {
        if (!current()) return;
        if (editor != null) {
            while (!editor.closed()) editor.cancel();
            sendEditorUpdates();
        }
        conversation.cancel(this::respond);
    }

    @Override
    public NativeUiController.Activation dismiss() {
        // Each dismiss in editor mode cancels one step. Only once the editor reports closed does
        // it send the exit response and close the screen.
        if (editor == null) return NativeUiController.super.dismiss();
        if (!current()) return NativeUiController.Activation.STAY;
        editor.cancel();
        sendEditorUpdates();
        if (editor.closed()) {
            conversation.cancel(this::respond);
            return NativeUiController.Activation.CLOSE;
        }
        return NativeUiController.Activation.STAY;
    }

    @Override
    public void refresh() {
        if (editor == null || editor.closed()) return;
        // Re-resolves the scene from the current editor state, keeping the same identifier and
        // editor source. A response_id mismatch makes parse throw. The new nodes replace the
        // tracked controls, so clicks on nodes from the old build are ignored.
        editorScene = BedrockNpcScene.parse(identifier(), resolver.resolve(editor).toString(), editorScene.editorSource());
        editorControls.clear();
        collectEditorControls(editorScene.root());
    }

    @Override
    public NativeUiController.Inputs inputs() {
        return editor == null ? null : this;
    }

    /**
     * inputs() exposes this object only when editor is non-null; in dialogue mode these methods
     * would hit a null editor.
     */
    @Override
    public int maxLength(final int index) {
        return editor.maxLength(index);
    }

    @Override
    public String text(final int index) {
        return editor.text(index);
    }

    @Override
    public String placeholder(final int index) {
        return resolver.placeholder(editor, index);
    }

    @Override
    public boolean isSlider(final int index) {
        // The editor has no sliders, so slide and adjust always throw.
        return false;
    }

    @Override
    public void slide(final int index, final double fraction) {
        throw new IllegalArgumentException("NPC editor has no slider input");
    }

    @Override
    public void adjust(final int index, final int direction) {
        throw new IllegalArgumentException("NPC editor has no slider input");
    }

    @Override
    public boolean setText(final int index, final String value) {
        if (!current()) return false;
        // Queued updates are sent after every edit. The return value only reports whether the text
        // changed.
        final var changed = editor.setText(index, value);
        sendEditorUpdates();
        return changed;
    }

    private void collectEditorControls(final NativeUiScene.Node node) {
        if (node.interactive()) editorControls.add(node);
        node.children().forEach(this::collectEditorControls);
    }

    private void sendEditorUpdates() {
        // Each queued edit becomes its own packet on the scene identifier, carrying edit_type,
        // data and action_index. When this controller is stale or disconnected it returns before
        // draining, so the queue is left untouched.
        if (!BedrockNativeNpcs.current(this) || !BedrockNativeNpcs.connected(owner)) return;
        for (final var update : editor.drainUpdates()) {
            final var response = new CompoundTag();
            response.putInt("edit_type", update.type().getValue());
            response.putString("data", update.data());
            response.putInt("action_index", update.actionIndex());
            owner.send(new ServerboundCustomClickActionPacket(Identifier.parse(identifier()), Optional.of(response)));
        }
    }

    private void respond(final int action) {
        if (!BedrockNativeNpcs.current(this) || !BedrockNativeNpcs.connected(owner)) return;
        respond(owner, Identifier.parse(identifier()), action);
    }

    /**
     * Called before any controller exists, so it checks only the connection. An identifier that
     * tryParse cannot parse is skipped without a reply.
     */
    static void reject(final ClientPacketListener owner, final String identifier) {
        final var id = Identifier.tryParse(identifier);
        if (id != null && BedrockNativeNpcs.connected(owner)) respond(owner, id, -1);
    }

    private static void respond(final ClientPacketListener owner, final Identifier identifier, final int action) {
        final var response = new CompoundTag();
        // A negative action is encoded as exit=true, otherwise as button_id. For example, cancel
        // passes -1 and sends exit, while a button with action 3 sends button_id 3.
        if (action < 0) {
            response.putBoolean("exit", true);
        } else {
            response.putInt("button_id", action);
        }
        owner.send(new ServerboundCustomClickActionPacket(identifier, Optional.of(response)));
    }

    @Override
    public void failed(final RuntimeException exception) {
        // A render failure is logged, then the exit response is sent, along with editor
        // cancellation updates when there is an editor. Finally this controller is cleared from
        // BedrockNativeNpcs and its screen is closed.
        if (!current()) return;
        ViaFabricPlusBedrock.impl().logger().error("Native NPC scene could not be rendered", exception);
        cancel();
        BedrockNativeNpcs.close(this);
    }
}
