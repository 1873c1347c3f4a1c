package net.draberia.viabedrock.api.resourcepack.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.api.resourcepack.BedrockResourcePackPayloads;
import net.draberia.viabedrock.api.resourcepack.NativeResourcePayloadPack;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

import org.junit.jupiter.api.Test;

/**
 * The client confirms on viabedrock:native_ui_context_v1 which UI program it built; the translator
 * uses native UI only for a confirmation of the packs it exported.
 */
class NativeUiContextHandshakeTest {

    private static ByteBuf payload(final String channel, final byte[] data) {
        final ByteBuf packet = Unpooled.buffer();
        Types.VAR_INT.writePrimitive(packet, ServerboundPackets26_3.CUSTOM_PAYLOAD.getId());
        Types.STRING.write(packet, channel);
        packet.writeBytes(data);
        return packet;
    }

    private static ByteBuf confirmation(final NativeUiContext.Confirmation confirmation) {
        final ByteBuf data = Unpooled.buffer();
        NativeUiContext.Confirmation.TYPE.write(data, confirmation);
        final byte[] bytes = new byte[data.readableBytes()];
        data.readBytes(bytes);
        return payload(NativeUiContext.CHANNEL, bytes);
    }

    @Test
    void confirmedTokenOfTheExportedPacksEnablesTheContext() {
        final UserConnection user = new UserConnection(new EmbeddedChannel());
        final BedrockProtocol protocol = new BedrockProtocol();
        protocol.initialize();
        user.getProtocolInfo().getPipeline().add(protocol);
        user.getProtocolInfo().setState(State.PLAY);
        final ResourcePackStorage packs = new ResourcePackStorage(BaseGameVersion.CURRENT, List.of(), Set.of(), true);
        user.put(packs);
        final String hud = "viabedrock:native_hud_inputs_v1";
        user.transformServerbound(payload("minecraft:register", hud.getBytes(StandardCharsets.UTF_8)));
        // The client hashes the index it finds in the exported pack.
        final String token = NativeUiContext.token(BedrockResourcePackPayloads.sourcesKey(NativeResourcePayloadPack.create(packs)
            .getJson("pack.mcmeta").getAsJsonObject(BedrockResourcePackPayloads.METADATA_SECTION)));

        user.transformServerbound(confirmation(new NativeUiContext.Confirmation(3, token)));
        assertEquals(3, ResourcePackStorage.nativeUiContext(user, hud));
        user.transformServerbound(confirmation(new NativeUiContext.Confirmation(4, NativeUiContext.token("other packs"))));
        assertEquals(0, ResourcePackStorage.nativeUiContext(user, hud));
        user.transformServerbound(confirmation(new NativeUiContext.Confirmation(5, token)));
        user.transformServerbound(payload(NativeUiContext.CHANNEL, new byte[]{1}));
        assertEquals(0, ResourcePackStorage.nativeUiContext(user, hud));
    }
}
