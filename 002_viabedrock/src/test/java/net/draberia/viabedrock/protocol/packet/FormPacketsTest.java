/*
 * Checks form and NPC dialogue translation in both directions: a Bedrock form or dialogue packet
 * goes to the session, a Java CUSTOM_CLICK_ACTION built by click answers it, and the test reads
 * the Bedrock reply from the channel's outbound side. Which UI a client gets depends on the
 * channels confirmed through the session and, for the NPC editor, on the player's abilities. The
 * answer's id ties it to the request, as viabedrock:form/ plus the form id or viabedrock:npc/ plus
 * the runtime id. Forms that do not parse, or are not JSON objects, get the same pair of booleans
 * in reply.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.draberia.viabedrock.api.model.NativeFormMessage;
import net.draberia.viabedrock.api.model.NativeNpcDialogueMessage;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.api.resourcepack.ui.NativeUiContext;
import net.draberia.viabedrock.api.resourcepack.ui.ServerFormUi;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.data.enums.bedrock.AbilitiesIndex;
import net.draberia.viabedrock.protocol.data.enums.bedrock.SerializedAbilitiesData_SerializedAbilitiesLayer;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.Test;

import static net.draberia.viabedrock.protocol.TranslatorSession.packet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class FormPacketsTest {

    /**
     * One session per test instance; channel and user are its parts.
     */
    private final TranslatorSession session = new TranslatorSession();
    private final EmbeddedChannel channel = this.session.channel;
    private final UserConnection user = this.session.user;

    @Test
    void anOperatorInCreativeEditsTheNpcAndTheEditsReachTheServer() {
        // Both the dialogue and the editor channel are confirmed; with operator commands and
        // instabuild set on the player's base layer, the dialogue arrives on the editor channel.
        this.session.confirmUi(List.of(NativeNpcDialogueMessage.CHANNEL, NativeNpcDialogueMessage.EDITOR_CHANNEL));
        // The local player: unique id 1, runtime id 9.
        final ClientPlayerEntity player = this.user.get(EntityTracker.class).addEntity(new ClientPlayerEntity(this.user, 1L, 9L, 1, UUID.randomUUID()));
        final var layer = player.abilities().getOrCreateLayer(SerializedAbilitiesData_SerializedAbilitiesLayer.Base);
        layer.setAbility(AbilitiesIndex.OperatorCommands, true);
        layer.setAbility(AbilitiesIndex.Instabuild, true);
        // The NPC: unique id 4, runtime id 6, shown as a pig.
        this.user.get(EntityTracker.class).addEntity(new Entity(this.user, 4L, 6L, "minecraft:npc", 2, UUID.randomUUID(), EntityTypes26_3.PIG));

        final ByteBuf dialogue = packet(ClientboundBedrockPackets.NPC_DIALOGUE.getId());
        dialogue.writeLongLE(4L);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(dialogue, 0); // open
        // Dialogue text, scene, NPC name, then the actions as JSON text.
        for (final String text : List.of("Hello", "scene", "Bob", "[{\"button_name\":\"Go\",\"data\":\"say hi\",\"mode\":0,\"type\":1}]")) {
            BedrockTypes.STRING.write(dialogue, text);
        }
        assertFalse(this.user.transformClientbound(dialogue));
        final NativeNpcDialogueMessage editor = this.session.payload(NativeNpcDialogueMessage.EDITOR_CHANNEL, NativeNpcDialogueMessage.TYPE);
        // Compared as parsed JSON so key order does not matter; the response id carries runtime id
        // 6, and the actions text becomes a real array.
        assertEquals(JsonParser.parseString("{\"response_id\":\"viabedrock:npc/6\",\"name\":\"Bob\",\"dialogue\":\"Hello\","
            + "\"actions\":[{\"button_name\":\"Go\",\"data\":\"say hi\",\"mode\":0,\"type\":1}]}"), JsonParser.parseString(editor.inputs()));

        final CompoundTag edit = new CompoundTag();
        edit.putInt("edit_type", 3); // set name
        edit.putString("data", "Rob");
        edit.putInt("action_index", 0);
        // Answering through the editor's response id sends an NPC_REQUEST to the server.
        assertFalse(this.user.transformServerbound(click(editor.responseIdentifier(), edit)));
        final ByteBuf request = this.channel.readOutbound();
        assertEquals(ServerboundBedrockPackets.NPC_REQUEST.getId(), Types.VAR_INT.readPrimitive(request));
        // Runtime id 6, edit type 3, the new name, action index 0, and the scene kept from the
        // dialogue, which the edit itself did not carry.
        assertEquals(6L, BedrockTypes.UNSIGNED_VAR_LONG.read(request));
        assertEquals(3, request.readByte());
        assertEquals("Rob", BedrockTypes.STRING.read(request));
        assertEquals(0, request.readByte());
        assertEquals("scene", BedrockTypes.STRING.read(request));
    }

    @Test
    void aClientWithoutUiGetsTheOrdinaryControlsAndTheirAnswerReachesTheServer() {
        // No UI channel is confirmed in this test; the form's controls are requested below with
        // fallback.
        final ByteBuf form = packet(ClientboundBedrockPackets.MODAL_FORM_REQUEST.getId());
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(form, 7);
        BedrockTypes.STRING.write(form, "{\"type\":\"custom_form\",\"title\":\"Settings\",\"content\":[{\"type\":\"label\",\"text\":\"Hi\"},"
            + "{\"type\":\"input\",\"text\":\"Name\",\"default\":\"\"},{\"type\":\"toggle\",\"text\":\"On\"},{\"type\":\"dropdown\",\"text\":\"Pick\",\"options\":[\"a\",\"b\"]}]}");
        assertFalse(this.user.transformClientbound(form));

        final CompoundTag fallback = new CompoundTag();
        fallback.putBoolean("fallback", true);
        // A fallback request for form 7 is answered by showing the form as a Java dialog.
        assertFalse(this.user.transformServerbound(click("viabedrock:form/7", fallback)));
        final ByteBuf dialog = this.channel.readInbound();
        assertEquals(ClientboundPackets26_3.SHOW_DIALOG.getId(), Types.VAR_INT.readPrimitive(dialog));
        final CompoundTag shown = Types.TRUSTED_COMPOUND_TAG_HOLDER.read(dialog).value();
        // Four elements but three inputs: the label is not one.
        assertEquals(3, shown.getListTag("inputs", CompoundTag.class).size());

        final CompoundTag submit = new CompoundTag();
        submit.putBoolean("submit", true);
        // Keys e1 to e3 are the content positions of input, toggle and dropdown; the label at
        // position 0 has none.
        submit.putString("e1", "Steve");
        submit.putBoolean("e2", true);
        submit.putString("e3", "1");
        assertFalse(this.user.transformServerbound(click("viabedrock:form/7", submit)));
        final ByteBuf response = this.channel.readOutbound();
        assertEquals(ServerboundBedrockPackets.MODAL_FORM_RESPONSE.getId(), Types.VAR_INT.readPrimitive(response));
        assertEquals(7, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(response));
        assertEquals(true, response.readBoolean());
        // One value per content element: null for the label, the text, the toggle, and the
        // dropdown's "1" as the number 1.
        assertEquals(JsonParser.parseString("[null,\"Steve\",true,1]"), JsonParser.parseString(BedrockTypes.STRING.read(response)));
    }

    @Test
    void aModalFormsButtonsInTheClientsSceneAnswerTrueAndFalse() {
        // With the form channel confirmed, the form reaches the client as a NativeFormMessage
        // payload.
        this.session.confirmUi(List.of(NativeFormMessage.CHANNEL));
        final ByteBuf form = packet(ClientboundBedrockPackets.MODAL_FORM_REQUEST.getId());
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(form, 4);
        BedrockTypes.STRING.write(form, "{\"type\":\"modal\",\"title\":\"Leave?\",\"content\":\"Sure?\",\"button1\":\"Yes\",\"button2\":\"No\"}");
        assertFalse(this.user.transformClientbound(form));
        final NativeFormMessage message = this.session.payload(NativeFormMessage.CHANNEL, NativeFormMessage.TYPE);
        // The client resolves the form with its UI program.
        final JsonObject scene = new ServerFormUi(NativeUiContext.program(List.of())).resolve(JsonParser.parseString(message.form()).getAsJsonObject());
        // button1 and button2 become buttons 0 and 1.
        assertEquals(Map.of(0, "Yes", 1, "No"), ServerFormUi.presentation(scene).buttons());

        final CompoundTag button = new CompoundTag();
        // Button 0, labelled Yes, is answered with JSON true.
        button.putInt("button_id", 0);
        assertFalse(this.user.transformServerbound(click("viabedrock:form/4", button)));
        final ByteBuf response = this.channel.readOutbound();
        assertEquals(ServerboundBedrockPackets.MODAL_FORM_RESPONSE.getId(), Types.VAR_INT.readPrimitive(response));
        assertEquals(4, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(response));
        assertEquals(true, response.readBoolean());
        assertEquals("true", BedrockTypes.STRING.read(response));
    }

    @Test
    void aFormWhoseJsonDoesNotParseIsAnsweredAsClosedWhenItsControlsAreAskedFor() {
        final ByteBuf form = packet(ClientboundBedrockPackets.MODAL_FORM_REQUEST.getId());
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(form, 5);
        // Truncated JSON that cannot parse.
        BedrockTypes.STRING.write(form, "{\"type\":\"form\",");
        assertFalse(this.user.transformClientbound(form));

        final CompoundTag fallback = new CompoundTag();
        fallback.putBoolean("fallback", true);
        assertFalse(this.user.transformServerbound(click("viabedrock:form/5", fallback)));
        final ByteBuf response = this.channel.readOutbound();
        assertEquals(ServerboundBedrockPackets.MODAL_FORM_RESPONSE.getId(), Types.VAR_INT.readPrimitive(response));
        assertEquals(5, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(response));
        // No answer text follows: false, then true.
        assertEquals(List.of(false, true), List.of(response.readBoolean(), response.readBoolean()));
    }

    @Test
    void aFormWhoseJsonIsNotAnObjectIsAnsweredAsClosed() {
        final ByteBuf form = packet(ClientboundBedrockPackets.MODAL_FORM_REQUEST.getId());
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(form, 6);
        // Valid JSON, but an array instead of an object.
        BedrockTypes.STRING.write(form, "[1,2,3]");
        assertFalse(this.user.transformClientbound(form));

        final CompoundTag button = new CompoundTag();
        button.putInt("button_id", 0);
        assertFalse(this.user.transformServerbound(click("viabedrock:form/6", button)));
        final ByteBuf response = this.channel.readOutbound();
        assertEquals(ServerboundBedrockPackets.MODAL_FORM_RESPONSE.getId(), Types.VAR_INT.readPrimitive(response));
        assertEquals(6, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(response));
        // Answered like the unparsable form, though here through a button click rather than a
        // fallback request.
        assertEquals(List.of(false, true), List.of(response.readBoolean(), response.readBoolean()));
    }

    /**
     * Builds CUSTOM_CLICK_ACTION: the id, then the NBT payload, written to a separate buffer first
     * so its byte length can go ahead of it as a varint.
     */
    private static ByteBuf click(final String id, final CompoundTag data) {
        final ByteBuf packet = packet(ServerboundPackets26_3.CUSTOM_CLICK_ACTION.getId());
        Types.STRING.write(packet, id);
        final ByteBuf tag = Unpooled.buffer();
        Types.TAG.write(tag, data);
        Types.VAR_INT.writePrimitive(packet, tag.readableBytes());
        packet.writeBytes(tag);
        return packet;
    }
}
