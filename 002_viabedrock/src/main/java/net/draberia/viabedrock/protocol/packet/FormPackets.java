/*
 * Turns the server's modal forms, settings forms and NPC dialogues into messages for the client,
 * cancelling the original packets, and turns the client's custom click actions back into form
 * responses or NPC requests. Each form's JSON is stored per connection in Forms before it is sent,
 * and stays there until sendResponse answers and removes it. An opened NPC dialogue is stored in
 * Dialogue, and handleResponse accepts clicks only for that NPC's runtime id. When a click carries
 * "fallback", the stored JSON is rebuilt into a Java MultiActionDialog whose buttons answer on the
 * same identifier, so their clicks come back through handleResponse.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.Holder;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonNull;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParseException;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.libs.mcstructs.converter.impl.v1_21_5.NbtConverter_v1_21_5;
import com.viaversion.viaversion.libs.mcstructs.core.Identifier;
import com.viaversion.viaversion.libs.mcstructs.dialog.ActionButton;
import com.viaversion.viaversion.libs.mcstructs.dialog.AfterAction;
import com.viaversion.viaversion.libs.mcstructs.dialog.Input;
import com.viaversion.viaversion.libs.mcstructs.dialog.action.CustomAllAction;
import com.viaversion.viaversion.libs.mcstructs.dialog.impl.MultiActionDialog;
import com.viaversion.viaversion.libs.mcstructs.dialog.input.BooleanInput;
import com.viaversion.viaversion.libs.mcstructs.dialog.input.NumberRangeInput;
import com.viaversion.viaversion.libs.mcstructs.dialog.input.SingleOptionInput;
import com.viaversion.viaversion.libs.mcstructs.dialog.input.TextInput;
import com.viaversion.viaversion.libs.mcstructs.dialog.serializer.DialogSerializer;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.draberia.viabedrock.api.model.NativeFormMessage;
import net.draberia.viabedrock.api.model.NativeNpcDialogueMessage;
import net.draberia.viabedrock.api.model.ServerSettingsFormMessage;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.AbilitiesIndex;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The server's modal forms, settings form and NPC dialogues go to the client to draw with its UI
 * program; a player who may edit the NPC (operator in creative) gets its editor instead. The
 * client's answers and edits come back as custom click actions and become the form response or the
 * NPC request. A client without a UI program asks for a form's ordinary controls and gets it as a
 * Java dialog.
 */
public final class FormPackets {

    /**
     * handleResponse strips this prefix and expects only the decimal form id after it, as in
     * "viabedrock:form/7".
     */
    private static final String FORM_PREFIX = "viabedrock:form/";
    /**
     * Followed by the NPC's runtime id; a click must match the stored Dialogue's id exactly to be
     * answered.
     */
    private static final String NPC_PREFIX = "viabedrock:npc/";
    /**
     * Close reason byte written after the has-reason flag whenever a form is answered without a
     * response.
     */
    private static final int USER_CLOSED = 0;
    /**
     * Any other dialogue action value makes the client close its NPC dialogue instead of opening
     * one.
     */
    private static final int OPEN_DIALOGUE = 0;
    /**
     * Action entries without a "mode" key also count as buttons.
     */
    private static final int BUTTON_MODE = 0;
    /**
     * Request types written as the NPC request's type byte: a button executes its action, and
     * anything that is neither an edit nor a button sends the closing commands.
     */
    private static final int EXECUTE_ACTION = 1;
    private static final int EXECUTE_CLOSING_COMMANDS = 2;

    private FormPackets() {
    }

    public static void register(final BedrockProtocol protocol) {
        // The form is remembered before the message goes out, so the client's answer can later be
        // matched to its JSON.
        protocol.registerClientbound(ClientboundBedrockPackets.MODAL_FORM_REQUEST, null, wrapper -> {
            wrapper.cancel();
            final int formId = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            final String form = wrapper.read(BedrockTypes.STRING);
            remember(wrapper.user(), formId, form);
            PlayerPackets.send(wrapper.user(), NativeFormMessage.CHANNEL, NativeFormMessage.TYPE,
                new NativeFormMessage(ResourcePackStorage.nativeUiContext(wrapper.user(), NativeFormMessage.CHANNEL), formId, form));
        });
        // Settings forms share the Forms map and the response path with modal forms; only the
        // channel and answer prefix differ.
        protocol.registerClientbound(ClientboundBedrockPackets.SERVER_SETTINGS_RESPONSE, null, wrapper -> {
            wrapper.cancel();
            final int formId = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            final String form = wrapper.read(BedrockTypes.STRING);
            remember(wrapper.user(), formId, form);
            PlayerPackets.send(wrapper.user(), ServerSettingsFormMessage.CHANNEL, ServerSettingsFormMessage.TYPE,
                new ServerSettingsFormMessage(ResourcePackStorage.nativeUiContext(wrapper.user(), ServerSettingsFormMessage.CHANNEL), formId, form));
        });
        // Every field is parsed before the NPC lookup, and an unknown NPC drops the packet
        // silently.
        protocol.registerClientbound(ClientboundBedrockPackets.NPC_DIALOGUE, null, wrapper -> {
            wrapper.cancel();
            // The rest of the payload is wrapped in a buffer so the fields can be read one after
            // another with the Bedrock types' buffer readers.
            final ByteBuf buffer = Unpooled.wrappedBuffer(wrapper.read(Types.REMAINING_BYTES));
            final UserConnection user = wrapper.user();
            // The NPC is found by its 64-bit unique id, read little-endian; it is null when the
            // tracker has no entity with that id.
            final Entity npc = user.get(EntityTracker.class).getEntityByUid(buffer.readLongLE());
            final int action = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer);
            final String dialogue = BedrockTypes.STRING.read(buffer);
            final String scene = BedrockTypes.STRING.read(buffer);
            final String name = BedrockTypes.STRING.read(buffer);
            final String actions = BedrockTypes.STRING.read(buffer);
            if (npc == null) return;
            final String responseId = NPC_PREFIX + npc.runtimeId();
            final int context = ResourcePackStorage.nativeUiContext(user, NativeNpcDialogueMessage.CHANNEL);
            // The close message carries the response id but null content.
            if (action != OPEN_DIALOGUE) {
                PlayerPackets.send(user, NativeNpcDialogueMessage.CHANNEL, NativeNpcDialogueMessage.TYPE, new NativeNpcDialogueMessage(context, responseId, null));
                return;
            }
            // Replaces any earlier dialogue, so clicks still pending for a previous NPC no longer
            // match.
            user.put(new Dialogue(npc.runtimeId(), scene));
            final ClientPlayerEntity player = user.get(EntityTracker.class).getClientPlayer();
            // Only a player with both operator commands and instant build gets the editor; a
            // missing client player gets the ordinary dialogue.
            if (player != null && player.abilities().getBooleanValue(AbilitiesIndex.OperatorCommands)
                && player.abilities().getBooleanValue(AbilitiesIndex.Instabuild)) {
                // The editor edits the name, the dialogue and the actions as the server sent them.
                final JsonObject source = new JsonObject();
                source.addProperty("response_id", responseId);
                source.addProperty("name", name);
                source.addProperty("dialogue", dialogue);
                // A blank action list becomes an empty array, so the editor always receives an
                // "actions" value.
                source.add("actions", actions.isBlank() ? new JsonArray() : JsonParser.parseString(actions));
                PlayerPackets.send(user, NativeNpcDialogueMessage.EDITOR_CHANNEL, NativeNpcDialogueMessage.TYPE,
                    new NativeNpcDialogueMessage(ResourcePackStorage.nativeUiContext(user, NativeNpcDialogueMessage.EDITOR_CHANNEL), responseId, source.toString()));
                return;
            }
            // The buttons are the actions in button mode; each answers with its index in the list.
            final JsonArray buttons = new JsonArray();
            final JsonElement list = actions.isBlank() ? null : JsonParser.parseString(actions);
            if (list != null && list.isJsonArray()) {
                final JsonArray entries = list.getAsJsonArray();
                // Each button answers with its index in a byte, so only the first 256 entries
                // (indexes 0 to 255) are considered.
                for (int i = 0; i < entries.size() && i <= 255; i++) {
                    final JsonObject entry = entries.get(i).getAsJsonObject();
                    // Skipped entries keep their index in the list, so with entries [button, mode
                    // 1, button] the buttons answer 0 and 2.
                    if (entry.has("mode") && entry.get("mode").getAsInt() != BUTTON_MODE) continue;
                    final JsonObject button = new JsonObject();
                    // A button without a name gets an empty label rather than being left out.
                    button.addProperty("text", entry.has("button_name") ? entry.get("button_name").getAsString() : "");
                    button.addProperty("action", i);
                    buttons.add(button);
                }
            }
            final JsonObject inputs = new JsonObject();
            inputs.addProperty("response_id", responseId);
            inputs.addProperty("name", name);
            inputs.addProperty("dialogue", dialogue);
            inputs.add("buttons", buttons);
            inputs.addProperty("actor", npc.runtimeId());
            PlayerPackets.send(user, NativeNpcDialogueMessage.CHANNEL, NativeNpcDialogueMessage.TYPE, new NativeNpcDialogueMessage(context, responseId, inputs.toString()));
        });
    }

    /**
     * Handles a click action on the form identifiers: an empty one on viabedrock:server_settings asks
     * for the settings form, and one on viabedrock:form/id or viabedrock:server_settings/id answers
     * that form. False when the identifier is not a form's.
     */
    public static boolean handleResponse(final PacketWrapper wrapper, final String id, final CompoundTag data) {
        final String formId;
        // The settings request identifier is an exact match; it must be tested before the prefix
        // checks.
        if (id.equals(ServerSettingsFormMessage.REQUEST_IDENTIFIER)) {
            wrapper.cancel();
            PacketWrapper.create(ServerboundBedrockPackets.SERVER_SETTINGS_REQUEST, wrapper.user()).sendToServer(BedrockProtocol.class);
            return true;
        } else if (id.startsWith(FORM_PREFIX)) {
            formId = id.substring(FORM_PREFIX.length());
        } else if (id.startsWith(ServerSettingsFormMessage.RESPONSE_PREFIX)) {
            formId = id.substring(ServerSettingsFormMessage.RESPONSE_PREFIX.length());
        } else if (id.startsWith(NPC_PREFIX)) {
            wrapper.cancel();
            final Dialogue dialogue = wrapper.user().get(Dialogue.class);
            // A click with no data, no open dialogue, or another NPC's id is cancelled and ignored
            // but still counts as handled.
            if (data == null || dialogue == null || !id.equals(NPC_PREFIX + dialogue.runtimeId())) return true;
            // An editor's edit names its request type, data and action; a button executes its
            // action; anything else closes.
            final boolean edit = data.contains("edit_type");
            final boolean button = data.contains("button_id");
            // edit_type wins over button_id; a click with neither, such as the close button,
            // becomes the closing-commands request.
            final int type = edit ? data.getInt("edit_type") : button ? EXECUTE_ACTION : EXECUTE_CLOSING_COMMANDS;
            final PacketWrapper request = PacketWrapper.create(ServerboundBedrockPackets.NPC_REQUEST, wrapper.user());
            // The runtime id from the stored dialogue is sent, not anything the client supplied
            // beyond the matching identifier.
            request.write(BedrockTypes.UNSIGNED_VAR_LONG, dialogue.runtimeId());
            request.write(Types.BYTE, (byte) type);
            request.write(BedrockTypes.STRING, edit ? data.getString("data", "") : "");
            // The index is cast to a byte, keeping only its low 8 bits; button ids 0 to 255
            // survive unchanged.
            request.write(Types.BYTE, (byte) (edit ? data.getInt("action_index") : button ? data.getInt("button_id") : 0));
            request.write(BedrockTypes.STRING, dialogue.scene());
            request.sendToServer(BedrockProtocol.class);
            // Only closing forgets the dialogue; after an executed action or an edit, later clicks
            // for the same NPC are still accepted.
            if (type == EXECUTE_CLOSING_COMMANDS) wrapper.user().remove(Dialogue.class);
            return true;
        } else {
            return false;
        }
        wrapper.cancel();
        // A missing payload or an id that is not 1 to 10 digits is cancelled and dropped without
        // any answer.
        if (data == null || !formId.matches("\\d{1,10}")) return true;
        final UserConnection user = wrapper.user();
        // Ten digits can exceed the int range, so the id is parsed as a long and the cast keeps
        // the low 32 bits: 4294967295 becomes -1.
        final int form = (int) Long.parseLong(formId);
        final Forms forms = user.get(Forms.class);
        final String source = forms == null ? null : forms.byId().get(form);
        final JsonObject json = source == null ? null : object(source);
        // Taken for any fallback request, and for any click on a stored form whose JSON does not
        // parse to an object.
        if (data.contains("fallback") || source != null && json == null) {
            // The ordinary controls of a form the translator no longer knows can't be shown, nor can a
            // form whose JSON doesn't parse to an object be shown or answered: it is answered as closed.
            if (json == null) {
                // Reached when the form is unknown or unparseable; the server is told it was
                // closed, and the entry is removed.
                sendResponse(user, form, null);
            } else {
                // The dialog is encoded through the 1.21.6 dialog codec into an NBT compound and
                // shown with a show-dialog packet; the form stays stored so the dialog's answer
                // still finds it.
                final PacketWrapper dialog = PacketWrapper.create(ClientboundPackets26_3.SHOW_DIALOG, user);
                dialog.write(Types.TRUSTED_COMPOUND_TAG_HOLDER, Holder.of((CompoundTag) DialogSerializer.V1_21_6.getDirectCodec()
                    .serialize(NbtConverter_v1_21_5.INSTANCE, dialog(user, id, json)).get()));
                dialog.send(BedrockProtocol.class);
            }
            return true;
        }
        // A modal form's buttons 0 and 1 answer true and false.
        final String response = data.contains("button_id") && json != null && "modal".equals(string(json, "type"))
            ? Boolean.toString(data.getInt("button_id") == 0)
            : data.contains("button_id") ? Integer.toString(data.getInt("button_id"))
            : data.contains("response") ? data.getString("response")
            : data.contains("submit") && json != null ? customResponse(json, data) : null;
        // Answering always removes the form from the map, whether or not it was found.
        sendResponse(user, form, response);
        return true;
    }

    /**
     * The form as the ordinary controls of a Java dialog answering on the form's identifier: an
     * action form's buttons answer with their index, a modal form's two buttons with true and
     * false, and a custom form's elements become inputs, keyed "e" and their index, that its
     * submit button sends. The close button answers as closed.
     */
    private static MultiActionDialog dialog(final UserConnection user, final String id, final JsonObject form) {
        // The dialog answers on the same identifier that requested it, e.g. viabedrock:form/7, so
        // its clicks return to handleResponse.
        final Identifier response = Identifier.of(id);
        // The exit payload has none of the keys handleResponse looks for, so it is answered as
        // closed.
        final CompoundTag exit = new CompoundTag();
        exit.putBoolean("exit", true);
        final MultiActionDialog dialog = new MultiActionDialog(TextUtil.stringToTextComponent(string(form, "title")), true, false, AfterAction.CLOSE,
            new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ActionButton(TextUtil.stringToTextComponent(text(user, "gui.close", "Close")), 200,
            new CustomAllAction(response, exit)), 1);
        // Content text is added only when the form has a non-empty primitive "content"; a custom
        // form's content array reads as empty here.
        if (!string(form, "content").isEmpty()) {
            InventoryPackets.addTextToDialog(user, dialog, string(form, "content"));
        }
        switch (string(form, "type")) {
            case "form" -> {
                // An action form without "buttons" shows only the close button.
                final JsonArray buttons = form.has("buttons") ? form.getAsJsonArray("buttons") : new JsonArray();
                for (int i = 0; i < buttons.size(); i++) {
                    final CompoundTag button = new CompoundTag();
                    // The index here is the value handleResponse sends back as the response.
                    button.putInt("button_id", i);
                    dialog.getActions().add(new ActionButton(InventoryPackets.buttonLabel(string(buttons.get(i).getAsJsonObject(), "text")), 200,
                        new CustomAllAction(response, button)));
                }
            }
            case "modal" -> {
                for (final String button : new String[]{"button1", "button2"}) {
                    final CompoundTag answer = new CompoundTag();
                    // button1 answers "true" and button2 "false", sent back as the response
                    // string.
                    answer.putString("response", Boolean.toString(button.equals("button1")));
                    dialog.getActions().add(new ActionButton(InventoryPackets.buttonLabel(string(form, button)), 200, new CustomAllAction(response, answer)));
                }
            }
            case "custom_form" -> {
                final JsonArray content = form.getAsJsonArray("content");
                for (int i = 0; i < content.size(); i++) {
                    final JsonObject element = content.get(i).getAsJsonObject();
                    // The key for each element depends only on its index, the same rule
                    // customResponse uses, so labels also take a key position and indexes line up.
                    final String key = "e" + i;
                    switch (string(element, "type")) {
                        case "input" -> {
                            final TextInput input = new TextInput(TextUtil.stringToTextComponent(string(element, "text")));
                            // The limit is at least 5000 characters but grows to fit a longer
                            // default, so the initial text is never cut.
                            input.setMaxLength(Math.max(5000, string(element, "default").length()));
                            input.setInitial(string(element, "default"));
                            dialog.getInputs().add(new Input(key, input));
                        }
                        case "toggle" -> {
                            final BooleanInput input = new BooleanInput(TextUtil.stringToTextComponent(string(element, "text")));
                            input.setInitial(element.has("default") && element.get("default").getAsBoolean());
                            dialog.getInputs().add(new Input(key, input));
                        }
                        case "slider" -> {
                            final float min = element.get("min").getAsFloat();
                            final float max = element.get("max").getAsFloat();
                            // A default outside the range is clamped, e.g. min 0, max 10, default
                            // 15 gives 10; without a default the slider starts at min, and the
                            // step defaults to 1.
                            final float initial = element.has("default") ? Math.clamp(element.get("default").getAsFloat(), min, max) : min;
                            dialog.getInputs().add(new Input(key, new NumberRangeInput(TextUtil.stringToTextComponent(string(element, "text")),
                                new NumberRangeInput.Range(min, max, initial, element.has("step") ? element.get("step").getAsFloat() : 1F))));
                        }
                        case "dropdown", "step_slider" -> {
                            // Dropdowns list "options" and step sliders list "steps"; each entry's
                            // id is its index as a string, which customResponse parses back.
                            final JsonArray options = element.getAsJsonArray(element.has("options") ? "options" : "steps");
                            final int initial = element.has("default") ? element.get("default").getAsInt() : 0;
                            final SingleOptionInput input = new SingleOptionInput(new ArrayList<>(), TextUtil.stringToTextComponent(string(element, "text")));
                            for (int option = 0; option < options.size(); option++) {
                                // Only the entry whose index equals the default is marked initial;
                                // a default out of range marks none.
                                input.getOptions().add(new SingleOptionInput.Entry(String.valueOf(option), TextUtil.stringToTextComponent(options.get(option).getAsString()), option == initial));
                            }
                            dialog.getInputs().add(new Input(key, input));
                        }
                        // Labels, headers and any unknown element types are shown as text and
                        // answered with null.
                        default -> InventoryPackets.addTextToDialog(user, dialog, string(element, "text"));
                    }
                }
                final CompoundTag submit = new CompoundTag();
                submit.putBoolean("submit", true);
                // The submit button is added after all inputs; its payload makes handleResponse
                // build the custom response.
                dialog.getActions().add(new ActionButton(TextUtil.stringToTextComponent(text(user, "gui.submit", "Submit")), 200, new CustomAllAction(response, submit)));
            }
            default -> {
            }
        }
        return dialog;
    }

    /**
     * A custom form's response from the inputs of its dialog: per element a string, a boolean, a
     * number, an option index, or null for a label.
     */
    private static String customResponse(final JsonObject form, final CompoundTag data) {
        // Walks the form's elements in the same order and key scheme as dialog, so each value
        // lands at its element's index.
        final JsonArray content = form.getAsJsonArray("content");
        final JsonArray values = new JsonArray();
        for (int i = 0; i < content.size(); i++) {
            final String key = "e" + i;
            switch (string(content.get(i).getAsJsonObject(), "type")) {
                // A missing value falls back to an empty string, false, 0 or option 0, so the
                // array always has one value per element.
                case "input" -> values.add(data.getString(key, ""));
                case "toggle" -> values.add(data.getBoolean(key, false));
                // Any numeric tag is accepted and converted to a float.
                case "slider" -> values.add(data.get(key) instanceof final NumberTag number ? number.asFloat() : 0F);
                // Option ids are index strings, e.g. "2" becomes 2; an id that is not a number
                // makes parseInt throw.
                case "dropdown", "step_slider" -> values.add(Integer.parseInt(data.getString(key, "0")));
                default -> values.add(JsonNull.INSTANCE);
            }
        }
        // For an input "hi", a checked toggle and a label, the response is ["hi",true,null].
        return values.toString();
    }

    /**
     * The form's JSON object, or null when its JSON doesn't parse to one.
     */
    private static JsonObject object(final String source) {
        try {
            // Valid JSON that is an array or a primitive also yields null, just like malformed
            // text.
            return JsonParser.parseString(source) instanceof final JsonObject object ? object : null;
        } catch (final JsonParseException malformed) {
            return null;
        }
    }

    private static String string(final JsonObject object, final String key) {
        final JsonElement value = object.get(key);
        // Missing keys and non-primitive values read as empty strings, so callers never see null.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    /**
     * A text of the session's packs, or the given one without them.
     */
    private static String text(final UserConnection user, final String key, final String fallback) {
        final ResourcePackStorage packs = user.get(ResourcePackStorage.class);
        // Falls back when the session has no pack storage or the packs lack the key.
        return packs != null && packs.getTexts().get(key) != null ? packs.getTexts().get(key) : fallback;
    }

    /**
     * Keeps a form the server sent until it is answered.
     */
    private static void remember(final UserConnection user, final int formId, final String form) {
        // The map is created on the first form, so handleResponse must handle a connection with
        // none.
        Forms forms = user.get(Forms.class);
        if (forms == null) {
            forms = new Forms(new HashMap<>());
            user.put(forms);
        }
        // A new form with an id already in use replaces the unanswered one.
        forms.byId().put(formId, form);
    }

    /**
     * Answers a form with the response JSON, or, without one, as closed by the user.
     */
    private static void sendResponse(final UserConnection user, final int formId, final String response) {
        final Forms forms = user.get(Forms.class);
        if (forms != null) {
            forms.byId().remove(formId);
        }
        final PacketWrapper packet = PacketWrapper.create(ServerboundBedrockPackets.MODAL_FORM_RESPONSE, user);
        // Layout: form id, has-response flag and response JSON, then has-reason flag and the close
        // reason; exactly one of the two parts is filled.
        packet.write(BedrockTypes.UNSIGNED_VAR_INT, formId);
        packet.write(Types.BOOLEAN, response != null);
        if (response != null) {
            packet.write(BedrockTypes.STRING, response);
        }
        packet.write(Types.BOOLEAN, response == null);
        if (response == null) {
            packet.write(Types.BYTE, (byte) USER_CLOSED);
        }
        packet.sendToServer(BedrockProtocol.class);
    }

    /**
     * The NPC whose dialogue the client shows, by runtime id, and the dialogue's scene.
     */
    record Dialogue(long runtimeId, String scene) implements StorableObject {
    }

    /**
     * The forms the server sent and that are not answered yet, by form id.
     */
    record Forms(Map<Integer, String> byId) implements StorableObject {
    }

}
