/*
 * Tests that Bedrock primitive-shape packets become PrimitiveShapesMessage payloads on the
 * client's shape channel. Before each test the player is put in the overworld and the shape
 * channel is announced. The line helper builds the raw packet for one line shape with a chosen
 * lifetime. One test checks the shape as first shown. The other expires the shape and checks that
 * a tracker tick lists it as removed.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;

import net.draberia.viabedrock.api.model.PrimitiveShapesMessage;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.Dimension;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ScriptModuleMinecraft_ScriptPrimitiveShapeType;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;
import net.draberia.viabedrock.protocol.storage.PrimitiveShapeTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class PrimitiveShapePacketsTest {

    /**
     * A fresh session per test method; listen runs against it before each test.
     */
    private final TranslatorSession session = new TranslatorSession();

    /** The player is in the overworld and the client listens for shapes. */
    @BeforeEach
    void listen() {
        // The packet sets no dimension, so the tracker's overworld is the dimension the shape is
        // checked against.
        this.session.user.put(new ChunkTracker(this.session.user, Dimension.OVERWORLD));
        this.session.user.get(ChannelStorage.class).addChannels(List.of(PrimitiveShapesMessage.CHANNEL));
    }

    @Test
    void aLineFromTheServerIsDrawnByTheClient() {
        // A line from (1, 2, 3) to (4, 2, 3), red, shown for 5 seconds.
        assertFalse(this.session.user.transformClientbound(line(5F)));

        final ByteBuf payload = this.session.channel.readInbound();
        assertEquals(ClientboundPackets26_3.CUSTOM_PAYLOAD.getId(), Types.VAR_INT.readPrimitive(payload));
        assertEquals(PrimitiveShapesMessage.CHANNEL, Types.STRING.read(payload));
        final PrimitiveShapesMessage.Shape shown = PrimitiveShapesMessage.TYPE.read(payload).shown().getFirst();
        // Id 12 is kept, x is the start point's 1, and the colour passes through as 0xFFFF0000.
        assertEquals(List.of(12L, 1D, 0xFFFF0000), List.of(shown.id(), shown.x(), shown.argb()));
        // Line points are relative to the start: the start (1, 2, 3) gives (0, 0, 0) and the end
        // (4, 2, 3) minus (1, 2, 3) gives (3, 0, 0).
        assertArrayEquals(new float[] {0F, 0F, 0F, 3F, 0F, 0F}, shown.lines());
    }

    @Test
    void aLineThatRunsOutIsRemovedOnTheNextTick() {
        // A lifetime of 1E-6 seconds has run out by the next tick.
        assertFalse(this.session.user.transformClientbound(line(1E-6F)));
        // Consumes the shown-shape payload so the next read is the one the tick sends.
        this.session.payload(PrimitiveShapesMessage.CHANNEL, PrimitiveShapesMessage.TYPE);

        this.session.user.get(PrimitiveShapeTracker.class).tick();
        // The removal lists only the shape's id, 12.
        assertArrayEquals(new long[] {12L}, this.session.payload(PrimitiveShapesMessage.CHANNEL, PrimitiveShapesMessage.TYPE).removed());
    }

    /** Line shape 12 from (1, 2, 3) to (4, 2, 3), red, shown for these seconds. */
    private static ByteBuf line(final float seconds) {
        // Unlike the session's packet helper, this writes the Bedrock packet id itself as a Java
        // varint at the head of a plain buffer.
        final ByteBuf shapes = Unpooled.buffer();
        Types.VAR_INT.writePrimitive(shapes, ClientboundBedrockPackets.PRIMITIVE_SHAPES.getId());
        // One shape with id 12, then a true flag and the Line type byte.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(shapes, 1);
        BedrockTypes.UNSIGNED_VAR_LONG.write(shapes, 12L);
        shapes.writeBoolean(true).writeByte(ScriptModuleMinecraft_ScriptPrimitiveShapeType.Line.getValue());
        // Each optional field is a presence boolean followed by its value when true; this one is
        // the start position.
        BedrockTypes.POSITION_3F.write(shapes.writeBoolean(true), new Position3f(1F, 2F, 3F));
        shapes.writeBoolean(false).writeBoolean(false); // scale, rotation
        // The lifetime field is present and holds the given seconds.
        BedrockTypes.FLOAT_LE.write(shapes.writeBoolean(true), seconds);
        shapes.writeBoolean(false); // max render distance
        BedrockTypes.INT_LE.write(shapes.writeBoolean(true), 0xFFFF0000);
        shapes.writeBoolean(false).writeBoolean(false); // dimension, attached entity
        // A 4 comes next, then the line's end point (4, 2, 3).
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(shapes, 4);
        BedrockTypes.POSITION_3F.write(shapes, new Position3f(4F, 2F, 3F));
        return shapes;
    }
}
