/*
 * Tests a translator from Bedrock packets to the Java protocol, covering chunks, blocks, block
 * entities, containers and world settings. Each test builds raw Bedrock packets with BedrockTypes
 * into Netty buffers and feeds them to the shared UserConnection through transformClientbound. It
 * then checks either the rewritten buffer itself or the Java packets that TranslatorSession
 * collects on its embedded channel. The per-connection storages (ChunkTracker, InventoryTracker,
 * EntityTracker and others) hold state between packets. Order matters: START_GAME runs before
 * every test, the chunk publisher range is set before a chunk is sent, and a chunk is sent before
 * its blocks are updated or opened.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

import net.draberia.viabedrock.api.model.ChunkColumnState;
import net.draberia.viabedrock.api.model.container.ChestContainer;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.Dimension;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;
import net.draberia.viabedrock.protocol.model.BlockProperties;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;
import net.draberia.viabedrock.protocol.storage.ClientSettingsStorage;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.GameRulesStorage;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static net.draberia.viabedrock.protocol.TranslatorSession.packet;
import static net.draberia.viabedrock.protocol.TranslatorSession.writeNewStack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * JUnit 5 creates a fresh instance for each test by default, so each test gets its own
 * TranslatorSession and storages, and every test starts from a new START_GAME.
 */
class WorldPacketsTest {

    /**
     * Java block state ids are checked against what the translator writes into Java packets; the
     * Bedrock ids below are runtime ids fed into chunk sections and block updates.
     */
    private static final int JAVA_STONE = 1;
    private static final int JAVA_BELL = 848; // the block
    private static final int JAVA_SINGLE_CHEST = 3994; // facing south
    // Runtime ids of the package's Bedrock states; the custom block custom:box follows them.
    private static final int BEDROCK_BELL = 13527; // standing, direction 0
    /**
     * Used as a palette entry in chunk sections and as the state in UPDATE_BLOCK; the tests expect
     * it to come out as JAVA_STONE.
     */
    private static final int BEDROCK_STONE = 2706;
    private static final int BEDROCK_TRAPPED_CHEST = 10209; // facing south
    private static final int BEDROCK_CHEST = 14039; // facing south

    /**
     * Owns the embedded channel and user connection that every helper below writes to and reads
     * from.
     */
    private final TranslatorSession session = new TranslatorSession();
    private final EmbeddedChannel channel = this.session.channel;
    private final UserConnection user = this.session.user;
    /**
     * Holds the START_GAME buffer after it has been rewritten in place, so the first test can read
     * the Java player position from it.
     */
    private ByteBuf playerPosition;

    /**
     * Sends a START_GAME whose fields are written in wire order; the zero runs stand in for the
     * sections the tests never check, so their byte counts must match what the reader consumes or
     * every later field is misread.
     */
    @BeforeEach
    void startGame() {
        final ByteBuf start = packet(ClientboundBedrockPackets.START_GAME);
        // The entity id -3 is what the client player later reports as uniqueId().
        BedrockTypes.VAR_LONG.write(start, -3L);
        BedrockTypes.UNSIGNED_VAR_LONG.write(start, 3L);
        BedrockTypes.VAR_INT.write(start, 1); // creative
        start.writeFloatLE(10.5F).writeFloatLE(70F).writeFloatLE(-20.5F).writeFloatLE(0F).writeFloatLE(90F);
        start.writeZero(8 + 2 + 1); // seed, spawn biome type and name
        BedrockTypes.VAR_INT.write(start, 0); // overworld
        start.writeZero(1 + 1 + 1 + 1 + 3); // generator, level game type, hardcore, difficulty, spawn
        start.writeZero(8 + 8 + 7); // editor and education settings, weather, broadcast settings
        // One game rule follows: its name, a boolean, a varint and the boolean value that
        // GameRulesStorage must later report as true for "showcoordinates".
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(start, 1);
        BedrockTypes.STRING.write(start, "showcoordinates");
        start.writeBoolean(true);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(start, 1);
        start.writeBoolean(true);
        start.writeZero(4 + 4 + 4 + 10); // experiments, world options, tick range, template flags
        BedrockTypes.STRING.write(start, "1.21.0");
        start.writeZero(8 + 6 + 2 + 3 + 2); // world limits, education resource, editor settings, identifiers, trial, rewind
        start.writeBoolean(true); // server-side block breaking
        start.writeZero(8 + 1); // current tick, enchantment seed
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(start, 1);
        // A single custom block entry, which is appended after the built-in Bedrock states, as the
        // comment on the constants notes.
        BedrockTypes.BLOCK_PROPERTIES.write(start, new BlockProperties("custom:box", new CompoundTag()));
        BedrockTypes.STRING.write(start, "correlation");
        // The start game packet itself becomes the Java player position.
        assertTrue(this.user.transformClientbound(start));
        // The buffer is kept unread, so it still begins with the Java packet id when the first
        // test reads it.
        this.playerPosition = start;
    }

    /**
     * Checks the state START_GAME leaves behind: the client player, dimension and game rule, the
     * channel registration, and the position taken from the start game packet.
     */
    @Test
    void startGameCreatesTheClientPlayerAndRegistersTheAcceptedChannels() {
        final ClientPlayerEntity player = this.user.get(EntityTracker.class).getClientPlayer();
        assertEquals(-3L, player.uniqueId());
        assertEquals(GameType.Creative, player.gameType());
        assertEquals(Dimension.OVERWORLD, this.user.get(ChunkTracker.class).getDimension());
        assertEquals(true, this.user.get(GameRulesStorage.class).getGameRule("showcoordinates"));

        // The register payload is one string of channel names separated by NUL bytes, which is why
        // it is split on "\0"; the list comparison also fixes their order.
        final ByteBuf register = this.session.java(ClientboundPackets26_3.CUSTOM_PAYLOAD);
        assertEquals("minecraft:register", Types.STRING.read(register));
        assertEquals(List.of("viabedrock:command_minecart_edit_v1", "viabedrock:structure_block_settings_v2", "viabedrock:matchmaking_exit_v1",
            "viabedrock:hovered_actor", "viabedrock:actor_attack_v1", "viabedrock:native_player_inventory_action_v1", "viabedrock:native_bundle_action_v1",
            "viabedrock:native_cooking_action_v1", "viabedrock:native_cooking_hold_v1", "viabedrock:native_cooking_source_v1",
            "viabedrock:native_cooking_bundle_v1", "viabedrock:native_cooking_query_v1", "viabedrock:native_furnace_preferences_v1"),
            List.of(new String(Types.REMAINING_BYTES.read(register), StandardCharsets.UTF_8).split("\0")));
        // The rewritten packet reads as id, teleport id, then x, y and z as doubles; 10.5F and
        // -20.5F widen to exactly 10.5 and -20.5, and y is skipped.
        final ByteBuf position = this.playerPosition;
        assertEquals(ClientboundPackets26_3.PLAYER_POSITION.getId(), Types.VAR_INT.readPrimitive(position));
        Types.VAR_INT.readPrimitive(position); // teleport id
        assertEquals(10.5D, position.readDouble());
        position.readDouble();
        assertEquals(-20.5D, position.readDouble());
    }

    /**
     * Builds a section with a two-entry palette so two distinct blocks can be checked, then
     * updates a block in the loaded chunk.
     */
    @Test
    void chunkBlocksAreTrackedAndBlockUpdatesReachTheJavaClient() {
        final ByteBuf section = Unpooled.buffer();
        // With one bit per block, 4096 blocks fit in 4096 / 32 = 128 little-endian words, so the
        // loop writes exactly 128.
        section.writeByte(1 << 1 | 1); // one bit per block
        for (int word = 0; word < 128; word++) {
            // Block (1, 66, 3) is index 1 << 8 | 3 << 4 | 2 = 306: word 9, bit 18.
            section.writeIntLE(word == 9 ? 1 << 18 : 0);
        }
        // Palette of two entries: bit 0 selects 7 and bit 1 selects BEDROCK_STONE, so only the
        // block with its bit set becomes stone.
        BedrockTypes.VAR_INT.write(section, 2);
        BedrockTypes.VAR_INT.write(section, 7);
        BedrockTypes.VAR_INT.write(section, BEDROCK_STONE);
        // The bell block entity is sent with the chunk; because its tag carries x 1, y 66, z 3,
        // the tracker files it under that position.
        this.loadChunk(section, bell(false));

        final ChunkTracker chunks = this.user.get(ChunkTracker.class);
        assertEquals(BEDROCK_STONE, chunks.getBlockState(new BlockPosition(1, 66, 3)));
        // Block (1, 66, 4) has index 1 << 8 | 4 << 4 | 2 = 322, word 10 bit 2, which is zero, so
        // it takes palette entry 0, the raw id 7.
        assertEquals(7, chunks.getBlockState(new BlockPosition(1, 66, 4)));
        // The sections above the one sent are air, not unloaded.
        assertFalse(chunks.isInUnloadedChunkSection(new Position3f(1F, 80F, 3F)));
        // x 17 lies in chunk 1, which was never sent, so that position counts as unloaded even at
        // the same height.
        assertTrue(chunks.isInUnloadedChunkSection(new Position3f(17F, 80F, 3F)));
        assertEquals("Bell", chunks.getBlockEntity(new BlockPosition(1, 66, 3)).tag().getString("id"));
        // The bell in the chunk also produces a Java block entity packet for the same position.
        final ByteBuf blockEntity = this.session.java(ClientboundPackets26_3.BLOCK_ENTITY_DATA);
        assertEquals(new BlockPosition(1, 66, 3), Types.BLOCK_POSITION1_14.read(blockEntity));
        assertEquals(31, Types.VAR_INT.readPrimitive(blockEntity)); // Java bell

        // (0, 64, 0) lies in the section at y 4 of chunk 0, 0, so the update changes a tracked
        // block and comes back rewritten as a Java block update.
        final ByteBuf update = this.updateBlock(BEDROCK_STONE);
        assertEquals(BEDROCK_STONE, chunks.getBlockState(new BlockPosition(0, 64, 0)));
        assertEquals(JAVA_STONE, Types.VAR_INT.readPrimitive(update));
    }

    /**
     * With the section filled with stone there is no neighbouring chest, so the Bedrock chest at
     * (0, 64, 0) must map to the single south-facing Java chest.
     */
    @Test
    void aLoneChestReachesTheJavaClientAsASingleChest() {
        final ByteBuf stone = Unpooled.buffer().writeByte(1); // one state fills the section
        BedrockTypes.VAR_INT.write(stone, BEDROCK_STONE);
        this.loadChunk(stone);
        assertEquals(JAVA_SINGLE_CHEST, Types.VAR_INT.readPrimitive(this.updateBlock(BEDROCK_CHEST)));
    }

    /** UPDATE_BLOCK at (0, 64, 0), read up to the Java block update's state. */
    private ByteBuf updateBlock(final int state) {
        // Written fields: position, runtime state, then 3 and 0 as further varints; the state is
        // the only field the callers vary.
        final ByteBuf update = packet(ClientboundBedrockPackets.UPDATE_BLOCK);
        BedrockTypes.BLOCK_POSITION.write(update, new BlockPosition(0, 64, 0));
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(update, state);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(update, 3);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(update, 0);
        // START_GAME and this packet both return true and are rewritten in place into one Java
        // packet, so the caller keeps reading this same buffer.
        assertTrue(this.user.transformClientbound(update));
        // The id and position are consumed here, leaving the reader at the Java state varint that
        // callers read next.
        assertEquals(ClientboundPackets26_3.BLOCK_UPDATE.getId(), Types.VAR_INT.readPrimitive(update));
        assertEquals(new BlockPosition(0, 64, 0), Types.BLOCK_POSITION1_14.read(update));
        return update;
    }

    /**
     * Opening a chest in a column whose sections have not yet arrived must wait, then finish once
     * the sub-chunk holding the chest is received.
     */
    @Test
    void aChestInASectionNotYetSentOpensOnceItsSubChunkArrives() {
        // The publisher range centred at x 0 with radius 64 covers chunk 1, 0, which holds block x
        // 17.
        this.loadRange();
        final ByteBuf chunk = packet(ClientboundBedrockPackets.LEVEL_CHUNK);
        // Chunk x 1, z 0; the block at (17, 64, 0) falls in it since 17 >> 4 = 1.
        BedrockTypes.VAR_INT.write(chunk, 1);
        BedrockTypes.VAR_INT.write(chunk, 0);
        BedrockTypes.VAR_INT.write(chunk, 0);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(chunk, -1); // the sections come on request
        chunk.writeBoolean(false);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(chunk, 0);
        // This transform returns false, so, as with every such call here, any Java output is read
        // from the session's channel and not from this buffer.
        assertFalse(this.user.transformClientbound(chunk));

        this.openChest(new BlockPosition(17, 64, 0));
        // No container exists yet because the chest's section is still unknown.
        assertNull(this.user.get(InventoryTracker.class).getCurrentContainer());

        // Fields after the leading boolean are varints, then the center 1, 4, 0, which matches the
        // chest's section: 17 >> 4 = 1, 64 >> 4 = 4, 0 >> 4 = 0.
        final ByteBuf subChunk = packet(ClientboundBedrockPackets.SUB_CHUNK);
        subChunk.writeBoolean(false);
        BedrockTypes.VAR_INT.write(subChunk, 0);
        BedrockTypes.VAR_INT.write(subChunk, 1);
        BedrockTypes.VAR_INT.write(subChunk, 4);
        BedrockTypes.VAR_INT.write(subChunk, 0);
        // Number of sub-chunk entries: one, followed by its offset bytes and result.
        subChunk.writeIntLE(1);
        subChunk.writeByte(0).writeByte(0).writeByte(0).writeByte(1); // at the center, success
        // The section payload is length-prefixed, so it is built in its own buffer and its
        // readableBytes() are written before its bytes.
        final ByteBuf payload = Unpooled.buffer().writeByte(9).writeByte(1).writeByte(4).writeByte(1);
        BedrockTypes.VAR_INT.write(payload, BEDROCK_TRAPPED_CHEST); // one state fills the section
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(subChunk, payload.readableBytes());
        subChunk.writeBytes(payload);
        subChunk.writeByte(0).writeByte(0); // no height maps
        assertFalse(this.user.transformClientbound(subChunk));

        // Once the section arrives, the deferred open completes as a chest container.
        assertInstanceOf(ChestContainer.class, this.user.get(InventoryTracker.class).getCurrentContainer());
        final ByteBuf screen = this.session.java(ClientboundPackets26_3.OPEN_SCREEN);
        // Java window id 4 matches the Bedrock container id that openChest used.
        assertEquals(4, Types.VAR_INT.readPrimitive(screen));
        assertEquals(2, Types.VAR_INT.readPrimitive(screen)); // generic 9x3
    }

    /**
     * Fills the section with chests so (1, 66, 3) is a chest, opens container 4, then sends its 27
     * slots and expects the first slot as a Java diamond.
     */
    @Test
    void aChestsDiamondReachesTheJavaClientAsADiamond() {
        // Registers Bedrock item id 300 under the name "minecraft:diamond" in the session, which
        // is the id writeNewStack uses below.
        this.session.items(Map.of("minecraft:diamond", 300), name -> null);
        final ByteBuf chests = Unpooled.buffer().writeByte(1); // one state fills the section
        BedrockTypes.VAR_INT.write(chests, BEDROCK_CHEST);
        this.loadChunk(chests);
        this.openChest(new BlockPosition(1, 66, 3));

        final ByteBuf content = packet(ClientboundBedrockPackets.INVENTORY_CONTENT);
        // Container id 4 and a slot count of 27, matching the 9x3 chest opened above.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(content, 4);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(content, 27);
        writeNewStack(content, 300, 2, 5, null); // two diamonds, network id 5
        for (int slot = 1; slot < 27; slot++) {
            writeNewStack(content, 0, 0, null, null);
        }
        content.writeByte(7).writeBoolean(false); // container name, no dynamic id
        writeNewStack(content, 0, 0, null, null); // an empty storage item
        assertFalse(this.user.transformClientbound(content));
        // The Java packet carries window 4, a state id, the item count, then the items in slot
        // order, so the first item read is slot 0.
        final ByteBuf java = this.session.java(ClientboundPackets26_3.CONTAINER_SET_CONTENT);
        assertEquals(4, Types.VAR_INT.readPrimitive(java));
        Types.VAR_INT.readPrimitive(java); // state id
        Types.VAR_INT.readPrimitive(java); // count
        final Item diamond = VersionedTypes.V26_3.item.read(java);
        // Bedrock id 300 with two items must come out as Java item 899 with amount 2.
        assertEquals(List.of(899, 2), List.of(diamond.identifier(), diamond.amount())); // the Java diamond
    }

    /**
     * A bell block entity whose Ringing flag changes from 0 to 1 must trigger a Java block event
     * at that position.
     */
    @Test
    void aBellStartingToRingRingsOnTheJavaClient() {
        final ByteBuf bells = Unpooled.buffer().writeByte(1); // one state fills the section
        BedrockTypes.VAR_INT.write(bells, BEDROCK_BELL);
        // The section filled with bells makes (1, 66, 3) a bell, and the non-ringing tag gives the
        // tracker the before state.
        this.loadChunk(bells, bell(false));
        // Drops the chunk's Java packets so the next session.java call sees only what
        // BLOCK_ACTOR_DATA produced.
        this.drainJava();

        final ByteBuf data = packet(ClientboundBedrockPackets.BLOCK_ACTOR_DATA);
        BedrockTypes.BLOCK_POSITION.write(data, new BlockPosition(1, 66, 3));
        BedrockTypes.NETWORK_TAG.write(data, bell(true));
        assertFalse(this.user.transformClientbound(data));
        final ByteBuf event = this.session.java(ClientboundPackets26_3.BLOCK_EVENT);
        assertEquals(new BlockPosition(1, 66, 3), Types.BLOCK_POSITION1_14.read(event));
        assertEquals(1, event.readUnsignedByte()); // ring
        event.readUnsignedByte(); // direction
        // The trailing varint is the Java block type of the event, expected to be JAVA_BELL.
        assertEquals(JAVA_BELL, Types.VAR_INT.readPrimitive(event));
    }

    /**
     * An item registry maps the name "minecraft:chest" to the numeric id 54, then a block entity
     * holding an item saved only by that number must show that name in Java.
     */
    @Test
    void aBookshelfItemSavedUnderItsLegacyIdShowsInJava() {
        final ByteBuf registry = packet(ClientboundBedrockPackets.ITEM_REGISTRY);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(registry, 1);
        BedrockTypes.STRING.write(registry, "minecraft:chest");
        // The short 54 is the numeric id that the saved item below refers to.
        registry.writeShortLE(54).writeBoolean(false);
        BedrockTypes.VAR_INT.write(registry, 1);
        BedrockTypes.NETWORK_TAG.write(registry, null);
        assertFalse(this.user.transformClientbound(registry));
        // A section with one palette entry of raw id 0 gives the chunk at 0, 0 so the block entity
        // has a loaded position.
        this.loadChunk(Unpooled.buffer().writeByte(1).writeByte(0));
        this.drainJava();

        final CompoundTag saved = new CompoundTag();
        saved.putShort("id", (short) 54); // an old record's numeric id
        saved.putByte("Count", (byte) 1);
        final CompoundTag bookshelf = new CompoundTag();
        bookshelf.putString("id", "ChiseledBookshelf");
        bookshelf.put("Items", new ListTag<>(List.of(saved)));
        final ByteBuf data = packet(ClientboundBedrockPackets.BLOCK_ACTOR_DATA);
        BedrockTypes.BLOCK_POSITION.write(data, new BlockPosition(1, 66, 3));
        BedrockTypes.NETWORK_TAG.write(data, bookshelf);
        assertFalse(this.user.transformClientbound(data));
        final ByteBuf java = this.session.java(ClientboundPackets26_3.BLOCK_ENTITY_DATA);
        Types.BLOCK_POSITION1_14.read(java);
        Types.VAR_INT.readPrimitive(java); // type
        final CompoundTag item = Types.COMPOUND_TAG.read(java).getListTag("Items", CompoundTag.class).get(0);
        // The numeric id 54 was resolved through the registry sent above to "minecraft:chest".
        assertEquals("minecraft:chest", item.getString("id"));
    }

    /**
     * Checks that loading chunk 0, 0 and then moving the publisher range away sends a loaded and
     * then an unloaded ChunkColumnState on its channel.
     */
    @Test
    void theClientIsToldOfColumnsLoadedAndLeftBehind() {
        // The column state is only expected once its channel is in ChannelStorage, so it is added
        // before the chunk loads.
        this.user.get(ChannelStorage.class).addChannels(List.of(ChunkColumnState.CHANNEL));
        this.loadChunk(Unpooled.buffer().writeByte(1).writeByte(0));
        // Other custom payloads, such as the channel registration, come first, so javaPacket skips
        // to the first one on this channel.
        final ByteBuf loaded = this.javaPacket(ClientboundPackets26_3.CUSTOM_PAYLOAD, ChunkColumnState.CHANNEL);
        assertEquals(new ChunkColumnState(0, 0, true), ChunkColumnState.TYPE.read(loaded));

        // Centre x 1000 with radius 64 leaves chunk 0, 0 about 1000 blocks outside the range, so
        // the tracker drops it.
        this.loadRange(1000);
        assertNull(this.user.get(ChunkTracker.class).getChunk(0, 0));
        final ByteBuf unloaded = this.javaPacket(ClientboundPackets26_3.CUSTOM_PAYLOAD, ChunkColumnState.CHANNEL);
        assertEquals(new ChunkColumnState(0, 0, false), ChunkColumnState.TYPE.read(unloaded));
    }

    /**
     * A Java CLIENT_INFORMATION is rewritten in place into a Bedrock REQUEST_CHUNK_RADIUS, and the
     * view distance is stored.
     */
    @Test
    void theViewDistanceAsksTheServerForItsChunkRadius() {
        final ByteBuf information = Unpooled.buffer();
        Types.VAR_INT.writePrimitive(information, ServerboundPackets26_3.CLIENT_INFORMATION.getId());
        Types.STRING.write(information, "en_us");
        // View distance 12, then six zero bytes fill the remaining fields.
        information.writeByte(12).writeZero(6);
        assertTrue(this.user.transformServerbound(information));
        assertEquals(ServerboundBedrockPackets.REQUEST_CHUNK_RADIUS.getId(), Types.VAR_INT.readPrimitive(information));
        assertEquals(12, BedrockTypes.VAR_INT.read(information));
        assertEquals(12, this.user.get(ClientSettingsStorage.class).viewDistance());
    }

    /**
     * SET_TIME keeps its value in the connection so WorldPackets.overworldTime can return it
     * later.
     */
    @Test
    void theTimeOfDayIsKeptForTheHud() {
        final ByteBuf time = packet(ClientboundBedrockPackets.SET_TIME);
        BedrockTypes.VAR_INT.write(time, 30000);
        // Returns true, unlike most Bedrock packets here, yet the check is on stored state and not
        // on the buffer.
        assertTrue(this.user.transformClientbound(time));
        assertEquals(OptionalLong.of(30000), WorldPackets.overworldTime(this.user));
    }

    /**
     * Chunk 0, 0 with one section at y 4 (blocks 64 to 79) and block entities.
     */
    private void loadChunk(final ByteBuf section, final CompoundTag... blockEntities) {
        // The publisher range is set first so chunk 0, 0 lies inside it; the column test shows
        // that a range moved away unloads the chunk.
        this.loadRange();
        final ByteBuf chunk = packet(ClientboundBedrockPackets.LEVEL_CHUNK);
        // Chunk x 0 and z 0, then a third varint left at 0.
        BedrockTypes.VAR_INT.write(chunk, 0);
        BedrockTypes.VAR_INT.write(chunk, 0);
        BedrockTypes.VAR_INT.write(chunk, 0);
        // One section count, so exactly one section is read from the payload.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(chunk, 1);
        chunk.writeBoolean(false);
        // The caller's section bytes are copied after the three header bytes, so each test passes
        // only the palette and block data.
        final ByteBuf payload = Unpooled.buffer().writeByte(9).writeByte(1).writeByte(4).writeBytes(section);
        // One 0xFF byte per biome entry, 24 in all, each repeating the entry below.
        for (int biome = 0; biome < 24; biome++) {
            payload.writeByte(0xFF); // same biomes as the section below
        }
        payload.writeByte(0); // no border blocks
        // Block entities are appended as network tags after the border byte, in argument order;
        // none when the varargs are empty.
        for (final CompoundTag blockEntity : blockEntities) {
            BedrockTypes.NETWORK_TAG.write(payload, blockEntity);
        }
        // The payload is length-prefixed, like the one in the sub-chunk test.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(chunk, payload.readableBytes());
        chunk.writeBytes(payload);
        assertFalse(this.user.transformClientbound(chunk));
    }

    /**
     * Builds a bell tag at (1, 66, 3), the position the chunk tests use, with Direction 2 and the
     * Ringing flag as asked.
     */
    private static CompoundTag bell(final boolean ringing) {
        final CompoundTag bell = new CompoundTag();
        bell.putString("id", "Bell");
        bell.putInt("x", 1);
        bell.putInt("y", 66);
        bell.putInt("z", 3);
        bell.putByte("Ringing", (byte) (ringing ? 1 : 0));
        bell.putInt("Direction", 2);
        return bell;
    }

    /**
     * The server asks for the chunks within 64 blocks of the spawn.
     */
    private void loadRange() {
        this.loadRange(0);
    }

    /**
     * Sends a chunk publisher update centred at (centerX, 64, 0) with radius 64 and a trailing int
     * of 0.
     */
    private void loadRange(final int centerX) {
        final ByteBuf update = packet(ClientboundBedrockPackets.NETWORK_CHUNK_PUBLISHER_UPDATE);
        BedrockTypes.VAR_INT.write(update, centerX);
        BedrockTypes.VAR_INT.write(update, 64);
        BedrockTypes.VAR_INT.write(update, 0);
        // Radius 64 blocks: from centre x 0 it reaches chunks 0, 0 and 1, 0, both used by the
        // tests.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(update, 64);
        update.writeIntLE(0);
        assertFalse(this.user.transformClientbound(update));
    }

    /**
     * Takes Java packets of the given type until one whose leading string equals the channel,
     * dropping the others on the way.
     */
    private ByteBuf javaPacket(final ClientboundPackets26_3 type, final String channel) {
        ByteBuf packet;
        // Reading the channel string moves the reader past it, so the returned buffer starts at
        // the payload.
        do {
            packet = this.session.java(type);
        } while (!Types.STRING.read(packet).equals(channel));
        return packet;
    }

    /** Opens container 4 as a chest at the position and drops what the client got of it. */
    private void openChest(final BlockPosition position) {
        // Container id 4 and type byte 0, then the block position and -1 as a long.
        final ByteBuf open = packet(ClientboundBedrockPackets.CONTAINER_OPEN);
        open.writeByte(4).writeByte(0); // id 4, chest
        BedrockTypes.BLOCK_POSITION.write(open, position);
        BedrockTypes.VAR_LONG.write(open, -1L);
        assertFalse(this.user.transformClientbound(open));
        // The open produces Java packets that the tests do not check, so they are dropped to keep
        // the next session.java read on the later packets.
        this.drainJava();
    }

    /**
     * Reads and discards every inbound message on the embedded channel until it is empty.
     */
    private void drainJava() {
        while (this.channel.readInbound() != null) {
            // dropped
        }
    }

    /**
     * Starts a Bedrock packet buffer with only its varint id; callers append the fields in wire
     * order.
     */
    private static ByteBuf packet(final ClientboundBedrockPackets type) {
        final ByteBuf packet = Unpooled.buffer();
        Types.VAR_INT.writePrimitive(packet, type.getId());
        return packet;
    }

}
