package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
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

import net.draberia.viabedrock.api.model.NativePlayerInventoryAction;
import net.draberia.viabedrock.api.model.NativePlayerInventoryMessage;
import net.draberia.viabedrock.api.model.NativePlayerInventoryResult;
import net.draberia.viabedrock.api.model.PlayerInventoryScreenRequest;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.api.resourcepack.BedrockResourcePackPayloads;
import net.draberia.viabedrock.api.resourcepack.NativeResourcePayloadPack;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.resourcepack.ui.NativeUiContext;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlayerInventoryPacketsTest {

    private static final Map<String, Integer> ITEMS = Map.of("minecraft:oak_log", 300, "minecraft:oak_planks", 301);
    private static final Map<String, Integer> JAVA_ITEMS = Map.of("minecraft:oak_planks", 11);

    private final EmbeddedChannel channel = new EmbeddedChannel();
    private final UserConnection user = new UserConnection(this.channel);

    @AfterEach
    void forgetMappings() {
        JAVA_ITEMS.keySet().forEach(BedrockProtocol.MAPPINGS.getJavaItems()::remove);
    }

    @Test
    void anOpenedInventoryShowsItsBookAndARecipePressCraftsFromTheInventory() {
        final BedrockProtocol protocol = new BedrockProtocol();
        protocol.initialize();
        this.user.getProtocolInfo().getPipeline().add(protocol);
        this.user.getProtocolInfo().setState(State.PLAY);
        BedrockProtocol.MAPPINGS.getJavaItems().putAll(JAVA_ITEMS);
        final ByteBuf registry = packet(ClientboundBedrockPackets.ITEM_REGISTRY.getId());
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(registry, ITEMS.size());
        ITEMS.forEach((name, id) -> {
            BedrockTypes.STRING.write(registry, name);
            registry.writeShortLE(id);
            registry.writeBoolean(true);
            BedrockTypes.VAR_INT.write(registry, 1);
            BedrockTypes.NETWORK_TAG.write(registry, null);
        });
        assertFalse(this.user.transformClientbound(registry));

        // The client listens for the inventory messages and confirmed the UI it built from the packs.
        final Content pack = new InMemoryContent();
        pack.putString("manifest.json", "{\"header\":{\"name\":\"ui\"}}");
        final ResourcePackStorage storage = new ResourcePackStorage(BaseGameVersion.parse("1.21.50"), List.of(new ResourcePack(pack)), Set.of(), true);
        this.user.put(storage);
        this.user.get(ChannelStorage.class).addChannels(List.of(NativePlayerInventoryMessage.CHANNEL, NativePlayerInventoryResult.CHANNEL,
            "viabedrock:player_inventory_screen_close_v1"));
        final String token = NativeUiContext.token(BedrockResourcePackPayloads.sourcesKey(
            NativeResourcePayloadPack.create(storage).getJson("pack.mcmeta").getAsJsonObject(BedrockResourcePackPayloads.METADATA_SECTION)));
        this.user.transformServerbound(serverbound(NativeUiContext.CHANNEL, NativeUiContext.Confirmation.TYPE, new NativeUiContext.Confirmation(5, token)));

        // One log makes four planks, network id 7.
        final ByteBuf data = packet(ClientboundBedrockPackets.CRAFTING_DATA.getId());
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 1);
        BedrockTypes.VAR_INT.write(data, 0);
        BedrockTypes.STRING.write(data, "planks");
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 1);
        data.writeByte(1).writeShortLE(ITEMS.get("minecraft:oak_log")).writeShortLE(0);
        BedrockTypes.VAR_INT.write(data, 1);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 1);
        BedrockTypes.VAR_INT.write(data, ITEMS.get("minecraft:oak_planks"));
        data.writeShortLE(4);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 0);
        BedrockTypes.VAR_INT.write(data, 0);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 10);
        data.writeShortLE(0).writeIntLE(0).writeIntLE(0);
        data.writeZero(16);
        BedrockTypes.STRING.write(data, "crafting_table");
        BedrockTypes.VAR_INT.write(data, 0);
        data.writeByte(1);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 7);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 0);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 0);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 0);
        data.writeBoolean(true);
        assertFalse(this.user.transformClientbound(data));
        final InventoryContainer inventory = this.user.get(InventoryTracker.class).getInventoryContainer();
        final BedrockItem logs = new BedrockItem(ITEMS.get("minecraft:oak_log"), (short) 0, (byte) 2);
        logs.setNetId(9);
        inventory.setItem(9, logs);

        // The server has the inventory open when the client asks for its screen.
        final ByteBuf open = packet(ClientboundBedrockPackets.CONTAINER_OPEN.getId());
        open.writeByte(0).writeByte(-1);
        BedrockTypes.BLOCK_POSITION.write(open, new BlockPosition(0, 0, 0));
        BedrockTypes.VAR_LONG.write(open, -1L);
        assertFalse(this.user.transformClientbound(open));
        this.user.transformServerbound(serverbound(PlayerInventoryScreenRequest.CHANNEL, PlayerInventoryScreenRequest.TYPE, new PlayerInventoryScreenRequest(true, 1L)));

        final NativePlayerInventoryMessage message = this.payload(NativePlayerInventoryMessage.CHANNEL, NativePlayerInventoryMessage.TYPE);
        assertEquals(List.of(5, 0, 1L), List.of(message.context(), message.menuId(), message.opening()));
        assertEquals(List.of(7), message.state().cells().stream().map(cell -> cell.id()).toList());
        assertEquals(0, message.state().cells().getFirst().availability());
        assertEquals(11, message.items().get(7).identifier());

        this.user.transformServerbound(serverbound(NativePlayerInventoryAction.CHANNEL, NativePlayerInventoryAction.TYPE, new NativePlayerInventoryAction(0,
            1L, message.generation(), message.revision(), 3L, NativePlayerInventoryAction.Kind.PRIMARY, 7, null, null)));
        ByteBuf request;
        do {
            request = this.channel.readOutbound();
        } while (Types.VAR_INT.readPrimitive(request) != ServerboundBedrockPackets.ITEM_STACK_REQUEST.getId());
        assertEquals(1, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(request));
        BedrockTypes.VAR_INT.read(request);
        assertEquals(3, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(request)); // craft, consume the log, place the planks
        assertEquals(1, inventory.getItem(9).amount());
        assertEquals(4, inventory.getItem(0).amount());
        final NativePlayerInventoryResult result = this.payload(NativePlayerInventoryResult.CHANNEL, NativePlayerInventoryResult.TYPE);
        assertTrue(result.accepted());
        assertEquals(3L, result.request());
    }

    private <T> T payload(final String name, final Type<T> type) {
        ByteBuf packet;
        while ((packet = this.channel.readInbound()) != null) {
            if (Types.VAR_INT.readPrimitive(packet) == ClientboundPackets26_3.CUSTOM_PAYLOAD.getId() && Types.STRING.read(packet).equals(name)) {
                return type.read(packet);
            }
        }
        throw new AssertionError("No " + name + " was sent");
    }

    private static <T> ByteBuf serverbound(final String name, final Type<T> type, final T value) {
        final ByteBuf packet = packet(ServerboundPackets26_3.CUSTOM_PAYLOAD.getId());
        Types.STRING.write(packet, name);
        type.write(packet, value);
        return packet;
    }

    private static ByteBuf packet(final int id) {
        final ByteBuf packet = Unpooled.buffer();
        Types.VAR_INT.writePrimitive(packet, id);
        return packet;
    }

}
