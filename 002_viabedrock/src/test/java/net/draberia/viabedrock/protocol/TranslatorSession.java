package net.draberia.viabedrock.protocol;

import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.api.resourcepack.BedrockResourcePackPayloads;
import net.draberia.viabedrock.api.resourcepack.NativeResourcePayloadPack;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.resourcepack.ui.NativeUiContext;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * A translator connection in the play phase, as the host opens one, with the packets the tests feed it:
 * Bedrock packets in on the clientbound side, the client's payloads in on the serverbound side.
 */
public final class TranslatorSession {

    public final EmbeddedChannel channel = new EmbeddedChannel();
    public final UserConnection user = new UserConnection(this.channel);

    public TranslatorSession() {
        final BedrockProtocol protocol = new BedrockProtocol();
        protocol.initialize();
        this.user.getProtocolInfo().getPipeline().add(protocol);
        this.user.getProtocolInfo().setState(State.PLAY);
    }

    /** The server's item registry: these names under these runtime ids, with the components each name is given. */
    public void items(final Map<String, Integer> items, final Function<String, Tag> components) {
        final ByteBuf registry = packet(ClientboundBedrockPackets.ITEM_REGISTRY.getId());
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(registry, items.size());
        items.forEach((name, id) -> {
            BedrockTypes.STRING.write(registry, name);
            registry.writeShortLE(id);
            registry.writeBoolean(true);
            BedrockTypes.VAR_INT.write(registry, 1);
            BedrockTypes.NETWORK_TAG.write(registry, components.apply(name));
        });
        assertFalse(this.user.transformClientbound(registry));
    }

    /** The client listens on these channels and confirmed the UI it built from the server's packs. */
    public void confirmUi(final List<String> channels) {
        final Content pack = new InMemoryContent();
        pack.putString("manifest.json", "{\"header\":{\"name\":\"ui\"}}");
        final ResourcePackStorage storage = new ResourcePackStorage(BaseGameVersion.parse("1.21.50"), List.of(new ResourcePack(pack)), Set.of(), true);
        this.user.put(storage);
        this.user.get(ChannelStorage.class).addChannels(channels);
        final String token = NativeUiContext.token(BedrockResourcePackPayloads.sourcesKey(
            NativeResourcePayloadPack.create(storage).getJson("pack.mcmeta").getAsJsonObject(BedrockResourcePackPayloads.METADATA_SECTION)));
        this.user.transformServerbound(serverbound(NativeUiContext.CHANNEL, NativeUiContext.Confirmation.TYPE, new NativeUiContext.Confirmation(5, token)));
    }

    /** The first Java packet of this type among what the translator sent the client. */
    public ByteBuf java(final ClientboundPackets26_3 type) {
        ByteBuf packet;
        while ((packet = this.channel.readInbound()) != null) {
            if (Types.VAR_INT.readPrimitive(packet) == type.getId()) return packet;
            packet.release();
        }
        throw new AssertionError("No " + type + " was sent");
    }

    /** The first payload on this channel among what the translator sent the client. */
    public <T> T payload(final String name, final Type<T> type) {
        ByteBuf packet;
        while ((packet = this.channel.readInbound()) != null) {
            if (Types.VAR_INT.readPrimitive(packet) == ClientboundPackets26_3.CUSTOM_PAYLOAD.getId() && Types.STRING.read(packet).equals(name)) {
                return type.read(packet);
            }
        }
        throw new AssertionError("No " + name + " was sent");
    }

    public static <T> ByteBuf serverbound(final String name, final Type<T> type, final T value) {
        final ByteBuf packet = packet(ServerboundPackets26_3.CUSTOM_PAYLOAD.getId());
        Types.STRING.write(packet, name);
        type.write(packet, value);
        return packet;
    }

    /**
     * A Bedrock stack in the newer layout that inventories and equipment send: this id, count and
     * network id (none when null), no block state, and user data with this little-endian NBT
     * compound (no tag when null). Id 0 with count 0 is the empty stack.
     */
    public static void writeNewStack(final ByteBuf buffer, final int id, final int count, final Integer netId, final ByteBuf nbt) {
        buffer.writeShortLE(id).writeShortLE(count);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 0);
        buffer.writeBoolean(netId != null);
        if (netId != null) {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 0); // a stack's network id
            BedrockTypes.VAR_INT.write(buffer, netId);
        }
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 0);
        final ByteBuf userData = nbt == null ? Unpooled.buffer().writeShortLE(0) : Unpooled.buffer().writeShortLE(-1).writeByte(1).writeBytes(nbt);
        userData.writeIntLE(0).writeIntLE(0);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, userData.readableBytes());
        buffer.writeBytes(userData);
    }

    public static ByteBuf packet(final int id) {
        final ByteBuf packet = Unpooled.buffer();
        Types.VAR_INT.writePrimitive(packet, id);
        return packet;
    }

}
