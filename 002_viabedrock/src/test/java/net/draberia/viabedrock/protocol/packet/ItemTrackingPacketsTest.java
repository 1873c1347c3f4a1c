/*
 * Tests two items whose Java look depends on data the Bedrock server sends separately. One is a
 * map whose icons and pixel colours come from map item data. The other is a compass whose
 * lodestone target comes from the server's position tracking records. The map test reads a side
 * payload of decoration colours from the channel, then reads the rewritten Java map packet from
 * the same buffer. The compass test registers a compass and places a tagged one in the inventory.
 * It then runs the channel's tasks to get the tracking query and answers with a broadcast, which
 * leads to a resend of the inventory contents.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.GlobalBlockPosition;
import com.viaversion.viaversion.api.minecraft.data.StructuredDataKey;
import com.viaversion.viaversion.api.minecraft.item.data.LodestoneTracker;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.model.MapDecorationsMessage;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.PositionTrackingStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.Test;

import static net.draberia.viabedrock.protocol.TranslatorSession.packet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Items whose look follows the server's records: maps and lodestone compasses.
 */
class ItemTrackingPacketsTest {

    private final TranslatorSession session = new TranslatorSession();
    /**
     * readInbound yields packets headed for the Java client, and readOutbound yields packets
     * headed for the Bedrock server.
     */
    private final EmbeddedChannel channel = this.session.channel;
    private final UserConnection user = this.session.user;


    @Test
    void mapDataBecomesTheJavaMapAfterItsDecorationColours() {
        // The decorations channel is added straight to the channel storage, before the map data
        // arrives.
        this.user.get(ChannelStorage.class).addChannels(List.of(MapDecorationsMessage.CHANNEL));
        final ByteBuf map = packet(ClientboundBedrockPackets.MAP_ITEM_DATA.getId());
        // The map id written here is -5. The Java map id checked later is the one the decorations
        // message reports, not this value.
        BedrockTypes.VAR_LONG.write(map, -5L);
        map.writeByte(0).writeBoolean(false); // dimension, locked
        BedrockTypes.BLOCK_POSITION.write(map, new BlockPosition(0, 64, 0));
        map.writeBoolean(false).writeBoolean(true).writeByte(2).writeBoolean(false); // no ids, scale 2, no tracked objects
        map.writeBoolean(true);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(map, 1);
        map.writeByte(7).writeByte(8).writeByte(10).writeByte(-10); // a native-only icon: type, rotation, x, y
        BedrockTypes.STRING.write(map, "");
        // The icon's colour, which the decorations message reports unchanged together with icon
        // type 7.
        map.writeIntLE(0xFF336699);
        for (final int value : new int[]{1, 1, 2, 3}) { // width, height, x and y offset
            map.writeBoolean(true);
            BedrockTypes.VAR_INT.write(map, value);
        }
        // The pixel colour array holds a single entry.
        map.writeBoolean(true);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(map, 1);
        map.writeIntLE(0xFF0000FF); // opaque red, stored ABGR
        // The result here is true, and the Java map packet is read back from this same buffer
        // below.
        assertTrue(this.user.transformClientbound(map));

        final ByteBuf colours = this.channel.readInbound();
        assertEquals(ClientboundPackets26_3.CUSTOM_PAYLOAD.getId(), Types.VAR_INT.readPrimitive(colours));
        assertEquals(MapDecorationsMessage.CHANNEL, Types.STRING.read(colours));
        final MapDecorationsMessage message = MapDecorationsMessage.TYPE.read(colours);
        // Only the icon's type and colour go into the decorations list.
        assertEquals(List.of(new MapDecorationsMessage.Decoration(7, 0xFF336699)), message.decorations());

        final ByteBuf out = map;
        assertEquals(ClientboundPackets26_3.MAP_ITEM_DATA.getId(), Types.VAR_INT.readPrimitive(out));
        assertEquals(message.mapId(), Types.VAR_INT.readPrimitive(out));
        // These are Java scale 2, locked false, an icon list present, and one icon.
        assertEquals(List.of(2, 0, 1, 1), List.of((int) out.readByte(), (int) out.readByte(), (int) out.readByte(), Types.VAR_INT.readPrimitive(out)));
        assertEquals(0, Types.VAR_INT.readPrimitive(out)); // the icon shows as a player marker under its colour
        // The Java icon order is x, then y, then rotation, so the Bedrock rotation 8 moves after
        // the coordinates 10 and -10.
        assertEquals(List.of(10, -10, 8), List.of((int) out.readByte(), (int) out.readByte(), (int) out.readByte()));
        // The icon has no display name.
        assertNull(Types.OPTIONAL_TAG.read(out));
        // Columns, rows and the x and y offsets, read as unsigned bytes, come from the four
        // optional varints written above.
        assertEquals(List.of(1, 1, 2, 3), List.of((int) out.readUnsignedByte(), (int) out.readUnsignedByte(), (int) out.readUnsignedByte(), (int) out.readUnsignedByte()));
        // One pixel of colour data follows.
        assertEquals(1, Types.VAR_INT.readPrimitive(out));
        assertEquals(18, out.readUnsignedByte()); // red, brightest shade
    }

    @Test
    void aLodestoneBroadcastResendsTheInventoryHoldingItsCompass() {
        // The item registry names minecraft:compass with runtime id 300, so the BedrockItem(300)
        // created below counts as a compass.
        final ByteBuf registry = packet(ClientboundBedrockPackets.ITEM_REGISTRY.getId());
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(registry, 1);
        BedrockTypes.STRING.write(registry, "minecraft:compass");
        registry.writeShortLE(300).writeBoolean(false);
        BedrockTypes.VAR_INT.write(registry, 1);
        BedrockTypes.NETWORK_TAG.write(registry, null);
        assertFalse(this.user.transformClientbound(registry));
        final BedrockItem compass = new BedrockItem(300);
        final CompoundTag tag = new CompoundTag();
        // Tracking handle 5 links this compass to the record that the broadcast will carry.
        tag.putInt(PositionTrackingStorage.TRACKING_HANDLE_TAG, 5);
        compass.setTag(tag);
        this.user.get(InventoryTracker.class).getInventoryContainer().setItem(0, compass);

        final PositionTrackingStorage tracking = this.user.get(PositionTrackingStorage.class);
        // Before any broadcast, the tracker for handle 5 has no position.
        assertNull(tracking.tracker(5).position());
        // The tracking query only appears on the outbound side for the test to read after the
        // channel's pending tasks run.
        this.channel.runPendingTasks();
        final ByteBuf query = this.channel.readOutbound();
        assertEquals(ServerboundBedrockPackets.POSITION_TRACKING_DB_CLIENT_REQUEST.getId(), Types.VAR_INT.readPrimitive(query));

        final CompoundTag record = new CompoundTag();
        // A version 1 record whose pos is a list of three ints: x 4, y 70 and z -9.
        record.putByte("version", (byte) 1);
        record.put("pos", new ListTag<>(List.of(new IntTag(4), new IntTag(70), new IntTag(-9))));
        final ByteBuf broadcast = packet(ClientboundBedrockPackets.POSITION_TRACKING_DB_SERVER_BROADCAST.getId());
        broadcast.writeByte(0); // update
        BedrockTypes.VAR_INT.write(broadcast, 5);
        BedrockTypes.NETWORK_TAG.write(broadcast, record);
        // The broadcast gives the tracker an overworld position, and the inventory container is
        // then resent to the Java client.
        assertFalse(this.user.transformClientbound(broadcast));

        assertEquals(new GlobalBlockPosition("minecraft:overworld", 4, 70, -9), tracking.tracker(5).position());
        final ByteBuf content = this.channel.readInbound();
        assertEquals(ClientboundPackets26_3.CONTAINER_SET_CONTENT.getId(), Types.VAR_INT.readPrimitive(content));
        // Window 0 is the Java player inventory.
        assertEquals(0, Types.VAR_INT.readPrimitive(content));
        // The resent compass points at the lodestone.
        Types.VAR_INT.readPrimitive(content); // state id
        final List<LodestoneTracker> trackers = new ArrayList<>();
        // Every slot is read in full so the buffer stays aligned, and only items that carry a
        // lodestone tracker are kept.
        for (int slot = Types.VAR_INT.readPrimitive(content); slot > 0; slot--) {
            final LodestoneTracker tracker = VersionedTypes.V26_3.item.read(content).dataContainer().get(StructuredDataKey.LODESTONE_TRACKER);
            if (tracker != null) trackers.add(tracker);
        }
        // Exactly one slot has a tracker: it points at 4, 70, -9 in the overworld, with tracked
        // set.
        assertEquals(List.of(new LodestoneTracker(new GlobalBlockPosition("minecraft:overworld", 4, 70, -9), true)), trackers);
    }

}
