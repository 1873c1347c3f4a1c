/*
 * Drives one native form screen. It answers the NativeUiController callbacks from its current
 * scene and turns each node activation into either a local input edit or a single response sent
 * through BedrockNativeForms or BedrockServerSettings. When rendering fails, it falls back to the
 * form's ordinary controls. Every path that sends a response checks or sets the responded flag, so
 * activations, cancels and failures after the first answer do nothing. A controller is backed
 * either by a custom form state (inputs and scene) or by action-form text inputs plus a
 * refreshable source. A settings screen, set through serverSettings, reroutes cancel, submit and
 * dismiss to the server settings reply.
 */
package com.viaversion.viafabricplus.bedrock.screen.form;

import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiController;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.nbt.CompoundTag;

/**
 * Owns one native server form for its Screen's lifetime.
 * <p>
 * Custom forms keep their input state and action forms can refresh their scene
 * from their source while the same Screen remains current. Each form is answered
 * at most once.
 */
final class BedrockFormController implements NativeUiController {
    /**
     * Connection the form belongs to; every send re-checks that this listener is still the live,
     * connected one and drops the response otherwise.
     */
    private final ClientPacketListener owner;
    private final int formId;
    private final BedrockCustomFormState custom;
    private final BedrockActionFormText text;
    private final BedrockActionFormSource action;
    /**
     * Non-null only for controllers built by serverSettings; its presence switches dismiss and
     * cancel to the server settings path.
     */
    private Screen settings;
    /**
     * Not final because refresh() replaces it, so title(), root() and the validators always read
     * the latest scene.
     */
    private BedrockFormScene scene;
    /**
     * Set on the first answer, and also by clearDialog, which sends nothing.
     */
    private boolean responded;

    BedrockFormController(final ClientPacketListener owner, final int formId, final BedrockFormScene scene, final BedrockCustomFormState custom) {
        this(owner, formId, scene, custom, null);
    }

    BedrockFormController(final ClientPacketListener owner, final int formId, final BedrockFormScene scene, final BedrockCustomFormState custom, final BedrockActionFormText text) {
        this(owner, formId, scene, custom, text, null);
    }

    BedrockFormController(final ClientPacketListener owner, final int formId, final BedrockFormScene scene, final BedrockCustomFormState custom, final BedrockActionFormText text, final BedrockActionFormSource action) {
        // inputs() and refresh() both prefer custom, so text or an action source passed alongside
        // it would be silently ignored; the mix is rejected instead.
        if (custom != null && (text != null || action != null)) {
            throw new IllegalArgumentException("Custom forms carry their own inputs");
        }
        this.owner = owner;
        this.formId = formId;
        this.scene = scene;
        this.custom = custom;
        this.text = text;
        this.action = action;
    }

    /**
     * The server settings custom form reacts like a server form, except
     * that dismissing it sends its current state and returns to the settings screen.
     */
    static BedrockFormController serverSettings(final ClientPacketListener owner, final int formId, final BedrockCustomFormState custom, final Screen settings) {
        // The scene is taken from the state once here, and settings is assigned afterwards because
        // no constructor accepts it.
        final BedrockFormController controller = new BedrockFormController(owner, formId, custom.scene(), custom);
        controller.settings = settings;
        return controller;
    }

    @Override
    public String title() {
        return scene.fallback().title();
    }

    @Override
    public boolean renderHud() {
        // Follows the scene's force_render_below flag, which defaults to false when absent.
        return scene.fallback().forceRenderBelow();
    }

    @Override
    public NativeUiScene.Node root() {
        return scene.root();
    }

    @Override
    public void validateVisibleControls() {
        scene.validateVisibleControls();
    }

    @Override
    public void validateResponseControls(final List<NativeUiScene.Node> controls) {
        // Only forms with fallback buttons need a response control; for example, a two-button
        // action form whose visible controls all carry negative actions is rejected.
        if (!scene.fallback().buttons().isEmpty() && controls.stream().noneMatch(node -> node.action() >= 0)) {
            throw new IllegalArgumentException("Native form has no usable response controls");
        }
    }

    @Override
    public boolean current() {
        return BedrockNativeForms.current(owner);
    }

    @Override
    public NativeUiController.Inputs inputs() {
        // Action forms without text inputs return null here.
        return custom != null ? custom : text;
    }

    @Override
    public void refresh() {
        // A custom scene is rebuilt from the current input state, and an action scene is
        // re-resolved from its source; a controller with neither keeps its scene.
        if (custom != null) {
            scene = custom.scene();
        } else if (action != null) {
            scene = action.scene();
        }
    }

    @Override
    public boolean refreshRequested() {
        // Only action forms can ask for a refresh; custom forms refresh only when the caller calls
        // refresh() directly.
        return action != null && action.takeChanged();
    }

    @Override
    public NativeUiController.Activation activate(final NativeUiScene.Node node) {
        // After an answer, further clicks keep the screen open but send nothing.
        if (responded) {
            return NativeUiController.Activation.STAY;
        }
        if (custom == null) {
            // In an action form, submit answers with the text inputs' response, and without text
            // inputs there is nothing to submit.
            if (node.string("command", "").equals("submit")) {
                if (text == null) {
                    return NativeUiController.Activation.STAY;
                }
                responded = true;
                BedrockNativeForms.respond(owner, formId, text.response());
                return NativeUiController.Activation.CLOSE;
            }
            // Input nodes in an action form are left to the screen's own input handling rather
            // than answered.
            if (node.has("input")) {
                return NativeUiController.Activation.STAY;
            }
            // Any other node answers with its action index; BedrockNativeForms.respond turns a
            // negative index into an exit reply.
            respond(node.action());
            return NativeUiController.Activation.CLOSE;
        }
        final String command = node.string("command", "");
        // On the settings screen, submit is also routed through dismiss, so it sends the current
        // state on the server_settings path rather than a form reply.
        if (settings != null && (command.equals("cancel") || command.equals("submit") || node.action() == -1)) {
            return dismiss();
        }
        if (command.equals("cancel") || node.action() == -1) {
            cancel();
            return NativeUiController.Activation.CLOSE;
        }
        if (command.equals("submit")) {
            // The response is built before responded is set, so if building it throws, the form
            // stays unanswered and a later cancel or failure can still reply.
            final CompoundTag response = custom.response();
            responded = true;
            BedrockNativeForms.respond(owner, formId, response);
            return NativeUiController.Activation.CLOSE;
        }
        // Nodes with no input and no recognised command are inert.
        if (!node.has("input")) {
            return NativeUiController.Activation.STAY;
        }

        final JsonObject input = node.properties().getAsJsonObject("input");
        // intValueExact throws on fractional or out-of-range numbers such as 1.5 instead of
        // truncating them, and a missing index throws too.
        final int index = input.get("index").getAsBigDecimal().intValueExact();
        // The checks run in order: expand comes first, then an explicit option, then toggles, and
        // a slider click steps the value up by 1.
        if (command.equals("expand")) {
            custom.expand(index);
        } else if (input.has("option")) {
            custom.select(index, input.get("option").getAsBigDecimal().intValueExact());
        } else if (custom.type(index).equals("toggle")) {
            custom.toggle(index);
        } else if (custom.isSlider(index)) {
            custom.adjust(index, 1);
        }
        return NativeUiController.Activation.STAY;
    }

    @Override
    public boolean clearDialog() {
        // Marks the form as answered without sending, so a later close or cancel sends no exit.
        responded = true;
        return true;
    }

    @Override
    public NativeUiController.Activation dismiss() {
        // Ordinary forms use the interface's default dismiss.
        if (settings == null) {
            return NativeUiController.super.dismiss();
        }
        // Sends the settings state once before switching back; REPLACED tells the caller that the
        // screen has already been swapped.
        cancel();
        Minecraft.getInstance().gui.setScreen(settings);
        return NativeUiController.Activation.REPLACED;
    }

    @Override
    public void cancel() {
        if (settings == null) {
            // respond is guarded by responded, so repeated cancels send only one exit.
            respond(-1);
        } else if (!responded) {
            responded = true;
            // Server settings send the whole current custom state on their own path instead of an
            // exit flag.
            BedrockServerSettings.respond(owner, formId, custom.response());
        }
    }

    private void respond(final int action) {
        if (responded) {
            return;
        }
        responded = true;
        BedrockNativeForms.respond(owner, formId, action);
    }

    @Override
    public void failed(final RuntimeException error) {
        // A form that is already answered or belongs to a dropped connection must not trigger a
        // fallback.
        if (responded || !current()) {
            return;
        }

        ViaFabricPlusBedrock.impl().logger().warn("Could not render native form; requesting its ordinary controls", error);
        responded = true;
        final Minecraft client = Minecraft.getInstance();
        // Settings and custom forms ask the server for a fallback and close. Action forms instead
        // open a local BedrockFallbackFormScreen built from the scene's fallback title, content
        // and buttons.
        if (settings != null) {
            BedrockServerSettings.fallback(owner, formId);
            client.gui.setScreen(null);
        } else if (custom == null) {
            client.gui.setScreen(new BedrockFallbackFormScreen(owner, formId, scene.fallback()));
        } else {
            BedrockNativeForms.fallback(owner, formId);
            client.gui.setScreen(null);
        }
    }
}
