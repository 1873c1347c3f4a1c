/*
 * Runs a BedrockProtocol pipeline through a TranslatorSession and checks the session-level
 * translations. Forms, server settings and NPC dialogues reach the Java client as custom payloads,
 * and the client's click actions come back to the server as Bedrock responses. Sounds become
 * playback messages. Server resource packs are requested, downloaded chunk by chunk, stacked and
 * pushed, and data-driven screens follow data-store changes. Each test writes raw bytes,
 * transforms them on the user connection, then reads the results from the embedded channel:
 * inbound buffers are packets for the Java client, outbound ones packets for the Bedrock server.
 * The helpers at the end check each packet's id, so the assertions start at its body.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.draberia.viabedrock.api.model.DataDrivenScreenMessage;
import net.draberia.viabedrock.api.model.NativeFormMessage;
import net.draberia.viabedrock.api.model.NativeNpcDialogueMessage;
import net.draberia.viabedrock.api.model.ServerSettingsFormMessage;
import net.draberia.viabedrock.api.model.SoundPlaybackMessage;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.resourcepack.ui.DataDrivenScreenUi;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.model.DataStoreAction;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static net.draberia.viabedrock.protocol.packet.PlayerPacketsTest.bedrock;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SessionPacketsTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own session, storages and
     * channel queues.
     */
    private final TranslatorSession session = new TranslatorSession();
    private final UserConnection user = this.session.user;
    private final EmbeddedChannel channel = this.session.channel;

    @BeforeEach
    void connect() {
        // Initialising the protocol must come first, because the next line expects the user to
        // already hold a ChannelStorage.
        new BedrockProtocol().init(this.user);
        // Registers the form, NPC-dialogue and sound channels that several tests read. The
        // settings-form and data-driven-screen tests add their own channel before using it.
        this.user.get(ChannelStorage.class).addChannels(List.of(NativeFormMessage.CHANNEL, NativeNpcDialogueMessage.CHANNEL, SoundPlaybackMessage.CHANNEL));
    }

    @Test
    void formGoesToTheClientAndItsAnswerBack() {
        // Form id 7 and its JSON body, written in the order the server sends them.
        final ByteBuf request = bedrock(ClientboundBedrockPackets.MODAL_FORM_REQUEST);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(request, 7);
        BedrockTypes.STRING.write(request, "{\"type\":\"form\"}");
        assertFalse(this.user.transformClientbound(request));
        // The translation is read from the channel, not from this buffer: form id 7 and the JSON
        // arrive unchanged inside the NativeFormMessage.
        assertEquals(new NativeFormMessage(0, 7, "{\"type\":\"form\"}"), NativeFormMessage.TYPE.read(this.payload(NativeFormMessage.CHANNEL)));

        final CompoundTag answer = new CompoundTag();
        answer.putInt("button_id", 2);
        // The click identifier ends in the form id, so "viabedrock:form/7" answers form 7. The NBT
        // button_id 2 goes back to the server as the string "2".
        assertFalse(this.user.transformServerbound(click("viabedrock:form/7", answer)));
        final ByteBuf response = this.sent(ServerboundBedrockPackets.MODAL_FORM_RESPONSE);
        assertEquals(7, BedrockTypes.UNSIGNED_VAR_INT.read(response));
        // In an answered form the first boolean is set and the answer string follows. In the
        // closed settings form below it is clear, and a second boolean and a byte follow instead.
        assertTrue(response.readBoolean());
        assertEquals("2", BedrockTypes.STRING.read(response));
        assertFalse(response.readBoolean());
    }

    @Test
    void settingsFormIsAskedForAndClosingAnswersIt() {
        this.user.get(ChannelStorage.class).addChannels(List.of(ServerSettingsFormMessage.CHANNEL));
        // A click with the settings request identifier and no payload becomes a
        // SERVER_SETTINGS_REQUEST with an empty body.
        assertFalse(this.user.transformServerbound(click(ServerSettingsFormMessage.REQUEST_IDENTIFIER, null)));
        assertFalse(this.sent(ServerboundBedrockPackets.SERVER_SETTINGS_REQUEST).isReadable());
        final ByteBuf settings = bedrock(ClientboundBedrockPackets.SERVER_SETTINGS_RESPONSE);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(settings, 3);
        BedrockTypes.STRING.write(settings, "{}");
        assertFalse(this.user.transformClientbound(settings));
        // The message keeps the server's form id 3, which the closing click must repeat after
        // RESPONSE_PREFIX.
        assertEquals(new ServerSettingsFormMessage(0, 3, "{}"), ServerSettingsFormMessage.TYPE.read(this.payload(ServerSettingsFormMessage.CHANNEL)));

        final CompoundTag closed = new CompoundTag();
        closed.putBoolean("closed", true);
        // Closing sends the closed flag instead of a button id, and the response still names form
        // id 3.
        assertFalse(this.user.transformServerbound(click(ServerSettingsFormMessage.RESPONSE_PREFIX + 3, closed)));
        final ByteBuf response = this.sent(ServerboundBedrockPackets.MODAL_FORM_RESPONSE);
        assertEquals(3, BedrockTypes.UNSIGNED_VAR_INT.read(response));
        assertFalse(response.readBoolean());
        assertTrue(response.readBoolean());
        assertEquals(0, response.readByte());
    }

    @Test
    void npcDialogueListsItsButtonsAndAButtonRunsItsAction() {
        // The tracked NPC gets 5 as its first id and 6 as its second. The dialogue packet names it
        // by 5, while the Java message, the actor field and the server request use the other id.
        final Entity npc = this.user.get(EntityTracker.class).addEntity(new Entity(this.user, 5L, 6L, "minecraft:npc", 9, UUID.randomUUID(), EntityTypes26_3.PIG));
        final ByteBuf dialogue = bedrock(ClientboundBedrockPackets.NPC_DIALOGUE);
        dialogue.writeLongLE(5L);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(dialogue, 0);
        BedrockTypes.STRING.write(dialogue, "Hello");
        BedrockTypes.STRING.write(dialogue, "intro");
        BedrockTypes.STRING.write(dialogue, "Bob");
        // Three buttons: the middle one has mode 1 and an empty name, and the expected inputs
        // below leave it out.
        BedrockTypes.STRING.write(dialogue, "[{\"button_name\":\"Go\",\"mode\":0},{\"button_name\":\"\",\"mode\":1},{\"button_name\":\"Stay\",\"mode\":0}]");
        assertFalse(this.user.transformClientbound(dialogue));
        final NativeNpcDialogueMessage message = NativeNpcDialogueMessage.TYPE.read(this.payload(NativeNpcDialogueMessage.CHANNEL));
        assertEquals("viabedrock:npc/6", message.responseIdentifier());
        // Go keeps action 0 and Stay keeps action 2, their positions in the server's list. The
        // dropped button therefore leaves a gap instead of shifting the indices.
        assertEquals("{\"response_id\":\"viabedrock:npc/6\",\"name\":\"Bob\",\"dialogue\":\"Hello\",\"buttons\":[{\"text\":\"Go\",\"action\":0},{\"text\":\"Stay\",\"action\":2}],\"actor\":6}",
            message.inputs());

        final CompoundTag answer = new CompoundTag();
        answer.putInt("button_id", 2);
        // Clicking index 2, the Stay button, answers through the same response identifier the
        // message carried.
        assertFalse(this.user.transformServerbound(click(message.responseIdentifier(), answer)));
        final ByteBuf request = this.sent(ServerboundBedrockPackets.NPC_REQUEST);
        // The request addresses the NPC by the tracked entity's runtime id.
        assertEquals(npc.runtimeId(), BedrockTypes.UNSIGNED_VAR_LONG.read(request));
        // Two byte-string pairs follow: 1 with an empty string, then the clicked index 2 with
        // "intro", which was the second string of the dialogue packet.
        assertEquals(List.of(1, "", 2, "intro"), List.of((int) request.readByte(), BedrockTypes.STRING.read(request), (int) request.readByte(), BedrockTypes.STRING.read(request)));
    }

    @Test
    void namedSoundPlaysAtItsPosition() {
        final ByteBuf sound = bedrock(ClientboundBedrockPackets.PLAY_SOUND);
        BedrockTypes.STRING.write(sound, "music.game");
        BedrockTypes.BLOCK_POSITION.write(sound, new BlockPosition(8, 16, -4));
        // Two floats follow the position; the second, 0.5, is the one asserted as the pitch.
        sound.writeFloatLE(1F).writeFloatLE(0.5F);
        assertFalse(this.user.transformClientbound(sound));
        final SoundPlaybackMessage.Play play = (SoundPlaybackMessage.Play) SoundPlaybackMessage.TYPE.read(this.payload(SoundPlaybackMessage.CHANNEL));
        // The block position passes through unchanged as positionEighths.
        assertEquals(new BlockPosition(8, 16, -4), play.sound().positionEighths());
        assertEquals(0.5F, play.sound().pitch());
        assertEquals(1, play.category());
    }

    @Test
    void serverPacksAreDownloadedConvertedAndPushed() throws Exception {
        // A minimal pack holding only a manifest. It is zipped so that its byte length can be
        // announced as the pack size.
        final Content pack = new InMemoryContent();
        pack.putString("manifest.json", "{\"header\":{\"name\":\"server\"}}");
        final byte[] zip = pack.toZip();
        final UUID id = UUID.randomUUID();

        final ByteBuf info = bedrock(ClientboundBedrockPackets.RESOURCE_PACKS_INFO);
        // Four flags, a zero UUID and an empty string, then a short pack count of 1 and one entry:
        // id, version, size, three strings, three flags and a string.
        info.writeBoolean(true).writeBoolean(false).writeBoolean(false).writeBoolean(false);
        BedrockTypes.UUID.write(info, new UUID(0L, 0L));
        BedrockTypes.STRING.write(info, "");
        info.writeShortLE(1);
        BedrockTypes.UUID.write(info, id);
        BedrockTypes.STRING.write(info, "1.0.0");
        info.writeLongLE(zip.length);
        for (int i = 0; i < 3; i++) BedrockTypes.STRING.write(info, "");
        info.writeBoolean(false).writeBoolean(false).writeBoolean(false);
        BedrockTypes.STRING.write(info, "");
        assertFalse(this.user.transformClientbound(info));
        final ByteBuf wanted = this.sent(ServerboundBedrockPackets.RESOURCE_PACK_CLIENT_RESPONSE);
        // The client response asks for exactly that pack: status byte 2, count 1, and the pack
        // named as id, underscore, version. The download packets below use the same name.
        assertEquals(List.of(2, 1, id + "_1.0.0"), List.of((int) wanted.readByte(), (int) wanted.readShortLE(), BedrockTypes.STRING.read(wanted)));

        // Announces the whole zip as a single chunk, and the translator answers with one chunk
        // request for the same name.
        this.dataInfo(id + "_1.0.0", zip.length, 1);
        final ByteBuf chunkRequest = this.sent(ServerboundBedrockPackets.RESOURCE_PACK_CHUNK_REQUEST);
        assertEquals(id + "_1.0.0", BedrockTypes.STRING.read(chunkRequest));

        // That one chunk, at index 0 and offset 0, completes the download, so status 3 follows.
        this.chunk(id + "_1.0.0", 0, 0, zip);
        assertEquals(3, this.sent(ServerboundBedrockPackets.RESOURCE_PACK_CLIENT_RESPONSE).readByte());

        // A stack with an empty sub-pack name makes the downloaded pack the only stack entry, and
        // the storage marks it as a server pack.
        this.stack(id, "");
        final ResourcePackStorage storage = this.user.get(ResourcePackStorage.class);
        assertEquals(1, storage.getPackStackBottomToTop().size());
        assertTrue(storage.isServerPack(storage.getPackStackBottomToTop().getFirst()));

        // The converted pack reaches the Java client as a resource pack push: an id, an http URL
        // of 40 characters and a set flag.
        final ByteBuf push = this.next(ClientboundPackets26_3.RESOURCE_PACK_PUSH);
        Types.UUID.read(push);
        assertTrue(Types.STRING.read(push).startsWith("http://"));
        assertEquals(40, Types.STRING.read(push).length());
        assertTrue(push.readBoolean());
        // Status 4 ends the exchange, and nothing further is queued for the server.
        assertEquals(4, this.sent(ServerboundBedrockPackets.RESOURCE_PACK_CLIENT_RESPONSE).readByte());
        assertNull(this.channel.readOutbound());
    }

    @Test
    void theSubPackTheStackSelectsIsApplied() throws Exception {
        final Content pack = new InMemoryContent();
        pack.putString("manifest.json", "{\"header\":{\"name\":\"server\"}}");
        pack.putString("subpacks/high/textures/terrain_texture.json", "{\"texture_data\":{\"ruby\":{\"textures\":\"textures/blocks/ruby_high\"}}}");
        final byte[] zip = pack.toZip();
        final UUID id = UUID.randomUUID();
        // No RESOURCE_PACKS_INFO is sent in this test, so the download storage is put on the user
        // directly before the data info arrives.
        this.user.put(new ResourcePackPackets.Downloads());
        this.dataInfo(id + "_1.0.0", zip.length, 1);
        this.chunk(id + "_1.0.0", 0, 0, zip);
        // Selecting "high" adds that sub pack's terrain_texture.json, so ruby resolves to the sub
        // pack's path.
        this.stack(id, "high");
        assertEquals("textures/blocks/ruby_high", this.user.get(ResourcePackStorage.class).getTextures().terrainTextures().get("ruby"));
    }

    @Test
    void aChunkThatComesTwiceCountsOnce() {
        this.user.put(new ResourcePackPackets.Downloads());
        // Two bytes in two chunks: both chunk requests the translator sends are drained before any
        // data arrives.
        this.dataInfo("pack_1.0.0", 2, 2);
        this.sent(ServerboundBedrockPackets.RESOURCE_PACK_CHUNK_REQUEST);
        this.sent(ServerboundBedrockPackets.RESOURCE_PACK_CHUNK_REQUEST);
        this.chunk("pack_1.0.0", 0, 0, new byte[] {1});
        // The repeat of chunk 0 must not count. If it did, two copies would fill both slots and
        // status 3 would already go out here.
        this.chunk("pack_1.0.0", 0, 0, new byte[] {1});
        assertNull(this.channel.readOutbound());
        // Only the distinct chunk 1, at offset 1, completes the pack.
        this.chunk("pack_1.0.0", 1, 1, new byte[] {2});
        assertEquals(3, this.sent(ServerboundBedrockPackets.RESOURCE_PACK_CLIENT_RESPONSE).readByte());
    }

    @Test
    void packsCountAsReceivedOnlyWhenEveryOfferedPackIsIn() {
        final ByteBuf info = bedrock(ClientboundBedrockPackets.RESOURCE_PACKS_INFO);
        info.writeBoolean(true).writeBoolean(false).writeBoolean(false).writeBoolean(false);
        BedrockTypes.UUID.write(info, new UUID(0L, 0L));
        BedrockTypes.STRING.write(info, "");
        // Two packs, ids (0, 1) and (0, 2), each one byte long, written in the same entry layout
        // as the single-pack test.
        info.writeShortLE(2);
        for (long pack = 1; pack <= 2; pack++) {
            BedrockTypes.UUID.write(info, new UUID(0L, pack));
            BedrockTypes.STRING.write(info, "1.0.0");
            info.writeLongLE(1);
            for (int i = 0; i < 3; i++) BedrockTypes.STRING.write(info, "");
            info.writeBoolean(false).writeBoolean(false).writeBoolean(false);
            BedrockTypes.STRING.write(info, "");
        }
        assertFalse(this.user.transformClientbound(info));
        this.sent(ServerboundBedrockPackets.RESOURCE_PACK_CLIENT_RESPONSE);
        // The first pack is complete before the server announces the second.
        this.dataInfo(new UUID(0L, 1L) + "_1.0.0", 1, 1);
        this.sent(ServerboundBedrockPackets.RESOURCE_PACK_CHUNK_REQUEST);
        this.chunk(new UUID(0L, 1L) + "_1.0.0", 0, 0, new byte[] {1});
        // Nothing goes to the server yet: the second offered pack has not arrived.
        assertNull(this.channel.readOutbound());
        this.dataInfo(new UUID(0L, 2L) + "_1.0.0", 1, 1);
        this.sent(ServerboundBedrockPackets.RESOURCE_PACK_CHUNK_REQUEST);
        this.chunk(new UUID(0L, 2L) + "_1.0.0", 0, 0, new byte[] {2});
        // Only once both offered packs are complete does status 3 go out.
        assertEquals(3, this.sent(ServerboundBedrockPackets.RESOURCE_PACK_CLIENT_RESPONSE).readByte());
    }

    @Test
    void dataDrivenScreenShowsTheStoreAndFollowsItsChanges() {
        final Content pack = new InMemoryContent();
        pack.putString("manifest.json", "{\"header\":{\"name\":\"ui\"}}");
        // The screen's single text element reads its value from the data-store path
        // store.greeting.
        pack.putString("ddui/root/menu.json", "{\"minecraft:ui-root\":{\"description\":{\"identifier\":\"test:menu\"},\"layout\":{\"markup\":["
            + "{\"component\":\"Form.Text\",\"attribs\":{\"text\":{\"$path\":\"$.store.greeting.getString\"}}}]}}}");
        // The pack storage is put directly, so the ddui root is available without any download.
        this.user.put(new ResourcePackStorage(BaseGameVersion.parse("1.21.50"), List.of(new ResourcePack(pack)), Set.of(), true));
        this.user.get(ChannelStorage.class).addChannels(List.of(DataDrivenScreenMessage.CHANNEL));
        assertFalse(this.user.transformClientbound(store("Hello")));
        // A store change before the screen is open sends nothing to the Java client, yet the value
        // is kept: the show below renders "Hello".
        assertNull(this.channel.readInbound());

        final ByteBuf show = bedrock(ClientboundBedrockPackets.DATA_DRIVEN_UI_SHOW_SCREEN);
        BedrockTypes.STRING.write(show, "test:menu");
        show.writeIntLE(3).writeBoolean(false);
        assertFalse(this.user.transformClientbound(show));
        assertEquals(new DataDrivenScreenUi.Text("Hello", false, ""),
            DataDrivenScreenMessage.TYPE.read(this.payload(DataDrivenScreenMessage.CHANNEL)).form().elements().getFirst());
        // A later change to the same store key resends the open screen with the new text.
        assertFalse(this.user.transformClientbound(store("Bye")));
        assertEquals(new DataDrivenScreenUi.Text("Bye", false, ""),
            DataDrivenScreenMessage.TYPE.read(this.payload(DataDrivenScreenMessage.CHANNEL)).form().elements().getFirst());
    }

    /** The server's data info for this pack: its size, sent in this many chunks. */
    private void dataInfo(final String pack, final int size, final int chunks) {
        final ByteBuf data = bedrock(ClientboundBedrockPackets.RESOURCE_PACK_DATA_INFO);
        BedrockTypes.STRING.write(data, pack);
        // The size is written twice: as an int before the chunk count and as a long after it.
        data.writeIntLE(size).writeIntLE(chunks).writeLongLE(size);
        assertFalse(this.user.transformClientbound(data));
    }

    /** One chunk of this pack's data, at this index and offset. */
    private void chunk(final String pack, final int index, final long offset, final byte[] bytes) {
        final ByteBuf chunk = bedrock(ClientboundBedrockPackets.RESOURCE_PACK_CHUNK_DATA);
        BedrockTypes.STRING.write(chunk, pack);
        // Callers give offsets that match the chunk order, for example chunk 1 of a two-byte pack
        // at offset 1.
        chunk.writeIntLE(index).writeLongLE(offset);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(chunk, bytes.length);
        chunk.writeBytes(bytes);
        assertFalse(this.user.transformClientbound(chunk));
    }

    /** The server's required pack stack: this pack, version 1.0.0, with this sub pack selected. */
    private void stack(final UUID id, final String subpack) {
        final ByteBuf stack = bedrock(ClientboundBedrockPackets.RESOURCE_PACK_STACK);
        stack.writeBoolean(true);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(stack, 1);
        // The stack names the pack by its bare UUID, unlike the id_version names used by the
        // download packets.
        BedrockTypes.STRING.write(stack, id.toString());
        BedrockTypes.STRING.write(stack, "1.0.0");
        BedrockTypes.STRING.write(stack, subpack);
        BedrockTypes.STRING.write(stack, "1.21.50");
        stack.writeIntLE(0).writeBoolean(false).writeBoolean(false);
        assertFalse(this.user.transformClientbound(stack));
    }

    private static ByteBuf store(final String greeting) {
        final ByteBuf store = bedrock(ClientboundBedrockPackets.DATA_STORE);
        // One change of key "greeting" in store "store", version 1, which is exactly what the
        // screen's $.store.greeting path reads.
        BedrockTypes.DATA_STORE_ACTION_ARRAY.write(store, new DataStoreAction[] {new DataStoreAction.Change("store", "greeting", 1L, greeting)});
        return store;
    }

    private static ByteBuf click(final String id, final CompoundTag payload) {
        final ByteBuf packet = Unpooled.buffer();
        // Builds a Java custom click action: packet id, identifier, then the NBT payload. The
        // payload is written to a separate buffer first so that its byte length can prefix it.
        Types.VAR_INT.writePrimitive(packet, ServerboundPackets26_3.CUSTOM_CLICK_ACTION.getId());
        Types.STRING.write(packet, id);
        final ByteBuf tag = Unpooled.buffer();
        Types.TAG.write(tag, payload);
        Types.VAR_INT.writePrimitive(packet, tag.readableBytes());
        packet.writeBytes(tag);
        return packet;
    }

    private ByteBuf sent(final ServerboundBedrockPackets type) {
        final ByteBuf packet = this.channel.readOutbound();
        // Takes the next packet bound for the Bedrock server and checks its id, leaving the reader
        // at the body. Calls must follow the order in which the packets were queued.
        assertEquals(type.getId(), Types.VAR_INT.readPrimitive(packet));
        return packet;
    }

    private ByteBuf payload(final String channel) {
        final ByteBuf packet = this.next(ClientboundPackets26_3.CUSTOM_PAYLOAD);
        // Checks the channel name and leaves the buffer at the message, ready for that message
        // type's reader.
        assertEquals(channel, Types.STRING.read(packet));
        return packet;
    }

    private ByteBuf next(final ClientboundPackets26_3 type) {
        final ByteBuf packet = this.channel.readInbound();
        // Takes the next packet bound for the Java client, checks its id and leaves the reader at
        // the body.
        assertEquals(type.getId(), Types.VAR_INT.readPrimitive(packet));
        return packet;
    }

}
