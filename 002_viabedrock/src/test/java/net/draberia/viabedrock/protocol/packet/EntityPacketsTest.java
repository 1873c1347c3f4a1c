/*
 * Feeds hand-built Bedrock actor packets through a fresh translator session and reads back the
 * Java packets sent to the client, checking spawns, entity data, owners, synced properties, riding
 * links, block seats and moves. addActor and bedrock build the Bedrock input, writeData queues
 * data entries that addActor writes after their count, and next pulls the following client packet
 * and checks its id. When transformClientbound returns true the test reads the rewritten packet
 * from the same buffer; otherwise it reads the channel. Packets must be read in the order the
 * translator emits them.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.protocols.v1_21_9to1_21_11.packet.ClientboundPackets1_21_11;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.draberia.viabedrock.api.model.NativeNpcDialogueMessage;
import net.draberia.viabedrock.api.model.entity.ArmadilloEntity;
import net.draberia.viabedrock.api.model.entity.CustomEntity;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EntityPacketsTest {

    /**
     * Type codes written after each data entry's id by writeData; each must match how that entry's
     * value consumer encodes it, as FLOAT with FLOAT_LE, LONG with VAR_LONG, STRING with STRING
     * and BYTE with a single byte.
     */
    private static final int FLOAT = 3;
    private static final int STRING = 4;
    private static final int LONG = 7;
    private static final int BYTE = 0;

    private TranslatorSession session;
    private UserConnection user;
    private EmbeddedChannel channel;

    /**
     * Runs before every test, so each starts with a new session, channel and connection and sees
     * no entities or packets from another test.
     */
    @BeforeEach
    void connect() {
        this.session = new TranslatorSession();
        this.channel = this.session.channel;
        this.user = this.session.user;
    }

    @Test
    void addedActorBecomesJavaEntityWithItsData() {
        // The cow is later looked up by its unique id, -5, not by its runtime id 7.
        assertFalse(this.user.transformClientbound(addActor(-5L, 7L, "minecraft:cow", data -> {
            writeData(data, ActorDataIds.NAME, STRING, buf -> BedrockTypes.STRING.write(buf, "Daisy"));
            writeData(data, ActorDataIds.NAMETAG_ALWAYS_SHOW, BYTE, buf -> buf.writeByte(1));
        })));

        // The spawn comes first: after id and UUID come type 30 and x and y, which are the first
        // two floats addActor writes, 10 and 64.
        final ByteBuf addEntity = this.next(ClientboundPackets26_3.ADD_ENTITY);
        final Entity cow = this.user.get(EntityTracker.class).getEntityByUid(-5L);
        assertEquals(cow.javaId(), Types.VAR_INT.readPrimitive(addEntity));
        assertEquals(cow.javaUuid(), Types.UUID.read(addEntity));
        assertEquals(30, Types.VAR_INT.readPrimitive(addEntity));
        assertEquals(10D, addEntity.readDouble());
        assertEquals(64D, addEntity.readDouble());

        // The data follows in its own packet: the name and the always-show flag come out as Java
        // ids 2 and 3 in that order, the flag's byte 1 turned into boolean true.
        final ByteBuf setData = this.next(ClientboundPackets26_3.SET_ENTITY_DATA);
        assertEquals(cow.javaId(), Types.VAR_INT.readPrimitive(setData));
        final List<EntityData> data = VersionedTypes.V26_3.entityDataList.read(setData);
        assertEquals(List.of(2, 3), data.stream().map(EntityData::id).toList());
        assertEquals(true, data.get(1).value());
    }

    /**
     * An actor with no Java type stands as an interaction entity of its bounding box's size: a
     * pack's own as a custom entity, the game's NPC as one whose dialogue then opens.
     */
    @Test
    void actorsWithoutJavaTypeStandAsInteractionsAndTheNpcsDialogueOpens() {
        // Confirms the native NPC dialogue channel so the dialogue further down is delivered as
        // its payload.
        this.session.confirmUi(List.of(NativeNpcDialogueMessage.CHANNEL));
        assertFalse(this.user.transformClientbound(addActor(30L, 31L, "wave:crab", data -> {
            // wave:crab has no Java type; 0.8 under RESERVED_053 and 0.5 under RESERVED_054
            // reappear below as Java data 8 and 9.
            writeData(data, ActorDataIds.RESERVED_053, FLOAT, buf -> BedrockTypes.FLOAT_LE.write(buf, 0.8F));
            writeData(data, ActorDataIds.RESERVED_054, FLOAT, buf -> BedrockTypes.FLOAT_LE.write(buf, 0.5F));
        })));
        final Entity crab = this.user.get(EntityTracker.class).getEntityByUid(30L);
        assertInstanceOf(CustomEntity.class, crab);
        // skipBytes(1 + 16) passes the entity id, which must fit one varint byte, and the 16-byte
        // UUID to reach the type.
        assertEquals(69, Types.VAR_INT.readPrimitive(this.session.java(ClientboundPackets26_3.ADD_ENTITY).skipBytes(1 + 16))); // interaction
        final ByteBuf setData = this.session.java(ClientboundPackets26_3.SET_ENTITY_DATA);
        assertEquals(crab.javaId(), Types.VAR_INT.readPrimitive(setData));
        // The interaction's WIDTH and HEIGHT.
        assertTrue(VersionedTypes.V26_3.entityDataList.read(setData).containsAll(List.of(new EntityData(8, VersionedTypes.V26_3.entityDataTypes().floatType, 0.8F),
            new EntityData(9, VersionedTypes.V26_3.entityDataTypes().floatType, 0.5F))));

        assertFalse(this.user.transformClientbound(addActor(32L, 33L, "minecraft:npc", data -> {
        })));
        // The NPC is tracked but not as a CustomEntity, yet it spawns as the same type 69.
        assertFalse(this.user.get(EntityTracker.class).getEntityByUid(32L) instanceof CustomEntity);
        assertEquals(69, Types.VAR_INT.readPrimitive(this.session.java(ClientboundPackets26_3.ADD_ENTITY).skipBytes(1 + 16)));
        // NPC_DIALOGUE names the actor by its unique id 32 as a little-endian long, then an action
        // and four strings: dialogue text, scene, NPC name and the actions text, empty here.
        final ByteBuf dialogue = bedrock(ClientboundBedrockPackets.NPC_DIALOGUE);
        dialogue.writeLongLE(32L);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(dialogue, 0); // open
        for (final String text : List.of("Hello", "scene", "Bob", "")) {
            BedrockTypes.STRING.write(dialogue, text);
        }
        assertFalse(this.user.transformClientbound(dialogue));
        // The response id carries the runtime id 33, not the unique id 32 the dialogue named.
        assertEquals("viabedrock:npc/33", this.session.payload(NativeNpcDialogueMessage.CHANNEL, NativeNpcDialogueMessage.TYPE).responseIdentifier());
    }

    @Test
    void aZombieSpawnsWithItsFlags() {
        // On fire (flag 0) and a baby (flag 11).
        assertFalse(this.user.transformClientbound(addActor(-6L, 8L, "minecraft:zombie", data ->
            writeData(data, ActorDataIds.RESERVED_0, LONG, buf -> BedrockTypes.VAR_LONG.write(buf, 1L | 1L << 11)))));
        // The flag word sent was 1 | 1 << 11 = 2049; the spawn is skipped and only the data packet
        // checked.
        this.next(ClientboundPackets26_3.ADD_ENTITY);
        final ByteBuf setData = this.next(ClientboundPackets26_3.SET_ENTITY_DATA);
        // Skips the entity id.
        Types.VAR_INT.readPrimitive(setData);
        final List<EntityData> data = VersionedTypes.V26_3.entityDataList.read(setData);
        // The Java shared flags (on fire) and BABY.
        assertTrue(data.contains(new EntityData(0, VersionedTypes.V26_3.entityDataTypes().byteType, (byte) 1)));
        // Bit 11 does not land in the shared byte, which is exactly 1 for bit 0; it arrives as its
        // own boolean entry 16.
        assertTrue(data.contains(new EntityData(16, VersionedTypes.V26_3.entityDataTypes().booleanType, true)));
    }

    @Test
    void ownerSpawningLaterIsLinkedAndRemovalUnlinks() {
        // The wolf names owner unique id 2 before any actor 2 exists.
        this.user.transformClientbound(addActor(1L, 1L, "minecraft:wolf", data ->
            writeData(data, ActorDataIds.OWNER, LONG, buf -> BedrockTypes.VAR_LONG.write(buf, 2L))));
        final EntityTracker tracker = this.user.get(EntityTracker.class);
        final Entity wolf = tracker.getEntityByUid(1L);
        this.next(ClientboundPackets26_3.ADD_ENTITY);
        // Unknown owner yet: the wolf is sent without one.
        assertNull(ownerUuid(this.next(ClientboundPackets26_3.SET_ENTITY_DATA), wolf));

        // Once actor 2 spawns, the pending owner is resolved: right after the pig's spawn comes
        // the wolf's data again, now with the pig's UUID.
        this.user.transformClientbound(addActor(2L, 2L, "minecraft:pig", data -> {
        }));
        final UUID owner = tracker.getEntityByUid(2L).javaUuid();
        this.next(ClientboundPackets26_3.ADD_ENTITY);
        assertEquals(owner, ownerUuid(this.next(ClientboundPackets26_3.SET_ENTITY_DATA), wolf));

        // REMOVE_ACTOR takes the unique id as a signed VAR_LONG.
        final ByteBuf remove = bedrock(ClientboundBedrockPackets.REMOVE_ACTOR);
        BedrockTypes.VAR_LONG.write(remove, 2L);
        assertFalse(this.user.transformClientbound(remove));
        // One entity is removed; afterwards unique id 2 is untracked and the wolf's owner is sent
        // again, now empty.
        final ByteBuf removed = this.next(ClientboundPackets26_3.REMOVE_ENTITIES);
        assertEquals(1, Types.VAR_INT.readPrimitive(removed));
        assertNull(tracker.getEntityByUid(2L));
        assertNull(ownerUuid(this.next(ClientboundPackets26_3.SET_ENTITY_DATA), wolf));
    }

    @Test
    void syncedPropertiesDriveTheArmadilloState() {
        // Defines the synced properties of minecraft:armadillo: one property, armadillo_state,
        // whose enum values unrolled and rolled_up have indexes 0 and 1; it is sent before the
        // armadillo is added.
        final CompoundTag definition = new CompoundTag();
        definition.putString("type", "minecraft:armadillo");
        final CompoundTag state = new CompoundTag();
        state.putString("name", "minecraft:armadillo_state");
        state.putInt("type", 3);
        state.put("enum", new ListTag<>(List.of(new StringTag("unrolled"), new StringTag("rolled_up"))));
        definition.put("properties", new ListTag<>(List.of(state)));
        final ByteBuf sync = bedrock(ClientboundBedrockPackets.SYNC_ACTOR_PROPERTY);
        BedrockTypes.NETWORK_TAG.write(sync, definition);
        assertFalse(this.user.transformClientbound(sync));

        this.user.transformClientbound(addActor(3L, 3L, "minecraft:armadillo", data -> {
        }));
        this.next(ClientboundPackets26_3.ADD_ENTITY);
        // Looked up by runtime id 3 and expected to be tracked as an ArmadilloEntity.
        final Entity armadillo = this.user.get(EntityTracker.class).getEntityByRid(3L);
        assertInstanceOf(ArmadilloEntity.class, armadillo);

        // Values go in the order 0 then 1, so the second step is a change from unrolled.
        for (final int value : new int[]{0, 1}) {
            final ByteBuf setData = bedrock(ClientboundBedrockPackets.SET_ACTOR_DATA);
            // SET_ACTOR_DATA: runtime id, no data entries, one int property at index 0
            // (armadillo_state) with the enum index as value, no float properties, then tick 0.
            BedrockTypes.UNSIGNED_VAR_LONG.write(setData, 3L);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(setData, 0);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(setData, 1);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(setData, 0);
            BedrockTypes.VAR_INT.write(setData, value);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(setData, 0);
            BedrockTypes.UNSIGNED_VAR_LONG.write(setData, 0L);
            // true means the buffer itself was rewritten into the Java packet, so it is read in
            // place.
            assertTrue(this.user.transformClientbound(setData));
            assertEquals(ClientboundPackets26_3.SET_ENTITY_DATA.getId(), Types.VAR_INT.readPrimitive(setData));
            assertEquals(armadillo.javaId(), Types.VAR_INT.readPrimitive(setData));
            // Unrolled is idle; rolling up from unrolled rolls for a while.
            assertEquals(new EntityData(18, VersionedTypes.V26_3.entityDataTypes().armadilloState, value), VersionedTypes.V26_3.entityDataList.read(setData).getFirst());
        }
        // Ten ticks after rolling up, the entity sends a further data update on its own, with
        // state value 2.
        for (int tick = 0; tick < 10; tick++) armadillo.tick();
        final ByteBuf scared = this.next(ClientboundPackets26_3.SET_ENTITY_DATA);
        Types.VAR_INT.readPrimitive(scared);
        assertEquals(2, VersionedTypes.V26_3.entityDataList.read(scared).getFirst().<Integer>value());

        // This player sees the armadillo unrolled, whatever the synced state says.
        final ByteBuf override = bedrock(ClientboundBedrockPackets.PLAYER_UPDATE_ENTITY_OVERRIDES);
        // The override names runtime id 3 and property index 0.
        BedrockTypes.UNSIGNED_VAR_LONG.write(override, 3L);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(override, 0);
        override.writeByte(2).writeIntLE(0); // set an int
        assertFalse(this.user.transformClientbound(override));
        final ByteBuf setData = bedrock(ClientboundBedrockPackets.SET_ACTOR_DATA);
        BedrockTypes.UNSIGNED_VAR_LONG.write(setData, 3L);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(setData, 0);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(setData, 1);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(setData, 0);
        // The synced value says rolled_up (1), but the override's 0 is what comes out.
        BedrockTypes.VAR_INT.write(setData, 1);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(setData, 0);
        BedrockTypes.UNSIGNED_VAR_LONG.write(setData, 0L);
        assertTrue(this.user.transformClientbound(setData));
        // Skips the packet id and the entity id.
        Types.VAR_INT.readPrimitive(setData);
        Types.VAR_INT.readPrimitive(setData);
        assertEquals(0, VersionedTypes.V26_3.entityDataList.read(setData).getFirst().<Integer>value());
    }

    @Test
    void linksSeatRidersAndBlockSeatsMoveThem() {
        // Pig 10, wolf 11 and armadillo 12 use the same number as unique and runtime id.
        this.user.transformClientbound(addActor(10L, 10L, "minecraft:pig", data -> {
        }));
        this.user.transformClientbound(addActor(11L, 11L, "minecraft:wolf", data -> {
        }));
        this.user.transformClientbound(addActor(12L, 12L, "minecraft:armadillo", data -> {
        }));
        final EntityTracker tracker = this.user.get(EntityTracker.class);
        final Entity pig = tracker.getEntityByUid(10L);
        // Drops the three spawns.
        for (int i = 0; i < 3; i++) this.next(ClientboundPackets26_3.ADD_ENTITY);
        // The passenger (type 2) first, then the driver (type 1), who goes in front of it.
        for (final long[] link : new long[][]{{10L, 12L, 2}, {10L, 11L, 1}}) {
            final ByteBuf setLink = bedrock(ClientboundBedrockPackets.SET_ACTOR_LINK);
            BedrockTypes.VAR_LONG.write(setLink, link[0]);
            BedrockTypes.VAR_LONG.write(setLink, link[1]);
            // After the link type byte come two booleans and a little-endian float, all false or
            // zero.
            setLink.writeByte((int) link[2]).writeBoolean(false).writeBoolean(false).writeFloatLE(0F);
            assertFalse(this.user.transformClientbound(setLink));
        }
        // The first link's output is skipped; the second SET_PASSENGERS holds the whole list.
        this.channel.readInbound();
        final ByteBuf passengers = this.channel.readInbound();
        assertEquals(ClientboundPackets1_21_11.SET_PASSENGERS.getId(), Types.VAR_INT.readPrimitive(passengers));
        // The list is vehicle id, count 2, then the driver wolf ahead of the armadillo, even
        // though the armadillo was linked first.
        assertEquals(List.of(pig.javaId(), 2, tracker.getEntityByUid(11L).javaId(), tracker.getEntityByUid(12L).javaId()),
            List.of(Types.VAR_INT.readPrimitive(passengers), Types.VAR_INT.readPrimitive(passengers), Types.VAR_INT.readPrimitive(passengers), Types.VAR_INT.readPrimitive(passengers)));
        // The wolf also records the pig's runtime id as its mount.
        assertEquals(10L, tracker.getEntityByUid(11L).mountEntityRuntimeId());

        final ByteBuf seat = bedrock(ClientboundBedrockPackets.SET_PASSENGER_OF_BLOCK);
        // Seats actor 10 at block (4, 70, -3) with offset 0.5 on each axis and yaw 180, the flag
        // after the id set to true.
        BedrockTypes.VAR_LONG.write(seat, 10L);
        seat.writeBoolean(true);
        BedrockTypes.BLOCK_POSITION.write(seat, new BlockPosition(4, 70, -3));
        BedrockTypes.POSITION_3F.write(seat, new Position3f(0.5F, 0.5F, 0.5F));
        seat.writeFloatLE(180F);
        assertTrue(this.user.transformClientbound(seat));
        assertEquals(ClientboundPackets26_3.ENTITY_POSITION_SYNC.getId(), Types.VAR_INT.readPrimitive(seat));
        assertEquals(pig.javaId(), Types.VAR_INT.readPrimitive(seat));
        // The two varints between the id and the position are not checked.
        Types.VAR_INT.readPrimitive(seat);
        Types.VAR_INT.readPrimitive(seat);
        // Block plus offset: 4 + 0.5 = 4.5, 70 + 0.5 = 70.5, -3 + 0.5 = -2.5.
        assertEquals(List.of(4.5D, 70.5D, -2.5D), List.of(seat.readDouble(), seat.readDouble(), seat.readDouble()));
        // Yaw 180 in byte units of 360/256 degrees is 128, which as a signed byte is -128, written
        // here as (byte) 128.
        assertEquals((byte) 128, this.next(ClientboundPackets26_3.ROTATE_HEAD).skipBytes(1).readByte());
        // A motion packet follows the head turn.
        this.next(ClientboundPackets26_3.SET_ENTITY_MOTION);
    }

    @Test
    void movedActorIsSyncedWithItsHead() {
        // Unique id 20, runtime id 21; the move packet below addresses the runtime id.
        this.user.transformClientbound(addActor(20L, 21L, "minecraft:pig", data -> {
        }));
        final Entity pig = this.user.get(EntityTracker.class).getEntityByRid(21L);
        this.next(ClientboundPackets26_3.ADD_ENTITY);
        final ByteBuf move = bedrock(ClientboundBedrockPackets.MOVE_ACTOR_ABSOLUTE);
        BedrockTypes.UNSIGNED_VAR_LONG.write(move, 21L);
        move.writeByte(0x03); // on ground, teleport
        BedrockTypes.POSITION_3F.write(move, new Position3f(1F, 2F, 3F));
        // Pitch, yaw and head yaw as bytes in units of 360/256 degrees, so the yaw 64 is 90
        // degrees.
        move.writeByte(0).writeByte(64).writeByte(-64);
        assertFalse(this.user.transformClientbound(move));

        final ByteBuf sync = this.next(ClientboundPackets26_3.ENTITY_POSITION_SYNC);
        assertEquals(pig.javaId(), Types.VAR_INT.readPrimitive(sync));
        // Two bytes between the id and the position are skipped.
        sync.skipBytes(2);
        assertEquals(List.of(1D, 2D, 3D), List.of(sync.readDouble(), sync.readDouble(), sync.readDouble()));
        assertEquals(1, Types.VAR_INT.readPrimitive(sync));
        // Yaw 90 from the byte 64, then pitch 0; the boolean after them is true, matching the
        // on-ground flag.
        assertEquals(List.of(90F, 0F), List.of(sync.readFloat(), sync.readFloat()));
        assertTrue(sync.readBoolean());
        // The head yaw byte -64 reaches ROTATE_HEAD unchanged.
        assertEquals((byte) -64, this.next(ClientboundPackets26_3.ROTATE_HEAD).skipBytes(1).readByte());
    }

    /**
     * Reads past the entity id, which must be the given entity's, and returns the first data
     * entry's value, so the owner must be the first entry sent; null means no owner.
     */
    private static UUID ownerUuid(final ByteBuf setData, final Entity entity) {
        assertEquals(entity.javaId(), Types.VAR_INT.readPrimitive(setData));
        final List<EntityData> data = VersionedTypes.V26_3.entityDataList.read(setData);
        return data.getFirst().value();
    }

    /**
     * Takes the next client-bound packet in order, checks its id and returns it positioned just
     * after the id.
     */
    private ByteBuf next(final ClientboundPackets26_3 type) {
        final ByteBuf packet = this.channel.readInbound();
        assertEquals(type.getId(), Types.VAR_INT.readPrimitive(packet));
        return packet;
    }

    /**
     * A new buffer holding only the packet id varint; the caller appends the body.
     */
    private static ByteBuf bedrock(final ClientboundBedrockPackets type) {
        final ByteBuf packet = Unpooled.buffer();
        Types.VAR_INT.writePrimitive(packet, type.getId());
        return packet;
    }

    /**
     * Builds ADD_ACTOR: signed unique id, unsigned runtime id, type, ten floats, then the counted
     * lists. The first three floats, 10, 64, 10, are the position. The data consumer only fills a
     * list, so its size can be written as the count before the entries themselves.
     */
    private static ByteBuf addActor(final long uniqueId, final long runtimeId, final String type, final Consumer<List<Consumer<ByteBuf>>> data) {
        final ByteBuf packet = bedrock(ClientboundBedrockPackets.ADD_ACTOR);
        BedrockTypes.VAR_LONG.write(packet, uniqueId);
        BedrockTypes.UNSIGNED_VAR_LONG.write(packet, runtimeId);
        BedrockTypes.STRING.write(packet, type);
        for (final float value : new float[]{10F, 64F, 10F, 0F, 0F, 0F, 0F, 90F, 90F, 90F}) {
            BedrockTypes.FLOAT_LE.write(packet, value);
        }
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(packet, 0); // attributes
        final List<Consumer<ByteBuf>> entries = new java.util.ArrayList<>();
        data.accept(entries);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(packet, entries.size());
        entries.forEach(entry -> entry.accept(packet));
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(packet, 0); // int properties
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(packet, 0); // float properties
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(packet, 0); // links
        return packet;
    }

    /**
     * Queues one data entry, as id, type code and value, to be written later by addActor.
     */
    private static void writeData(final List<Consumer<ByteBuf>> entries, final ActorDataIds id, final int type, final Consumer<ByteBuf> value) {
        entries.add(buf -> {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buf, id.getValue());
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buf, type);
            value.accept(buf);
        });
    }

}
