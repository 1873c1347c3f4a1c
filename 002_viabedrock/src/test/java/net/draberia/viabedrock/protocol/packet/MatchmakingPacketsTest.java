/*
 * Tests the matchmaking popup on the native HUD channel and its cancel path, and checks that one
 * other packet id is not read as matchmaking state. The first test stores a one-pack resource
 * storage. The client then confirms the native UI under id 5 with a token derived from that
 * storage, and the HUD payloads that follow carry context 5. A matchmaking state packet then
 * produces a popup payload. An empty custom payload on the exit channel sends a matchmaking cancel
 * to the server and a short slide-out payload. The helpers read one native HUD payload and start a
 * serverbound custom payload.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.Set;

import net.draberia.viabedrock.api.model.NativeHudInputs;
import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.api.resourcepack.BedrockResourcePackPayloads;
import net.draberia.viabedrock.api.resourcepack.NativeResourcePayloadPack;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.resourcepack.ui.NativeUiContext;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class MatchmakingPacketsTest {

    @Test
    void theQueuePopupShowsWhileQueuedAndTheExitKeyCancelsIt() {
        final TranslatorSession session = new TranslatorSession();
        final EmbeddedChannel channel = session.channel;
        final UserConnection user = session.user;
        final Content pack = new InMemoryContent();
        pack.putString("manifest.json", "{\"header\":{\"name\":\"ui\"}}");
        final ResourcePackStorage storage = new ResourcePackStorage(BaseGameVersion.parse("1.21.50"), List.of(new ResourcePack(pack)), Set.of(), true);
        user.put(storage);
        user.get(ChannelStorage.class).addChannels(List.of("viabedrock:native_hud_inputs_v1"));
        // The client confirms the UI it built from the packs it was given.
        final String token = NativeUiContext.token(BedrockResourcePackPayloads.sourcesKey(
            NativeResourcePayloadPack.create(storage).getJson("pack.mcmeta").getAsJsonObject(BedrockResourcePackPayloads.METADATA_SECTION)));
        final ByteBuf confirm = serverbound(NativeUiContext.CHANNEL);
        // Confirmation id 5 is the context that the popup payloads in this test carry.
        NativeUiContext.Confirmation.TYPE.write(confirm, new NativeUiContext.Confirmation(5, token));
        assertFalse(user.transformServerbound(confirm));

        final ByteBuf state = Unpooled.buffer();
        Types.VAR_INT.writePrimitive(state, ClientboundBedrockPackets.MATCHMAKING_STATE.getId());
        state.writeByte(1); // matchmaking
        BedrockTypes.STRING.write(state, "2/8");
        state.writeBoolean(false);
        assertFalse(user.transformClientbound(state));
        final NativeHudInputs popup = hud(channel);
        // The popup carries context 5 and the matchmaking kind, and stays up for 216000 ticks
        // while queued.
        assertEquals(List.of(5, NativeHudInputs.Kind.MATCHMAKING, 216_000), List.of(popup.context(), popup.kind(), popup.ticks()));

        // The exit payload has no body: only the header written by serverbound() is sent.
        assertFalse(user.transformServerbound(serverbound(MatchmakingPackets.EXIT_CHANNEL)));
        final ByteBuf cancel = channel.readOutbound();
        // The exit payload forwards a matchmaking cancel toward the Bedrock server.
        assertEquals(ServerboundBedrockPackets.MATCHMAKING_CANCEL.getId(), Types.VAR_INT.readPrimitive(cancel));
        assertEquals(8, hud(channel).ticks()); // the popup slides out
    }

    @Test
    void aServersStoreInfoIsNotReadAsAMatchmakingState() {
        final ByteBuf storeInfo = Unpooled.buffer();
        Types.VAR_INT.writePrimitive(storeInfo, 346); // server_store_info in the served definitions
        storeInfo.writeByte(0).writeByte(0);
        // This runs on a fresh session with no confirmed UI or resource storage, and the packet
        // must be handled without throwing and return false.
        assertFalse(new TranslatorSession().user.transformClientbound(storeInfo));
    }

    /**
     * Unlike a loop over kinds, this requires the very next inbound packet to be the HUD payload,
     * so any packet that comes first fails the test.
     */
    private static NativeHudInputs hud(final EmbeddedChannel channel) {
        final ByteBuf payload = channel.readInbound();
        assertEquals(ClientboundPackets26_3.CUSTOM_PAYLOAD.getId(), Types.VAR_INT.readPrimitive(payload));
        assertEquals("viabedrock:native_hud_inputs_v1", Types.STRING.read(payload));
        return NativeHudInputs.TYPE.read(payload);
    }

    /**
     * Writes only the Java packet id and channel name, and callers append any body after them.
     */
    private static ByteBuf serverbound(final String channel) {
        final ByteBuf packet = Unpooled.buffer();
        Types.VAR_INT.writePrimitive(packet, ServerboundPackets26_3.CUSTOM_PAYLOAD.getId());
        Types.STRING.write(packet, channel);
        return packet;
    }
}
