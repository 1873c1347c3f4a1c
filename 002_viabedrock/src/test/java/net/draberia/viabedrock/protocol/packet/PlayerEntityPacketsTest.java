/*
 * Tests how Bedrock player, actor and equipment packets become Java entity spawns, equipment,
 * entity data and custom payloads, how a held boat is used on water, how the client player
 * dismounts, and what an actor or player tick sends. Each test sets up the one session from
 * join(): item and block palettes, a chunk tracker and a spawned client player at eye height
 * 66.62. Each test then feeds a Bedrock packet or a Java action into the session and reads the
 * translated output back in the order it was queued. The particle mapping the tick test adds to
 * the shared MAPPINGS is removed after each test.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.Particle;
import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.NativeBlockSection;
import net.draberia.viabedrock.api.model.SoundPlaybackMessage;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.data.BedrockMappingData;
import net.draberia.viabedrock.protocol.data.enums.Dimension;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ParticleType;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import net.draberia.viabedrock.protocol.types.entitydata.EntityDataTypesBedrock;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static net.draberia.viabedrock.protocol.TranslatorSession.packet;
import static net.draberia.viabedrock.protocol.TranslatorSession.writeNewStack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Other players and what actors hold and wear, the client player's boat and dismount, and the
 * per-tick actor sounds and border dust.
 */
class PlayerEntityPacketsTest {

    /**
     * Bedrock network item ids, registered for the session in join() under the stone and oak boat
     * names.
     */
    private static final int STONE = 300;
    private static final int BOAT = 301;
    /**
     * The Java item id the protocol's mappings give to stone, which the translated equipment must
     * carry.
     */
    private static final int JAVA_STONE = BedrockProtocol.MAPPINGS.getJavaItems().get("minecraft:stone");
    /**
     * The Java block state expected for the Bedrock stone block, runtime id 1 in BLOCKS.
     */
    private static final int JAVA_STONE_BLOCK = 1;
    // Runtime ids: the palette's order.
    private static final List<BlockState> BLOCKS = List.of(new BlockState("minecraft:air", Map.of()), new BlockState("minecraft:stone", Map.of()),
        new BlockState("minecraft:water", Map.of()), new BlockState("minecraft:border_block", Map.of()));

    /**
     * A fresh session per test instance, so trackers and queued packets never carry over between
     * tests.
     */
    private final TranslatorSession session = new TranslatorSession();
    /**
     * The client player spawned in join(); tests move it and tick it.
     */
    private ClientPlayerEntity player;

    @BeforeEach
    void join() {
        // Registers both Bedrock item ids; the second argument returns null for every name.
        this.session.items(Map.of("minecraft:stone", STONE, "minecraft:oak_boat", BOAT), name -> null);
        this.session.user.put(new ChunkTracker(this.session.user, Dimension.OVERWORLD));
        // The block palette must be in place before any chunk is loaded, since section palettes
        // hold indexes into BLOCKS.
        this.session.user.put(new BlockStateRewriter(this.session.user, BLOCKS, List.of()));
        final EntityTracker tracker = this.session.user.get(EntityTracker.class);
        // The client player takes the next free Java entity id and 100 for both of its Bedrock
        // ids, which is the id SET_ACTOR_LINK names as the rider.
        this.player = tracker.addEntity(new ClientPlayerEntity(this.session.user, 100L, 100L, tracker.getNextJavaEntityId(), UUID.randomUUID()));
        // 66.62 is the eye position; with 1.62 taken off, the feet are at y 65.
        this.player.setPosition(new Position3f(8.5F, 66.62F, 8.5F));
        this.player.setInitiallySpawned();
        // Registers both payload channels, joined by NUL characters, so actor snapshots and sound
        // payloads are sent to the client instead of dropped.
        this.session.user.transformServerbound(TranslatorSession.serverbound("minecraft:register", Types.REMAINING_BYTES,
            String.join("\0", NativeActorMessage.DATA_CHANNEL, SoundPlaybackMessage.CHANNEL).getBytes(StandardCharsets.UTF_8)));
    }

    @AfterEach
    void forgetMappings() {
        // MAPPINGS is static and shared by every test, so the dust mapping the tick test puts in
        // must be taken out again.
        BedrockProtocol.MAPPINGS.getBedrockToJavaLevelEventParticles().remove(ParticleType.RisingBorderDust);
    }

    @Test
    void anotherPlayerIsSpawnedUnderItsUuidWithTheItemInItsHand() {
        final UUID uuid = UUID.randomUUID();
        // The ADD_PLAYER fields in wire order: uuid, name, runtime id 9, platform chat id,
        // position and rotation, hand item, game type, data and properties, then the unique id and
        // abilities.
        final ByteBuf add = packet(ClientboundBedrockPackets.ADD_PLAYER.getId());
        BedrockTypes.UUID.write(add, uuid);
        BedrockTypes.STRING.write(add, "Steve");
        BedrockTypes.UNSIGNED_VAR_LONG.write(add, 9L);
        BedrockTypes.STRING.write(add, "");
        // Position 1, 65.62, 2, then three zero floats and three rotation floats.
        for (final float value : new float[]{1F, 65.62F, 2F, 0F, 0F, 0F, 0F, 90F, 90F}) add.writeFloatLE(value);
        writeItem(add, STONE);
        BedrockTypes.VAR_INT.write(add, 0); // game type
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(add, 0); // actor data
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(add, 0); // int properties
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(add, 0); // float properties
        add.writeLongLE(-9L).writeByte(0).writeByte(0).writeByte(1); // unique id, permissions, one layer
        // The single ability layer: a short and two ints, then three speed floats.
        add.writeShortLE(1).writeIntLE(0).writeIntLE(0).writeFloatLE(0.05F).writeFloatLE(1F).writeFloatLE(0.1F);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(add, 0); // links
        BedrockTypes.STRING.write(add, "device");
        add.writeIntLE(7);
        // The translated packets are read from the session below, not from this buffer.
        assertFalse(this.session.user.transformClientbound(add));

        // The entity is found both by unique id -9 and by runtime id 9, so both indexes were
        // filled from the one packet.
        final Entity steve = this.session.user.get(EntityTracker.class).getEntityByUid(-9L);
        assertEquals(steve, this.session.user.get(EntityTracker.class).getEntityByRid(9L));
        final ByteBuf addEntity = this.session.java(ClientboundPackets26_3.ADD_ENTITY);
        assertEquals(steve.javaId(), Types.VAR_INT.readPrimitive(addEntity));
        assertEquals(uuid, Types.UUID.read(addEntity));
        assertEquals(EntityTypes26_3.PLAYER.getId(), Types.VAR_INT.readPrimitive(addEntity));
        // The Bedrock y of 65.62 is an eye position and becomes the Java feet y: 65.62 - 1.62 =
        // 64. Rounding to hundredths removes the float error.
        assertEquals(List.of(1D, 64D, 2D), List.of(addEntity.readDouble(), (double) Math.round(addEntity.readDouble() * 100) / 100, addEntity.readDouble()));
        // The snapshot on the data channel links the Java uuid to both Bedrock ids.
        final NativeActorMessage.Snapshot snapshot = (NativeActorMessage.Snapshot) this.session.payload(NativeActorMessage.DATA_CHANNEL, NativeActorMessage.DATA_TYPE);
        assertEquals(List.of(uuid, 9L, -9L), List.of(snapshot.uuid(), snapshot.runtimeId(), snapshot.uniqueId()));
        // Only the first pair is checked: Java slot 0, the main hand, holds the stone from the
        // spawn packet.
        assertEquals(List.of(0, JAVA_STONE), this.nextEquipment(steve).subList(0, 2));
    }

    @Test
    void handAndArmourItemsAreTheJavaEquipment() {
        // A pig with both Bedrock ids 20.
        final Entity pig = this.addActor(20L, "minecraft:pig");
        final ByteBuf equipment = packet(ClientboundBedrockPackets.MOB_EQUIPMENT.getId());
        BedrockTypes.UNSIGNED_VAR_LONG.write(equipment, 20L);
        writeNewStack(equipment, STONE, 1, 1, null);
        // Container 119 is the offhand, so the stone lands in Java slot 1 instead of the main
        // hand.
        equipment.writeByte(1).writeByte(1).writeByte(119); // slot, selected slot, offhand
        assertFalse(this.session.user.transformClientbound(equipment));
        assertEquals(List.of(1, JAVA_STONE), this.nextEquipment(pig));

        final ByteBuf armour = packet(ClientboundBedrockPackets.MOB_ARMOR_EQUIPMENT.getId());
        BedrockTypes.UNSIGNED_VAR_LONG.write(armour, 20L);
        // Five stacks for head, chest, legs, feet and body. Only the second, the chest, is a
        // stone; the others are empty id 0.
        for (int slot = 0; slot < 5; slot++) writeNewStack(armour, slot == 1 ? STONE : 0, slot == 1 ? 1 : 0, null, null);
        // Expected slot bytes: head 5, chest 4, legs 3, feet 2 and body 6. The first four carry
        // the 0x80 bit, so 5 becomes 0x85.
        assertFalse(this.session.user.transformClientbound(armour));
        // Head, chest, legs, feet and body, each but the last marked as followed by another.
        assertEquals(List.of(0x85, 0, 0x84, JAVA_STONE, 0x83, 0, 0x82, 0, 6, 0), this.nextEquipment(pig));
    }

    @Test
    void anEndermanCarriesTheBlockOfItsHandItem() {
        final Entity enderman = this.addActor(21L, "minecraft:enderman");
        final ByteBuf equipment = packet(ClientboundBedrockPackets.MOB_EQUIPMENT.getId());
        BedrockTypes.UNSIGNED_VAR_LONG.write(equipment, 21L);
        // The stack is written by hand so that it can carry block runtime id 1, stone in BLOCKS,
        // after the item id, count, metadata and absent stack id.
        equipment.writeShortLE(STONE).writeShortLE(1);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(equipment, 0);
        equipment.writeBoolean(false);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(equipment, 1); // the stone block
        // The extra data is 10 bytes long: a short and two ints.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(equipment, 10);
        equipment.writeShortLE(0).writeIntLE(0).writeIntLE(0);
        equipment.writeByte(0).writeByte(0).writeByte(0);
        assertFalse(this.session.user.transformClientbound(equipment));
        // An enderman's held block shows as entity data, not as equipment.
        final ByteBuf data = this.session.java(ClientboundPackets26_3.SET_ENTITY_DATA);
        assertEquals(enderman.javaId(), Types.VAR_INT.readPrimitive(data));
        // Index 16 holds an optional block state, the Java stone block.
        assertEquals(new EntityData(16, VersionedTypes.V26_3.entityDataTypes().optionalBlockStateType, JAVA_STONE_BLOCK),
            VersionedTypes.V26_3.entityDataList.read(data).getFirst());
    }

    @Test
    void aHeldBoatIsPlacedOnTheWaterLookedAt() {
        // A section of air (palette entry 0) with water, runtime id 2, at 8, 63, 8, right under
        // the player's position of 8.5, 8.5.
        final NativeBlockSection water = new NativeBlockSection(new int[]{0}, new long[0]).with(NativeBlockSection.index(8, 63, 8), 2);
        this.session.user.get(ChunkTracker.class).loadChunk(0, 0, Map.of(3, water), List.of());
        // The boat goes into slot 0 of the Bedrock inventory, the held slot, so USE_ITEM has a
        // boat to use.
        this.session.user.get(InventoryTracker.class).getInventoryContainer().setItem(0, new BedrockItem(BOAT, (short) 0, (byte) 1));
        final ByteBuf use = packet(ServerboundPackets26_3.USE_ITEM.getId());
        // Java USE_ITEM fields: hand 0, sequence 4, then yaw and pitch.
        Types.VAR_INT.writePrimitive(use, 0);
        Types.VAR_INT.writePrimitive(use, 4);
        use.writeFloat(0F).writeFloat(90F); // looking straight down
        // The Java packet is not passed on; a Bedrock inventory transaction goes out to the server
        // instead.
        assertFalse(this.session.user.transformServerbound(use));

        final ByteBuf transaction = this.session.channel.readOutbound();
        assertEquals(ServerboundBedrockPackets.INVENTORY_TRANSACTION.getId(), Types.VAR_INT.readPrimitive(transaction));
        // Skips the fields ahead of the transaction's action data; only the action type, face,
        // position and the byte after it are checked.
        BedrockTypes.VAR_INT.read(transaction);
        BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(transaction.skipBytes(2));
        transaction.skipBytes(1);
        // A click on the water's top face, not a use in the air.
        assertEquals(List.of(0, 1), List.of(BedrockTypes.VAR_INT.read(transaction), (int) transaction.readByte()));
        assertEquals(new BlockPosition(8, 63, 8), BedrockTypes.BLOCK_POSITION.read(transaction));
        // The byte that follows the clicked block position must be 1.
        assertEquals(1, transaction.readByte());
    }

    @Test
    void theClientPlayerGetsOffBesideItsVehicle() {
        // Palette entry 0 is air; every column at y 63 is set to stone, runtime id 1, to make a
        // floor for the dismount.
        NativeBlockSection floor = new NativeBlockSection(new int[]{0}, new long[0]);
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) floor = floor.with(NativeBlockSection.index(x, 63, z), 1);
        }
        this.session.user.get(ChunkTracker.class).loadChunk(0, 0, Map.of(3, floor), List.of());
        this.addActor(30L, "minecraft:pig");
        // Link type 1 mounts the player, unique id 100, on pig 30; type 0 then removes that link,
        // which triggers the dismount.
        for (final int type : new int[]{1, 0}) {
            final ByteBuf link = packet(ClientboundBedrockPackets.SET_ACTOR_LINK.getId());
            BedrockTypes.VAR_LONG.write(link, 30L);
            BedrockTypes.VAR_LONG.write(link, 100L);
            // After the type byte come two flags and a float, all false or zero.
            link.writeByte(type).writeBoolean(false).writeBoolean(false).writeFloatLE(0F);
            assertFalse(this.session.user.transformClientbound(link));
        }
        // Dismounting sends the player a Java position packet.
        final ByteBuf position = this.session.java(ClientboundPackets26_3.PLAYER_POSITION);
        // Skips the teleport id.
        Types.VAR_INT.readPrimitive(position);
        // Without movement the rider steps off to the side, on the floor.
        assertEquals(List.of(8.5D, 64D, 7.5D), List.of(position.readDouble(), (double) Math.round(position.readDouble() * 100) / 100, position.readDouble()));
        // The mount is cleared, with -1 meaning no vehicle.
        assertEquals(-1L, this.player.mountEntityRuntimeId());
    }

    @Test
    void ticksPlayActorSoundsAndTheBorderDust() {
        final Particle dust = new Particle(12);
        // Maps the border dust to Java particle 12 for this test only; forgetMappings() removes it
        // again.
        BedrockProtocol.MAPPINGS.getBedrockToJavaLevelEventParticles().put(ParticleType.RisingBorderDust, new BedrockMappingData.JavaParticle(dust));
        // Section key 4 holds only palette entry 3, the border block in BLOCKS. The empty data
        // array leaves every block on that one entry.
        this.session.user.get(ChunkTracker.class).loadChunk(0, 0, Map.of(4, new NativeBlockSection(new int[]{3}, new long[0])), List.of());
        final Entity pig = this.addActor(40L, "minecraft:pig");
        // Puts the sound event into the pig's entity data, so each tick plays it.
        pig.entityData().put(ActorDataIds.HEARTBEAT_SOUND_EVENT, new EntityData(ActorDataIds.HEARTBEAT_SOUND_EVENT.getValue(), EntityDataTypesBedrock.INT, 376));
        pig.tick();
        final SoundPlaybackMessage.Play heartbeat = (SoundPlaybackMessage.Play) this.session.payload(SoundPlaybackMessage.CHANNEL, SoundPlaybackMessage.TYPE);
        assertEquals("heartbeat", heartbeat.sound().name());
        // Positions are counted in eighths of a block: the pig at 8.5, 64, 8.5 gives 68, 512, 68.
        assertEquals(new BlockPosition(68, 512, 68), heartbeat.sound().positionEighths());

        // Raising the eye to 73.62 puts the feet at 72, closer to the border blocks of section 4,
        // so the player's tick emits the border dust.
        this.player.setPosition(new Position3f(8.5F, 73.62F, 8.5F));
        this.player.tick();
        final ByteBuf particles = this.session.java(ClientboundPackets26_3.LEVEL_PARTICLES);
        // Skips two booleans, three position doubles, four floats and the count int (2 + 24 + 16 +
        // 4 = 46 bytes) to reach the particle id.
        particles.skipBytes(2 + 3 * 8 + 4 * 4 + 4);
        assertEquals(dust.id(), Types.VAR_INT.readPrimitive(particles));
    }

    /**
     * Spawns a Bedrock actor whose unique and runtime ids are both the given id, and returns its
     * tracked entity.
     */
    private Entity addActor(final long id, final String type) {
        final ByteBuf add = packet(ClientboundBedrockPackets.ADD_ACTOR.getId());
        BedrockTypes.VAR_LONG.write(add, id);
        BedrockTypes.UNSIGNED_VAR_LONG.write(add, id);
        BedrockTypes.STRING.write(add, type);
        // Position 8.5, 64, 8.5, then seven zero floats for motion and rotation.
        for (final float value : new float[]{8.5F, 64F, 8.5F, 0F, 0F, 0F, 0F, 0F, 0F, 0F}) add.writeFloatLE(value);
        // Five zero-length lists, so the actor has no attributes, data, properties or links.
        for (int i = 0; i < 5; i++) BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(add, 0); // attributes, data, properties, links
        assertFalse(this.session.user.transformClientbound(add));
        // Takes the Java spawn off the queue, so the caller's next read gets the packet it is
        // testing.
        this.session.java(ClientboundPackets26_3.ADD_ENTITY);
        // Looked up by unique id, which was written equal to the runtime id.
        return this.session.user.get(EntityTracker.class).getEntityByUid(id);
    }

    /**
     * A stack in the layout of a player's spawn, with a network id and no user data; runtime id 0 is
     * the empty stack.
     */
    private static void writeItem(final ByteBuf buffer, final int id) {
        BedrockTypes.VAR_INT.write(buffer, id);
        // An empty stack is only its zero id; nothing else follows.
        if (id == 0) return;
        // Count 1, then metadata 0.
        buffer.writeShortLE(1);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 0);
        // A stack id follows, with net id 1, then block runtime id 0.
        buffer.writeBoolean(true);
        BedrockTypes.VAR_INT.write(buffer, 1);
        BedrockTypes.VAR_INT.write(buffer, 0);
        // The length 10 covers the short and the two ints written after it: 2 + 4 + 4.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 10);
        buffer.writeShortLE(0).writeIntLE(0).writeIntLE(0);
    }

    /**
     * The slot bytes and Java item ids of the next equipment of the entity.
     */
    private List<Integer> nextEquipment(final Entity entity) {
        // Fails unless the next Java packet is SET_EQUIPMENT for this entity.
        final ByteBuf equipment = this.session.java(ClientboundPackets26_3.SET_EQUIPMENT);
        assertEquals(entity.javaId(), Types.VAR_INT.readPrimitive(equipment));
        final List<Integer> slots = new ArrayList<>();
        // Reads slot and item pairs until the buffer is empty. The raw slot byte is kept, with its
        // 0x80 bit, so tests can check the order of the slots too.
        while (equipment.isReadable()) {
            slots.add((int) equipment.readUnsignedByte());
            final Item item = VersionedTypes.V26_3.item.read(equipment);
            slots.add(item.identifier());
        }
        return slots;
    }

}
