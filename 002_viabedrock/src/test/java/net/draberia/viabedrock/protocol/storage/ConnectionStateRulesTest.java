/*
 * Each test drives one piece of per-connection state through its public calls and checks what it
 * hands back. Several depend on call order: clock updates must be read before times are asked for,
 * interactions must be recorded before their sounds are consumed, and deferred or kept entries are
 * gone once taken. The sound tracker's time comes from an injected supplier, here a one-element
 * array that the test moves forward.
 */
package net.draberia.viabedrock.protocol.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.chunks.DataPalette;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.protocol.model.GameRule;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.Test;

/**
 * The per-connection state the packet handlers rest on: game rules, world clocks, local sounds,
 * deferred container opens and connected block shapes.
 */
class ConnectionStateRulesTest {

    @Test
    void gameRulesMapToJavaNamesAndBackToACommand() {
        // pvp is absent from the expected Java values and gives no command below.
        final GameRule keepInventory = new GameRule("keepInventory", true, true);
        final GameRule waypoints = new GameRule("playerWaypoints", 1, true);
        final GameRule pvp = new GameRule("pvp", false, false);
        // keepInventory's true stays "true", and playerWaypoints' int 1 shows as locator_bar
        // "true".
        assertEquals(Map.of("minecraft:keep_inventory", "true", "minecraft:locator_bar", "true"),
            GameRuleMappings.toJavaValues(List.of(keepInventory, waypoints, pvp)));

        // The keys are lower-case Bedrock names, while each command keeps the rule's own spelling.
        final Map<String, GameRule> rules = Map.of("keepinventory", keepInventory, "playerwaypoints", waypoints, "pvp", pvp);
        assertEquals("/gamerule keepInventory false", GameRuleMappings.command(rules, "minecraft:keep_inventory", "false"));
        // For the int rule, the Java value false becomes 0.
        assertEquals("/gamerule playerWaypoints 0", GameRuleMappings.command(rules, "minecraft:locator_bar", "false"));
        // The value "1" for the boolean rule gives no command.
        assertNull(GameRuleMappings.command(rules, "minecraft:keep_inventory", "1"));
        // A rule the server marks as not editable gives no command.
        assertNull(GameRuleMappings.command(rules, "minecraft:pvp", "true"));
    }

    @Test
    void registryClocksRunWithTheClientTicksUntilPaused() throws Exception {
        final UserConnection user = new UserConnection(new EmbeddedChannel());
        final WorldClockTracker clocks = new WorldClockTracker();
        final ByteBuf registry = Unpooled.buffer();
        // Layout: kind 1, clock count 2, then for each clock its id, name, time, paused flag and
        // list of time markers.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(registry, 1); // initialise the registry
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(registry, 2);
        BedrockTypes.UNSIGNED_VAR_LONG.write(registry, 7L);
        BedrockTypes.STRING.write(registry, "overworld");
        BedrockTypes.VAR_INT.write(registry, 1000);
        registry.writeBoolean(false);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(registry, 1); // one time marker, skipped
        BedrockTypes.UNSIGNED_VAR_LONG.write(registry, 1L);
        BedrockTypes.STRING.write(registry, "noon");
        BedrockTypes.VAR_INT.write(registry, 6000);
        registry.writeBoolean(true);
        BedrockTypes.INT_LE.write(registry, 24000);
        BedrockTypes.UNSIGNED_VAR_LONG.write(registry, 8L);
        BedrockTypes.STRING.write(registry, "minecraft:the_end");
        BedrockTypes.VAR_INT.write(registry, 5);
        registry.writeBoolean(true);
        // The second clock: id 8, the_end, time 5, paused, with no markers.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(registry, 0);

        // Read at tick 10; the marker is left out of the updates.
        assertEquals(List.of(new WorldClockTracker.ClockUpdate("overworld", 1000, false), new WorldClockTracker.ClockUpdate("minecraft:the_end", 5, true)),
            clocks.readUpdates(PacketWrapper.create(0, registry, user), 10));
        // 20 ticks after the read at tick 10, the running overworld clock moves from 1000 to 1020.
        assertEquals(OptionalLong.of(1020), clocks.overworldTime(0, 30));

        // With the day cycle off the overworld clock stops where it was.
        assertEquals(new WorldClockTracker.ClockUpdate("overworld", 1030, true), clocks.updateDayCycle(0, 40, false).orElseThrow());
        // Fifty ticks later it still reads 1030.
        assertEquals(OptionalLong.of(1030), clocks.overworldTime(0, 90));

        // A sync for an unknown clock is read past and left out.
        final ByteBuf sync = Unpooled.buffer();
        // Kind 0 instead of 1, then a count of 2; these entries carry an id, time and flag but no
        // name.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(sync, 0);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(sync, 2);
        // Id 99 was never registered.
        BedrockTypes.UNSIGNED_VAR_LONG.write(sync, 99L);
        BedrockTypes.VAR_INT.write(sync, 1);
        sync.writeBoolean(false);
        BedrockTypes.UNSIGNED_VAR_LONG.write(sync, 8L);
        BedrockTypes.VAR_INT.write(sync, 50);
        sync.writeBoolean(false);
        // The end clock is matched by id 8, so its name comes from the registry read earlier.
        assertEquals(List.of(new WorldClockTracker.ClockUpdate("minecraft:the_end", 50, false)), clocks.readUpdates(PacketWrapper.create(0, sync, user), 100));
    }

    @Test
    void aLocallyPlayedDoorSoundIsRecognisedOncePerSource() {
        // A one-element array lets the lambda read a time the test can change.
        final long[] now = {0L};
        final BlockInteractionSoundTracker sounds = new BlockInteractionSoundTracker(() -> now[0]);
        // The upper half of a closed door is used; its sound comes from the lower half.
        sounds.recordInteraction(new BlockPosition(2, 65, 3), new BlockState("minecraft:oak_door", Map.of("half", "upper", "open", "false")));
        final Position3f upper = new Position3f(2.5F, 65.5F, 3.5F);
        // A closed door that is used opens, so only the open sound is matched.
        assertFalse(sounds.consumeLocallyPlayed("door.close", upper));
        // The sound sits at the upper half's centre, and a match is consumed.
        assertTrue(sounds.consumeLocallyPlayed("door.open", upper));
        // The door event is tracked apart from the sound, and each is consumed once.
        assertTrue(sounds.consumeLocallyPlayedDoorEvent(upper));
        assertFalse(sounds.consumeLocallyPlayedDoorEvent(upper));

        // A placement is forgotten after two seconds.
        sounds.recordPlacement(new BlockPosition(0, 64, 0), new BlockPosition(0, 65, 0));
        // 2,000,000,001 ns is just past two seconds.
        now[0] = 2_000_000_001L;
        // 0.5, 65.5, 0.5 is the centre of the second position given to recordPlacement.
        assertFalse(sounds.consumeLocallyPlayed("place", new Position3f(0.5F, 65.5F, 0.5F)));

        // A block break reported by both event sources is played once.
        final Position3f broken = new Position3f(4.5F, 64.5F, 4.5F);
        // The first report at this spot and id is not a duplicate; the second, from the other
        // source, is.
        assertFalse(sounds.isDuplicateBreakSound(broken, 12, BlockInteractionSoundTracker.BreakSoundSource.LEVEL_EVENT));
        assertTrue(sounds.isDuplicateBreakSound(broken, 12, BlockInteractionSoundTracker.BreakSoundSource.LEVEL_SOUND_EVENT));
    }

    @Test
    void deferredContainerOpensComeBackOnceTheirSubChunkLoads() {
        final DeferredContainerOpens opens = new DeferredContainerOpens();
        final byte[] chest = {1};
        final byte[] barrel = {2};
        // Arguments are chunk x, section y, chunk z and the packet bytes; takeLoaded filters by
        // chunk x and z and by section y.
        opens.defer(0, 4, 0, chest);
        opens.defer(0, 5, 0, barrel);
        opens.defer(1, 4, 0, new byte[] {3});
        // Forgetting chunk 1, 0 drops its deferred open.
        opens.forgetChunk(1, 0);

        // With only section 4 loaded the chest comes back and the barrel, in section 5, stays.
        assertEquals(List.of(chest), opens.takeLoaded(0, 0, y -> y == 4));
        // An open that was taken is not returned again.
        assertEquals(List.of(), opens.takeLoaded(0, 0, y -> y == 4));
        assertEquals(List.of(), opens.takeLoaded(1, 0, y -> true));
        assertEquals(List.of(barrel), opens.takeLoaded(0, 0, y -> true));
    }

    @Test
    void chunksAheadOfTheCenterDropTheOldestBeyondTheLimit() {
        final ChunksAheadOfCenter chunks = new ChunksAheadOfCenter();
        // Keeps MAX_CHUNKS + 1 chunks, one over the limit, each carrying its x as its byte.
        for (int x = 0; x <= ChunksAheadOfCenter.MAX_CHUNKS; x++) {
            chunks.keep(x, 0, new byte[] {(byte) x});
        }
        // Chunk 0, the oldest, was dropped; chunk 2 is reported not loadable.
        final List<byte[]> loadable = chunks.takeLoadable((x, z) -> x != 2);
        // MAX_CHUNKS + 1 kept, minus dropped chunk 0 and unloadable chunk 2.
        assertEquals(ChunksAheadOfCenter.MAX_CHUNKS - 1, loadable.size());
        // Chunks come back in keeping order, starting at 1.
        assertEquals(1, loadable.getFirst()[0]);
        // Nothing is left afterwards, not even chunk 2, which was not loadable.
        assertEquals(List.of(), chunks.takeLoadable((x, z) -> true));
    }

    @Test
    void onlyCellsOfConnectingPaletteEntriesAreScanned() {
        // Palette entry 1 (a fence) sits at x 3, y 2, z 5; every other cell is entry 0.
        final DataPalette palette = new DataPalette() {
            @Override
            public int paletteIndexAt(final int packedCoordinates) {
                return packedCoordinates == this.index(3, 2, 5) ? 1 : 0;
            }

            @Override
            public int idByIndex(final int index) {
                // Entry 1 maps to id 77, which the predicate below accepts.
                return index == 1 ? 77 : 0;
            }

            @Override
            public int size() {
                return 2;
            }
        };
        final List<Integer> found = new ArrayList<>();
        // 2 << 8 | 5 << 4 | 3 = 512 + 80 + 3 = 595: y in the high bits, then z, then x.
        ConnectedBlockShapes.forEachCandidate(palette, id -> id == 77, 0, 16, 0, 16, found::add);
        assertEquals(List.of(2 << 8 | 5 << 4 | 3), found);
        found.clear();
        // Moving the first lower bound from 0 to 4 puts the cell out of range.
        ConnectedBlockShapes.forEachCandidate(palette, id -> id == 77, 4, 16, 0, 16, found::add);
        assertEquals(List.of(), found);
    }

    @Test
    void fencesStairsAndKelpTakeTheirShapeFromTheirNeighbours() {
        // world::get returns null for any position not listed.
        final Map<BlockPosition, BlockState> world = Map.of(
            new BlockPosition(0, 0, -1), new BlockState("oak_fence", Map.of()),
            new BlockPosition(1, 0, 0), new BlockState("stone", Map.of()),
            new BlockPosition(0, 0, 1), new BlockState("nether_brick_fence", Map.of()),
            new BlockPosition(5, 0, -1), new BlockState("oak_stairs", Map.of("facing", "west", "half", "bottom")),
            new BlockPosition(9, 1, 0), new BlockState("kelp", Map.of())
        );
        // North (z -1) joins the oak fence, east joins the stone through the solid predicate,
        // south stays off for the nether brick fence, and west is empty.
        final BlockState fence = ConnectedBlockShapes.shape(new BlockPosition(0, 0, 0), new BlockState("oak_fence", Map.of()), world::get, state -> state.identifier().equals("stone"));
        assertEquals(Map.of("north", "true", "east", "true", "south", "false", "west", "false"), fence.properties());

        final BlockState stairs = new BlockState("oak_stairs", Map.of("facing", "north", "half", "bottom"));
        // The west-facing stair in front, to the north at z -1, makes this north-facing stair
        // outer_left.
        assertEquals("outer_left", ConnectedBlockShapes.shape(new BlockPosition(5, 0, 0), stairs, world::get, state -> false).properties().get("shape"));
        // A top-half stair beside a bottom-half one stays straight.
        assertEquals("straight", ConnectedBlockShapes.shape(new BlockPosition(5, 0, 0), stairs.withProperty("half", "top"), world::get, state -> false).properties().get("shape"));

        // Kelp with kelp above becomes kelp_plant.
        assertEquals("kelp_plant", ConnectedBlockShapes.shape(new BlockPosition(9, 0, 0), new BlockState("kelp", Map.of("age", "3")), world::get, state -> false).identifier());
    }

}
