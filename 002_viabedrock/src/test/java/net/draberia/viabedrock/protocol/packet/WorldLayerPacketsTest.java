/*
 * Feeds a started Bedrock game through TranslatorSession and checks the world-layer translations
 * toward the Java client. Chunk columns, sent whole or built from requested sub-chunks, become
 * Java chunks and are forgotten on a dimension change. Time and world-clock packets become Java
 * clock lists, and game rules travel both ways. Voxel shapes are stored in the pack storage, and
 * level events become block breaks and particles. Each test starts after a minimal START_GAME
 * whose Java output is dropped, and one shared static mapping that a test changes is restored
 * after every test.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.Particle;
import com.viaversion.viaversion.api.minecraft.chunks.DataPalette;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.chunk.PaletteType26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.data.BedrockMappingData;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ParticleType;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.storage.VoxelShapeRegistry;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static net.draberia.viabedrock.protocol.TranslatorSession.packet;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The world layer's Java packets: chunks, the time of day, game rules, voxel shapes and level events.
 */
class WorldLayerPacketsTest {

    // The runtime ids of the package's Bedrock states minecraft:oak_fence and minecraft:stone.
    private static final int BEDROCK_FENCE = 10388;
    private static final int BEDROCK_STONE = 2706;
    // The Java states of an oak fence joined on no side and on the east side.
    private static final int JAVA_FENCE = 6996;
    private static final int JAVA_FENCE_EAST = 6980;

    /**
     * JUnit creates a new instance for each test, so every test gets its own session and queues.
     */
    private final TranslatorSession session = new TranslatorSession();
    private final UserConnection user = this.session.user;

    @BeforeEach
    void startGame() {
        final ByteBuf start = packet(ClientboundBedrockPackets.START_GAME.getId());
        BedrockTypes.VAR_LONG.write(start, -3L);
        BedrockTypes.UNSIGNED_VAR_LONG.write(start, 3L);
        BedrockTypes.VAR_INT.write(start, 1);
        // Only the fields the translator reads carry values; the rest is zero-filled to the byte
        // counts noted.
        start.writeZero(20 + 8 + 2 + 1); // position, rotation, seed, spawn biome
        BedrockTypes.VAR_INT.write(start, 0); // overworld
        start.writeZero(7 + 23); // world settings
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(start, 0); // game rules
        start.writeZero(4 + 4 + 4 + 10);
        BedrockTypes.STRING.write(start, "1.21.0");
        start.writeZero(8 + 6 + 2 + 3 + 2 + 1 + 8 + 1);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(start, 0); // custom blocks
        assertTrue(this.user.transformClientbound(start));
        // The Java packets produced by the start are dropped, so each test's first read is its own
        // output.
        this.drainJava();
    }

    @AfterEach
    void forgetMappings() {
        // MAPPINGS is static and shared by every test. The Terrain mapping put in the level-event
        // test is removed here so it cannot carry over into other tests.
        BedrockProtocol.MAPPINGS.getBedrockToJavaLevelEventParticles().remove(ParticleType.Terrain);
    }

    /**
     * A column the server sends whole reaches the Java client as a chunk, after the center of its
     * chunk cache; a fence takes the side it shares with a block.
     */
    @Test
    void aCompleteColumnIsSentAsAJavaChunkWithItsFencesJoined() {
        final ByteBuf update = packet(ClientboundBedrockPackets.NETWORK_CHUNK_PUBLISHER_UPDATE.getId());
        // Centre at block x 40, y 64, z -8, radius 64.
        BedrockTypes.VAR_INT.write(update, 40);
        BedrockTypes.VAR_INT.write(update, 64);
        BedrockTypes.VAR_INT.write(update, -8);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(update, 64);
        assertFalse(this.user.transformClientbound(update));
        final ByteBuf center = this.session.java(ClientboundPackets26_3.SET_CHUNK_CACHE_CENTER);
        // 40 >> 4 = 2 and -8 >> 4 = -1: the block position floored to chunk coordinates.
        assertEquals(2, Types.VAR_INT.readPrimitive(center));
        assertEquals(-1, Types.VAR_INT.readPrimitive(center));

        // One section at y 4: a fence at (0, 64, 0) with stone east of it, a fence alone at
        // (2, 64, 2), air around. Bedrock packs x, then z, then y: (1, 64, 0) is block 256.
        final ByteBuf chunk = packet(ClientboundBedrockPackets.LEVEL_CHUNK.getId());
        BedrockTypes.VAR_INT.write(chunk, 0);
        BedrockTypes.VAR_INT.write(chunk, 0);
        BedrockTypes.VAR_INT.write(chunk, 0);
        // One sub chunk in the payload, with no cache blob.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(chunk, 1);
        chunk.writeBoolean(false);
        // The last header byte holds the bit width 2 shifted up one place with its low bit set. At
        // 2 bits a block, each 32-bit word holds 16 blocks, so 256 words hold a section's 4096
        // blocks.
        final ByteBuf payload = Unpooled.buffer().writeByte(9).writeByte(1).writeByte(4).writeByte(2 << 1 | 1);
        for (int word = 0; word < 256; word++) {
            // Word 0 puts palette index 1 (fence) in block 0, (0, 64, 0). Word 16 starts at block
            // 256 and gives index 2 (stone) at (1, 64, 0). Word 34 starts at block 544 = 2·256 +
            // 2·16 and gives the fence at (2, 64, 2).
            payload.writeIntLE(word == 0 || word == 34 ? 1 : word == 16 ? 2 : 0); // 16 blocks a word
        }
        // A palette of three: index 0 is the unknown id, index 1 the fence, index 2 the stone.
        BedrockTypes.VAR_INT.write(payload, 3);
        BedrockTypes.VAR_INT.write(payload, -1); // unknown, shown as air
        BedrockTypes.VAR_INT.write(payload, BEDROCK_FENCE);
        BedrockTypes.VAR_INT.write(payload, BEDROCK_STONE);
        for (int biome = 0; biome < 24; biome++) payload.writeByte(0xFF);
        payload.writeByte(0); // no border blocks
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(chunk, payload.readableBytes());
        chunk.writeBytes(payload);
        assertFalse(this.user.transformClientbound(chunk));

        final ByteBuf java = this.session.java(ClientboundPackets26_3.LEVEL_CHUNK_WITH_LIGHT);
        // Chunk x and z, both 0.
        assertEquals(0, java.readInt());
        assertEquals(0, java.readInt());
        assertEquals(0, Types.VAR_INT.readPrimitive(java)); // height maps
        // The section data length is skipped.
        Types.VAR_INT.readPrimitive(java);
        final PaletteType26_3 blocks = new PaletteType26_3(4096, 4, 8, 15);
        final PaletteType26_3 biomes = new PaletteType26_3(64, 1, 3, 6);
        // The column's floor is section -4, so Bedrock section 4 (blocks 64 to 79) is the ninth
        // Java section. The eight before it are read as empty.
        for (int y = -4; y < 4; y++) {
            assertEquals(0, java.readShort());
            assertEquals(0, blocks.read(java).idByIndex(0)); // air
            biomes.read(java);
        }
        // 3 counts the two fences and the stone.
        assertEquals(3, java.readShort());
        final DataPalette section = blocks.read(java);
        // Java indexes a section as y, z, x from the high bits down, so index 0 is (0, 64, 0) and
        // index 1 is (1, 64, 0). The fence at 0 is joined east toward the stone.
        assertEquals(JAVA_FENCE_EAST, section.idByIndex(section.paletteIndexAt(0)));
        assertEquals(1, section.idByIndex(section.paletteIndexAt(1))); // stone
        // The lone fence at (2, 64, 2), index 2 << 4 | 2 = 34, has no neighbour and stays
        // unjoined.
        assertEquals(JAVA_FENCE, section.idByIndex(section.paletteIndexAt(2 << 4 | 2)));
        // Index 2 is (2, 64, 0), which is air.
        assertEquals(0, section.idByIndex(section.paletteIndexAt(2)));
    }

    /**
     * A column whose sections come on request is asked for up to its highest section and sent
     * once that has come; the sections above it are air.
     */
    @Test
    void aColumnOfSubChunksIsAskedForAndSentOnceComplete() {
        // The range is announced first so that column (0, 0) lies within it.
        this.loadRange();
        final ByteBuf chunk = packet(ClientboundBedrockPackets.LEVEL_CHUNK.getId());
        BedrockTypes.VAR_INT.write(chunk, 0);
        BedrockTypes.VAR_INT.write(chunk, 0);
        BedrockTypes.VAR_INT.write(chunk, 0);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(chunk, -2); // limited request mode
        chunk.writeShortLE(1); // the highest section is the second from the bottom
        chunk.writeBoolean(false);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(chunk, 0);
        assertFalse(this.user.transformClientbound(chunk));
        final ByteBuf request = this.session.channel.readOutbound();
        assertEquals(175, Types.VAR_INT.readPrimitive(request));
        // Dimension 0 and two entries: sections 0 and 1, up to the highest index 1 given above.
        assertEquals(List.of(0, 2), List.of(BedrockTypes.VAR_INT.read(request), BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(request)));
        // Each entry is a three-byte offset. The first, (0, 0, 0), is skipped; the second, (0, 1,
        // 0), is one section up.
        assertEquals(List.of((byte) 0, (byte) 1, (byte) 0), List.of(request.skipBytes(3).readByte(), request.readByte(), request.readByte()));
        // The base is section (0, -4, 0), the column's lowest.
        assertEquals(List.of(0, -4, 0), List.of(request.readIntLE(), request.readIntLE(), request.readIntLE()));

        // Answers the two requested sections, -4 and -3, with all-air sub chunks.
        for (int y = -4; y < -2; y++) {
            // Draining before each sub chunk means the Java chunk read after the loop can only
            // have come from the last one. The column is therefore sent only once it is complete.
            this.drainJava();
            final ByteBuf subChunk = packet(ClientboundBedrockPackets.SUB_CHUNK.getId());
            subChunk.writeBoolean(false);
            BedrockTypes.VAR_INT.write(subChunk, 0);
            BedrockTypes.VAR_INT.write(subChunk, 0);
            BedrockTypes.VAR_INT.write(subChunk, y);
            BedrockTypes.VAR_INT.write(subChunk, 0);
            subChunk.writeIntLE(1);
            subChunk.writeByte(0).writeByte(0).writeByte(0).writeByte(6); // all air
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(subChunk, 0);
            subChunk.writeByte(0).writeByte(0); // no height maps
            assertFalse(this.user.transformClientbound(subChunk));
        }
        final ByteBuf java = this.session.java(ClientboundPackets26_3.LEVEL_CHUNK_WITH_LIGHT);
        assertEquals(List.of(0, 0), List.of(java.readInt(), java.readInt()));
    }

    /**
     * A column waiting for its sections is not sent; a change of dimension makes the Java client
     * forget it.
     */
    @Test
    void theColumnsOfTheOldDimensionAreForgotten() {
        this.loadRange();
        final ByteBuf chunk = packet(ClientboundBedrockPackets.LEVEL_CHUNK.getId());
        BedrockTypes.VAR_INT.write(chunk, 1);
        // A column at x 1, z -2 that waits for its sections; none are sent, so it never becomes
        // complete.
        BedrockTypes.VAR_INT.write(chunk, -2);
        BedrockTypes.VAR_INT.write(chunk, 0);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(chunk, -1); // the sections come on request
        chunk.writeBoolean(false);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(chunk, 0);
        assertFalse(this.user.transformClientbound(chunk));

        final ByteBuf change = packet(ClientboundBedrockPackets.CHANGE_DIMENSION.getId());
        BedrockTypes.VAR_INT.write(change, 1); // the nether
        BedrockTypes.POSITION_3F.write(change, new Position3f(0F, 70F, 0F));
        change.writeBoolean(false);
        assertFalse(this.user.transformClientbound(change));
        ByteBuf packet;
        // Every packet after the change is scanned. None may be a Java chunk, and the first forget
        // must name this column.
        while ((packet = this.session.channel.readInbound()) != null) {
            final int id = Types.VAR_INT.readPrimitive(packet);
            assertFalse(id == ClientboundPackets26_3.LEVEL_CHUNK_WITH_LIGHT.getId());
            if (id == ClientboundPackets26_3.FORGET_LEVEL_CHUNK.getId()) {
                // The column is packed as z in the high 32 bits and x in the low: -2L << 32 | 1
                // for x 1, z -2.
                assertEquals(-2L << 32 | 1, packet.readLong());
                return;
            }
        }
        throw new AssertionError("The column was not forgotten");
    }

    /**
     * The time of day reaches the Java client as the running overworld clock, which the day cycle
     * rule, turned off by the server, stops.
     */
    @Test
    void theDayCycleRuleTurnedOffStopsTheOverworldClock() {
        final ByteBuf time = packet(ClientboundBedrockPackets.SET_TIME.getId());
        BedrockTypes.VAR_INT.write(time, 6000);
        // The buffer itself is rewritten to the Java SET_TIME and read back in place.
        assertTrue(this.user.transformClientbound(time));
        assertEquals(ClientboundPackets26_3.SET_TIME.getId(), Types.VAR_INT.readPrimitive(time));
        // One clock: Java registry id 0, 6000 ticks, rate 1.
        assertEquals(List.of(List.of(0, 6000L, 1F)), this.clocks(time));

        // Turning the daylight cycle rule off resends the time with its ticks unchanged and its
        // rate set to 0.
        this.changeRules("doDaylightCycle", true, false);
        assertEquals(List.of(List.of(0, 6000L, 0F)), this.clocks(this.session.java(ClientboundPackets26_3.SET_TIME)));
    }

    /**
     * The server's clock registry, then its sync of one clock, reach the Java client under the
     * clocks' Java registry ids.
     */
    @Test
    void syncedWorldClocksReachTheJavaClient() {
        final ByteBuf registry = packet(ClientboundBedrockPackets.SYNC_WORLD_CLOCKS.getId());
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(registry, 1); // initialise the registry
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(registry, 2);
        // Bedrock ids 8 and 7 belong to the server; the Java ids asserted below follow the clock
        // names.
        for (final Object[] clock : new Object[][]{{8L, "minecraft:the_end", 5, true}, {7L, "minecraft:overworld", 1000, false}}) {
            BedrockTypes.UNSIGNED_VAR_LONG.write(registry, (Long) clock[0]);
            BedrockTypes.STRING.write(registry, (String) clock[1]);
            BedrockTypes.VAR_INT.write(registry, (Integer) clock[2]);
            registry.writeBoolean((Boolean) clock[3]);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(registry, 0); // no time markers
        }
        assertTrue(this.user.transformClientbound(registry));
        Types.VAR_INT.readPrimitive(registry);
        // The end becomes Java id 1 with 5 ticks and rate 0, its flag having been set. The
        // overworld becomes id 0 with 1000 ticks and rate 1, in packet order.
        assertEquals(List.of(List.of(1, 5L, 0F), List.of(0, 1000L, 1F)), this.clocks(registry));

        final ByteBuf sync = packet(ClientboundBedrockPackets.SYNC_WORLD_CLOCKS.getId());
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(sync, 0); // sync states
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(sync, 1);
        BedrockTypes.UNSIGNED_VAR_LONG.write(sync, 8L);
        BedrockTypes.VAR_INT.write(sync, 50);
        sync.writeBoolean(false);
        assertTrue(this.user.transformClientbound(sync));
        Types.VAR_INT.readPrimitive(sync);
        // The sync finds clock 8 from the registry above and reports it as Java id 1 with 50
        // ticks. With its flag clear, the rate is 1.
        assertEquals(List.of(List.of(1, 50L, 1F)), this.clocks(sync));
    }

    /**
     * The server's editable rules reach the Java client under their Java names, and a rule the
     * client edits goes back as the Bedrock command; a value of the wrong type is not sent.
     */
    @Test
    void gameRulesReachTheJavaClientAndItsEditsBecomeCommands() {
        // keepInventory is marked not editable, so only randomTickSpeed reaches the Java list.
        this.changeRules("keepInventory", false, true);
        final ByteBuf values = this.session.java(ClientboundPackets26_3.GAME_RULE_VALUES);
        assertEquals(1, Types.VAR_INT.readPrimitive(values));
        // The rule arrives under its Java name, with its value as a string.
        assertEquals(List.of("minecraft:random_tick_speed", "3"), List.of(Types.STRING.read(values), Types.STRING.read(values)));

        final ByteBuf edit = packet(ServerboundPackets26_3.SET_GAME_RULE.getId());
        // Two edits of the same rule: 5, a valid int, and "fast", which is not.
        Types.VAR_INT.writePrimitive(edit, 2);
        Types.STRING.write(edit, "minecraft:random_tick_speed");
        Types.STRING.write(edit, "5");
        Types.STRING.write(edit, "minecraft:random_tick_speed");
        Types.STRING.write(edit, "fast");
        assertFalse(this.user.transformServerbound(edit));
        final ByteBuf request = this.session.channel.readOutbound();
        assertEquals(ServerboundBedrockPackets.COMMAND_REQUEST.getId(), Types.VAR_INT.readPrimitive(request));
        // The valid edit goes back under the Bedrock rule name as a gamerule command.
        assertEquals("/gamerule randomTickSpeed 5", BedrockTypes.STRING.read(request));
        // The "fast" edit produced no second command.
        assertNull(this.session.channel.readOutbound());
    }

    @Test
    void aJavaRuleBedrockHasNoNameForIsNotSent() {
        final ByteBuf edit = packet(ServerboundPackets26_3.SET_GAME_RULE.getId());
        Types.VAR_INT.writePrimitive(edit, 1);
        Types.STRING.write(edit, "minecraft:spawn_wardens");
        Types.STRING.write(edit, "false");
        // minecraft:spawn_wardens has no Bedrock name, so no command reaches the server.
        assertFalse(this.user.transformServerbound(edit));
        assertNull(this.session.channel.readOutbound());
    }

    @Test
    void theServersVoxelShapesAreKeptWithThePacks() {
        // The storage is put first, because the shapes are kept on it and read back from it below.
        final ResourcePackStorage packs = new ResourcePackStorage(BaseGameVersion.parse("1.21.50"), List.of(), Set.of(), true);
        this.user.put(packs);
        final ByteBuf shapes = packet(ClientboundBedrockPackets.VOXEL_SHAPES.getId());
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(shapes, 1);
        shapes.writeByte(1).writeByte(2).writeByte(1);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(shapes, 2);
        // Two cells, 1 then 0, one for each of the 1·2·1 positions.
        shapes.writeByte(1).writeByte(0);
        // One plane list for each of x, y and z, each one value longer than that axis's size: 2, 3
        // and 2 values.
        for (final float[] planes : new float[][]{{0F, 1F}, {0F, 0.5F, 1F}, {0F, 1F}}) {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(shapes, planes.length);
            for (final float plane : planes) shapes.writeFloatLE(plane);
        }
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(shapes, 1);
        BedrockTypes.STRING.write(shapes, "custom:half");
        // The name's two shorts, 0 and 1, are the values asserted below as its index and as the
        // custom shape count.
        shapes.writeShortLE(0);
        shapes.writeShortLE(1);
        assertFalse(this.user.transformClientbound(shapes));

        final VoxelShapeRegistry.Snapshot snapshot = packs.getVoxelShapes();
        final VoxelShapeRegistry.Shape shape = snapshot.shapes().getFirst();
        assertEquals(List.of(1, 2, 1), List.of(shape.xSize(), shape.ySize(), shape.zSize()));
        assertArrayEquals(new byte[]{1, 0}, shape.cells());
        // The y planes split the shape's two cells at 0.5.
        assertEquals(List.of(0F, 0.5F, 1F), shape.yCoordinates());
        assertEquals(Map.of("custom:half", 0), snapshot.names());
        assertEquals(1, snapshot.customShapeCount());
    }

    /**
     * A block break becomes the Java break of the mapped state; a terrain particle the mapped
     * Java particle of that block.
     */
    @Test
    void levelEventsBecomeJavaBreaksAndParticles() {
        // Maps Terrain to Java particle 9 for this test only; the after-each step removes it.
        BedrockProtocol.MAPPINGS.getBedrockToJavaLevelEventParticles().put(ParticleType.Terrain, new BedrockMappingData.JavaParticle(new Particle(9)));
        this.levelEvent(2001, new Position3f(1.5F, 64.5F, -0.5F), BEDROCK_STONE);
        final ByteBuf breaking = this.session.java(ClientboundPackets26_3.LEVEL_EVENT);
        assertEquals(2001, breaking.readInt());
        // Each axis of the float position is floored: (1.5, 64.5, -0.5) becomes (1, 64, -1).
        assertEquals(new BlockPosition(1, 64, -1), Types.BLOCK_POSITION1_14.read(breaking));
        // The data, Bedrock stone, arrives as Java state 1.
        assertEquals(1, breaking.readInt());

        // A Terrain particle at (2, 65, 3) that carries stone as its block.
        this.levelEvent(0x4000 | ParticleType.Terrain.getValue(), new Position3f(2F, 65F, 3F), BEDROCK_STONE);
        final ByteBuf particles = this.session.java(ClientboundPackets26_3.LEVEL_PARTICLES);
        particles.skipBytes(2);
        // The first two bytes are skipped, and x is read as the double 2.
        assertEquals(2D, particles.readDouble());
        particles.skipBytes(8 + 8 + 16);
        // Count 1, then particle 9 as mapped, then its block state.
        assertEquals(1, particles.readInt());
        assertEquals(9, Types.VAR_INT.readPrimitive(particles));
        assertEquals(1, Types.VAR_INT.readPrimitive(particles)); // Java stone
    }

    /**
     * The server asks for the chunks within 64 blocks of the spawn.
     */
    private void loadRange() {
        final ByteBuf update = packet(ClientboundBedrockPackets.NETWORK_CHUNK_PUBLISHER_UPDATE.getId());
        BedrockTypes.VAR_INT.write(update, 0);
        BedrockTypes.VAR_INT.write(update, 64);
        BedrockTypes.VAR_INT.write(update, 0);
        // Centre (0, 64, 0), radius 64. The columns these tests send, (0, 0) and (1, -2), lie
        // inside it: the latter spans x 16 to 31 and z -32 to -17.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(update, 64);
        assertFalse(this.user.transformClientbound(update));
    }

    private void levelEvent(final int event, final Position3f position, final int data) {
        final ByteBuf packet = packet(ClientboundBedrockPackets.LEVEL_EVENT.getId());
        // Event id, float position and data int, in that order.
        BedrockTypes.VAR_INT.write(packet, event);
        BedrockTypes.POSITION_3F.write(packet, position);
        BedrockTypes.VAR_INT.write(packet, data);
        assertFalse(this.user.transformClientbound(packet));
    }

    private void drainJava() {
        // readInbound returns null once the queue is empty, which ends the loop.
        while (this.session.channel.readInbound() != null) {
            // dropped
        }
    }

    /**
     * The clocks of a Java time packet after its id, each as its registry id, ticks and rate.
     */
    private List<List<Object>> clocks(final ByteBuf time) {
        time.readLong(); // game time
        final List<List<Object>> clocks = new ArrayList<>();
        for (int count = Types.VAR_INT.readPrimitive(time); count > 0; count--) {
            // Each clock is a registry id VAR_INT, ticks VAR_LONG, then a float rate after four
            // skipped bytes.
            clocks.add(List.of(Types.VAR_INT.readPrimitive(time), Types.VAR_LONG.readPrimitive(time), time.skipBytes(4).readFloat())); // partial tick skipped
        }
        return clocks;
    }

    /** The server changes its rules: random tick speed 3 (an editable int) and this boolean rule. */
    private void changeRules(final String rule, final boolean editable, final boolean value) {
        final ByteBuf rules = packet(ClientboundBedrockPackets.GAME_RULES_CHANGED.getId());
        // Two rules, each written as name, editable flag, type tag and value. Tag 2 is followed by
        // a little-endian int for randomTickSpeed; tag 1 by a boolean for the given rule.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(rules, 2);
        BedrockTypes.STRING.write(rules, "randomTickSpeed");
        rules.writeBoolean(true);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(rules, 2);
        rules.writeIntLE(3);
        BedrockTypes.STRING.write(rules, rule);
        rules.writeBoolean(editable);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(rules, 1);
        rules.writeBoolean(value);
        // The translations go to the channel; callers read GAME_RULE_VALUES or SET_TIME from the
        // session.
        assertFalse(this.user.transformClientbound(rules));
    }

}
