/*
 * Encodes a primitive shapes message with PrimitiveShapesPayload's codec, decodes it, and hands it
 * to BedrockPrimitiveShapes. The test then reads the lines that one collect pass leaves in the
 * gizmo collector. A later message that only lists a removed id empties the next frame. The
 * finally block calls clear so that shapes held by the static class do not carry into other tests.
 */
package com.viaversion.viafabricplus.bedrock.render.shapes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import io.netty.buffer.Unpooled;
import net.draberia.viabedrock.api.model.PrimitiveShapesMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class BedrockPrimitiveShapesTest {

    private static PrimitiveShapesMessage.Shape shape(final long id, final int attachedJavaId, final double x, final int argb, final float maxRenderDistance) {
        // The float array puts the line's ends at offsets (0,0,0) and (1,0,0) from the shape's
        // origin, so a shape at x = 1 draws from (1,2,3) to (2,2,3).
        return new PrimitiveShapesMessage.Shape(id, attachedJavaId, x, 2, 3, argb, maxRenderDistance, new float[]{0, 0, 0, 1, 0, 0});
    }

    private static List<Gizmos.Line> frame() {
        BedrockPrimitiveShapes.collect(0.0f);
        return Gizmos.withCollector().lines();
    }

    /**
     * Shapes arrive in the payload and are drawn as opaque lines from their origin; a shape
     * beyond its render distance is culled, and a removal takes a shape off the next frame.
     */
    @Test
    void receivedShapesAreDrawnUntilRemoved() {
        final Minecraft client = Minecraft.getInstance();
        // A client level is installed only for this test and set back to null in finally.
        client.level = new ClientLevel(new ClientPacketListener(client, null, null, null, new RegistryAccess()), Level.OVERWORLD, -64, 384, false);
        try {
            final RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), new RegistryAccess());
            PrimitiveShapesPayload.CODEC.encode(buffer, new PrimitiveShapesPayload(new PrimitiveShapesMessage(false, new long[0],
                    List.of(shape(1, -1, 1, 0x00FF0000, 0), shape(2, -1, 100, 0xFF00FF00, 10)))));
            BedrockPrimitiveShapes.accept(PrimitiveShapesPayload.CODEC.decode(buffer).message());

            // Shape 1's alpha-zero colour 0x00FF0000 comes out as 0xFFFF0000, so the line is drawn
            // opaque. Its render distance of 0 does not cull it, while shape 2 at x = 100 with a
            // distance of 10 is left out.
            assertEquals(List.of(new Gizmos.Line(new Vec3(1, 2, 3), new Vec3(2, 2, 3), 0xFFFF0000, BedrockPrimitiveShapes.LINE_WIDTH)), frame());
            // This message adds no shapes and removes id 1, the only shape left, so the next frame
            // has no lines.
            BedrockPrimitiveShapes.accept(new PrimitiveShapesMessage(false, new long[]{1}, List.of()));
            assertEquals(List.of(), frame());
        } finally {
            client.level = null;
            BedrockPrimitiveShapes.clear();
        }
    }

    /**
     * A shape attached to an entity that is not there has no origin and is skipped.
     */
    @Test
    void attachedShapeWithoutItsEntityHasNoOrigin() {
        // The entity lookup gives null for id 42, so origin returns null instead of a position.
        assertNull(BedrockPrimitiveShapes.origin(shape(3, 42, 0, 0, 0), id -> null, 0.0f));
    }
}
