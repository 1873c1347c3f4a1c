/*
 * Checks the plugin-channel codecs by writing a value with its Type and reading it back through
 * the same Type, expecting an equal value. Every round trip goes through the roundTrip helper,
 * which owns its buffer and releases it after the read. Some tests also check what a reader
 * refuses: a byte left over after a settings form, and a line array that does not split into
 * six-float segments, both raise IllegalArgumentException. The primitive-shape test follows the
 * data end to end: a hand-built Bedrock PRIMITIVE_SHAPES entry is parsed by
 * PrimitiveShape.readList, turned into line floats by PrimitiveShapeGeometry and sent on in a
 * PrimitiveShapesMessage.
 */
package net.draberia.viabedrock.api.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.GlobalBlockPosition;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ScriptModuleMinecraft_ScriptPrimitiveShapeType;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import net.draberia.viabedrock.protocol.types.entitydata.EntityDataTypesBedrock;

import org.junit.jupiter.api.Test;

/**
 * The plugin-channel payloads between the translator and the client: each is written by its own
 * type and read back whole.
 */
class ChannelCodecsTest {

    /**
     * Writes the value into a fresh heap buffer and reads it back from the same buffer, so the
     * reader starts at the first written byte. Bytes the reader leaves unread are not checked
     * here. The buffer is released after the read, and the test then compares only the returned
     * object.
     */
    private static <T> T roundTrip(final Type<T> type, final T value) {
        final ByteBuf buffer = Unpooled.buffer();
        type.write(buffer, value);
        final T read = type.read(buffer);
        buffer.release();
        return read;
    }

    @Test
    void chunkColumnStateReadsBack() {
        // 70000 does not fit in 16 bits, and -3 is negative, so the equality catches a field that
        // is too narrow or unsigned.
        final ChunkColumnState state = new ChunkColumnState(-3, 70000, true);
        assertEquals(state, roundTrip(ChunkColumnState.TYPE, state));
    }

    @Test
    void hoveredActorReadsBack() {
        // Negative and fractional floats check that the coordinates come back bit for bit.
        final HoveredActor actor = new HoveredActor(42, 1.5F, -64F, 0.25F);
        assertEquals(actor, roundTrip(HoveredActor.TYPE, actor));
    }

    @Test
    void lastDeathLocationFromActorDataReadsBack() {
        // The three entries stand for a block position, an int of 1 and a byte of 1; fromActorData
        // builds the location from them.
        final LastDeathLocation location = LastDeathLocation.fromActorData(
            new EntityData(0, EntityDataTypesBedrock.BLOCK_POSITION, new BlockPosition(10, -5, 3)),
            new EntityData(1, EntityDataTypesBedrock.INT, 1),
            new EntityData(2, EntityDataTypesBedrock.BYTE, (byte) 1)
        );
        // The int 1 gives the nether dimension name, and the block position is carried over
        // unchanged.
        assertEquals(new GlobalBlockPosition("minecraft:the_nether", 10, -5, 3), location.position());
        assertEquals(location, roundTrip(LastDeathLocation.TYPE, location));
        // hasDied counts by its low byte only.
        assertEquals(LastDeathLocation.NONE, LastDeathLocation.fromActorData(
            new EntityData(0, EntityDataTypesBedrock.BLOCK_POSITION, new BlockPosition(10, -5, 3)),
            new EntityData(1, EntityDataTypesBedrock.INT, 1),
            new EntityData(2, EntityDataTypesBedrock.INT, 256)
        ));
    }

    @Test
    void serverSettingsFormReadsBackAndRejectsTrailingBytes() {
        // The non-ASCII é checks that the text survives the string encoding unchanged.
        final ServerSettingsFormMessage form = new ServerSettingsFormMessage(2, 17, "{\"type\":\"custom_form\",\"title\":\"é\"}");
        assertEquals(form, roundTrip(ServerSettingsFormMessage.TYPE, form));

        final ByteBuf buffer = Unpooled.buffer();
        ServerSettingsFormMessage.TYPE.write(buffer, form);
        // A single extra zero byte after a complete form is enough for read to throw, so the
        // reader needs the buffer to end exactly where the form ends.
        buffer.writeByte(0);
        assertThrows(IllegalArgumentException.class, () -> ServerSettingsFormMessage.TYPE.read(buffer));
    }

    @Test
    void commandMinecartEditReadsBack() {
        final CommandMinecartEdit edit = new CommandMinecartEdit(9, "say hi", true, 20, false);
        assertEquals(edit, roundTrip(CommandMinecartEdit.TYPE, edit));
    }

    @Test
    void cauldronLiquidKindsReadBack() {
        final BlockPosition position = new BlockPosition(1, 64, -2);
        // Water, dye with an ARGB colour, and potion with an id and a flag are separate kinds.
        // Each must come back equal to what went in.
        assertEquals(CauldronLiquidMessage.water(position), roundTrip(CauldronLiquidMessage.TYPE, CauldronLiquidMessage.water(position)));
        assertEquals(CauldronLiquidMessage.dye(position, 0xFF123456), roundTrip(CauldronLiquidMessage.TYPE, CauldronLiquidMessage.dye(position, 0xFF123456)));
        assertEquals(CauldronLiquidMessage.potion(position, "minecraft:swiftness", true),
            roundTrip(CauldronLiquidMessage.TYPE, CauldronLiquidMessage.potion(position, "minecraft:swiftness", true)));
    }

    @Test
    void bossBarTintsReadBack() {
        // One bar keyed by UUID with a colour; the list form is what gets round-tripped.
        final NativeBossBarTints tints = new NativeBossBarTints(List.of(new NativeBossBarTints.Bar(new UUID(1L, 2L), 0xFF0000)));
        assertEquals(tints, roundTrip(NativeBossBarTints.TYPE, tints));
    }

    @Test
    void structureBlockSettingsReadBackAndApplyToTheTag() {
        // The message carries a position, two booleans, two ints and a float.
        final StructureBlockSettings settings = new StructureBlockSettings(new BlockPosition(4, 5, 6), true, 1, 2, 0.5F, true);
        assertEquals(settings, roundTrip(StructureBlockSettings.TYPE, settings));

        final CompoundTag tag = new CompoundTag();
        // applyTo writes exactly five keys: the two booleans as bytes (removeBlocks and
        // WATERLOG_KEY), redstoneSaveMode as an int, animationMode as a byte and animationSeconds
        // as a float. The position is not written, or the tag equality would fail.
        settings.applyTo(tag);
        final CompoundTag expected = new CompoundTag();
        expected.putByte("removeBlocks", (byte) 1);
        expected.putInt("redstoneSaveMode", 1);
        expected.putByte("animationMode", (byte) 2);
        expected.putFloat("animationSeconds", 0.5F);
        expected.putByte(StructureBlockSettings.WATERLOG_KEY, (byte) 1);
        assertEquals(expected, tag);
    }

    @Test
    void fogStateReadsBack() {
        // The water distance holds a transition to a second distance with its own colour, so the
        // codec has to handle a distance nested inside a distance.
        final FogState.Distance water = new FogState.Distance(0F, 0.5F, 0x3366FF, true,
            new FogState.Transition(new FogState.Distance(2F, 8F, 0x102030, false), 0.1F, 1F, 0.5F, 3F));
        // The state has three parts: an ordered list of layers, a layer for each biome id, and a
        // distance for each medium name.
        final FogState state = new FogState(
            List.of(new FogState.Layer("minecraft:fog_default", Map.of("air", new FogState.Distance(16F, 96F, 0xABCDEF, false)))),
            Map.of("minecraft:swamp", new FogState.Layer("minecraft:fog_swamp", Map.of("water", water))),
            Map.of("lava", new FogState.Distance(0F, 1F, 0xFF0000, false))
        );
        assertEquals(state, roundTrip(FogState.TYPE, state));
    }

    @Test
    void actorStateReadsBackOnThePreferredChannel() {
        final NativeActorMessage.Snapshot snapshot = new NativeActorMessage.Snapshot(new UUID(3L, 4L), new UUID(5L, 6L), false, 77L,
            "minecraft:villager_v2", "Bob", 1.25F, Set.of(ActorFlags.BABY, ActorFlags.SNEAKING), 3, 1, 0x00FF00,
            Map.of("minecraft:climate_variant", "warm", "minecraft:ready", true), 99L, -1L,
            Map.of(ActorDataIds.VARIANT, 7), new NativeActorMessage.Colors(1, 14), Map.of(ActorDataIds.STRUCTURAL_INTEGRITY, (short) 4));
        // preferredChannel is given a predicate over channel names. With both channels accepted it
        // picks DATA_CHANNEL, and type(channel) supplies the codec for that channel.
        final String channel = NativeActorMessage.preferredChannel(Set.of(NativeActorMessage.CHANNEL, NativeActorMessage.DATA_CHANNEL)::contains);
        assertEquals(NativeActorMessage.DATA_CHANNEL, channel);
        assertEquals(snapshot, roundTrip(NativeActorMessage.type(channel), snapshot));

        final NativeActorMessage.Remove remove = new NativeActorMessage.Remove(new UUID(3L, 4L), new UUID(5L, 6L), true);
        // Remove goes through the default TYPE and carries two UUIDs and a flag.
        assertEquals(remove, roundTrip(NativeActorMessage.TYPE, remove));
        // A newer revision needs the fields an older snapshot lacks.
        final NativeActorMessage.Snapshot old = new NativeActorMessage.Snapshot(new UUID(3L, 4L), new UUID(5L, 6L), false, 77L,
            "minecraft:pig", "", 1F, Set.of(), 0, 0, null, Map.of());
        // The snapshot built from the 12-argument constructor is refused by CURRENT_TYPE with
        // IllegalArgumentException rather than written.
        assertThrows(IllegalArgumentException.class, () -> NativeActorMessage.CURRENT_TYPE.write(Unpooled.buffer(), old));
    }

    @Test
    void bedrockPrimitiveShapeBecomesLinesOnTheChannel() {
        // One Bedrock PRIMITIVE_SHAPES entry: a line from (1, 2, 3) to (4, 2, 3), shown for 5 seconds.
        final ByteBuf bedrock = Unpooled.buffer();
        // The entry is built by hand in the order the reader expects: entry count, shape id, then
        // for each optional field a boolean presence flag, followed by its value when the flag is
        // true.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(bedrock, 1);
        BedrockTypes.UNSIGNED_VAR_LONG.write(bedrock, 12L);
        bedrock.writeBoolean(true).writeByte(ScriptModuleMinecraft_ScriptPrimitiveShapeType.Line.getValue());
        BedrockTypes.POSITION_3F.write(bedrock.writeBoolean(true), new Position3f(1F, 2F, 3F));
        bedrock.writeBoolean(false); // scale
        bedrock.writeBoolean(false); // rotation
        BedrockTypes.FLOAT_LE.write(bedrock.writeBoolean(true), 5F);
        bedrock.writeBoolean(false); // max render distance
        // The colour 0xFFFF0000 written here comes out unchanged as argb on the channel message.
        BedrockTypes.INT_LE.write(bedrock.writeBoolean(true), 0xFFFF0000);
        bedrock.writeBoolean(false); // dimension
        bedrock.writeBoolean(false); // attached entity
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(bedrock, 4);
        BedrockTypes.POSITION_3F.write(bedrock, new Position3f(4F, 2F, 3F));

        final List<PrimitiveShape> shapes = PrimitiveShape.readList(bedrock);
        assertEquals(1, shapes.size());
        final PrimitiveShape shape = shapes.getFirst();
        assertEquals(ScriptModuleMinecraft_ScriptPrimitiveShapeType.Line, shape.type());
        assertEquals(5F, shape.timeLeft());
        assertNull(shape.scale());
        // The dimension flag was false, yet visibleIn(2) holds.
        assertTrue(shape.visibleIn(2));
        final float[] lines = PrimitiveShapeGeometry.lines(shape);
        // The segment is relative to the shape's position (1, 2, 3). The end (4, 2, 3) becomes (3,
        // 0, 0), giving one segment of six floats.
        assertArrayEquals(new float[] {0F, 0F, 0F, 3F, 0F, 0F}, lines);

        // The origin travels as doubles (1, 2, 3) while the line floats stay relative. Id 3 is
        // listed as removed.
        final PrimitiveShapesMessage message = new PrimitiveShapesMessage(false, new long[] {3L},
            List.of(new PrimitiveShapesMessage.Shape(12L, -1, 1D, 2D, 3D, shape.color(), 64F, lines)));
        final PrimitiveShapesMessage read = roundTrip(PrimitiveShapesMessage.TYPE, message);
        assertArrayEquals(new long[] {3L}, read.removed());
        final PrimitiveShapesMessage.Shape shown = read.shown().getFirst();
        assertEquals(0xFFFF0000, shown.argb());
        assertEquals(3D, shown.z());
        assertArrayEquals(lines, shown.lines());
    }

    @Test
    void primitiveShapeLinesMustComeInWholeSegments() {
        final ByteBuf buffer = Unpooled.buffer();
        // The message is built by hand: flag false, zero removed ids, one shape with id 1, varint
        // -1, three doubles, an int and a float, then a float count of 4.
        buffer.writeBoolean(false);
        Types.VAR_INT.writePrimitive(buffer, 0);
        Types.VAR_INT.writePrimitive(buffer, 1);
        buffer.writeLong(1L);
        Types.VAR_INT.writePrimitive(buffer, -1);
        buffer.writeDouble(0D).writeDouble(0D).writeDouble(0D).writeInt(0).writeFloat(0F);
        Types.VAR_INT.writePrimitive(buffer, 4); // four floats: not a whole line
        // The sixteen zero bytes are the four announced floats. The count is therefore satisfied,
        // and only the whole-segment rule can fail.
        buffer.writeZero(16);
        assertThrows(IllegalArgumentException.class, () -> PrimitiveShapesMessage.TYPE.read(buffer));
    }

}
