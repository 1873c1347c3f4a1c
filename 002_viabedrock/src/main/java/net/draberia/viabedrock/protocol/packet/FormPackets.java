package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.draberia.viabedrock.api.model.NativeFormMessage;
import net.draberia.viabedrock.api.model.NativeNpcDialogueMessage;
import net.draberia.viabedrock.api.model.ServerSettingsFormMessage;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The server's modal forms, settings form and NPC dialogues go to the client to draw with its UI
 * program; the client's answers come back as custom click actions and become the form response or
 * the NPC request.
 */
public final class FormPackets {

    private static final String FORM_PREFIX = "viabedrock:form/";
    private static final String NPC_PREFIX = "viabedrock:npc/";
    private static final int USER_CLOSED = 0;
    private static final int OPEN_DIALOGUE = 0;
    private static final int BUTTON_MODE = 0;
    private static final int EXECUTE_ACTION = 1;
    private static final int EXECUTE_CLOSING_COMMANDS = 2;

    private FormPackets() {
    }

    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.MODAL_FORM_REQUEST, null, wrapper -> {
            wrapper.cancel();
            final int formId = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            final String form = wrapper.read(BedrockTypes.STRING);
            PlayerPackets.send(wrapper.user(), NativeFormMessage.CHANNEL, NativeFormMessage.TYPE,
                new NativeFormMessage(ResourcePackStorage.nativeUiContext(wrapper.user(), NativeFormMessage.CHANNEL), formId, form));
        });
        protocol.registerClientbound(ClientboundBedrockPackets.SERVER_SETTINGS_RESPONSE, null, wrapper -> {
            wrapper.cancel();
            final int formId = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            final String form = wrapper.read(BedrockTypes.STRING);
            PlayerPackets.send(wrapper.user(), ServerSettingsFormMessage.CHANNEL, ServerSettingsFormMessage.TYPE,
                new ServerSettingsFormMessage(ResourcePackStorage.nativeUiContext(wrapper.user(), ServerSettingsFormMessage.CHANNEL), formId, form));
        });
        protocol.registerClientbound(ClientboundBedrockPackets.NPC_DIALOGUE, null, wrapper -> {
            wrapper.cancel();
            final ByteBuf buffer = Unpooled.wrappedBuffer(wrapper.read(Types.REMAINING_BYTES));
            final UserConnection user = wrapper.user();
            final Entity npc = user.get(EntityTracker.class).getEntityByUid(buffer.readLongLE());
            final int action = BedrockTypes.VAR_INT.read(buffer);
            final String dialogue = BedrockTypes.STRING.read(buffer);
            final String scene = BedrockTypes.STRING.read(buffer);
            final String name = BedrockTypes.STRING.read(buffer);
            final String actions = BedrockTypes.STRING.read(buffer);
            if (npc == null) return;
            final String responseId = NPC_PREFIX + npc.runtimeId();
            final int context = ResourcePackStorage.nativeUiContext(user, NativeNpcDialogueMessage.CHANNEL);
            if (action != OPEN_DIALOGUE) {
                PlayerPackets.send(user, NativeNpcDialogueMessage.CHANNEL, NativeNpcDialogueMessage.TYPE, new NativeNpcDialogueMessage(context, responseId, null));
                return;
            }
            user.put(new Dialogue(npc.runtimeId(), scene));
            // The buttons are the actions in button mode; each answers with its index in the list.
            final JsonArray buttons = new JsonArray();
            final JsonElement list = actions.isBlank() ? null : JsonParser.parseString(actions);
            if (list != null && list.isJsonArray()) {
                final JsonArray entries = list.getAsJsonArray();
                for (int i = 0; i < entries.size() && i <= 255; i++) {
                    final JsonObject entry = entries.get(i).getAsJsonObject();
                    if (entry.has("mode") && entry.get("mode").getAsInt() != BUTTON_MODE) continue;
                    final JsonObject button = new JsonObject();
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
            if (data == null || dialogue == null || !id.equals(NPC_PREFIX + dialogue.runtimeId())) return true;
            final boolean button = data.contains("button_id");
            final PacketWrapper request = PacketWrapper.create(ServerboundBedrockPackets.NPC_REQUEST, wrapper.user());
            request.write(BedrockTypes.UNSIGNED_VAR_LONG, dialogue.runtimeId());
            request.write(Types.BYTE, (byte) (button ? EXECUTE_ACTION : EXECUTE_CLOSING_COMMANDS));
            request.write(BedrockTypes.STRING, "");
            request.write(Types.BYTE, (byte) (button ? data.getInt("button_id") : 0));
            request.write(BedrockTypes.STRING, dialogue.scene());
            request.sendToServer(BedrockProtocol.class);
            if (!button) wrapper.user().remove(Dialogue.class);
            return true;
        } else {
            return false;
        }
        wrapper.cancel();
        // A request for the ordinary controls gets no answer: the server keeps waiting.
        if (data == null || data.contains("fallback") || !formId.matches("\\d{1,10}")) return true;
        final String response = data.contains("button_id") ? Integer.toString(data.getInt("button_id"))
            : data.contains("response") ? data.getString("response") : null;
        sendResponse(wrapper.user(), (int) Long.parseLong(formId), response);
        return true;
    }

    /**
     * Answers a form with the response JSON, or, without one, as closed by the user.
     */
    private static void sendResponse(final UserConnection user, final int formId, final String response) {
        final PacketWrapper packet = PacketWrapper.create(ServerboundBedrockPackets.MODAL_FORM_RESPONSE, user);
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

}
