package com.viaversion.viafabricplus.bedrock.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import net.minecraft.client.resources.model.cuboid.CuboidRotation;
import net.minecraft.core.Direction;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class BedrockBlockModelBoundsTest {

    private static JsonObject json(final String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * Extended bounds reach past the 0..16 block; without the flag vanilla reads the position,
     * and a value past 1024 fails the model.
     */
    @Test
    void extendedBoundsAreReadOnlyWhenFlaggedAndWithinLimits() {
        assertEquals(new Vector3f(-8, 0, 40), BedrockBlockModelBounds.position(json("{\"viabedrock_extended_bounds\":true,\"from\":[-8,0,40]}"), "from"));
        assertNull(BedrockBlockModelBounds.position(json("{\"from\":[-8,0,40]}"), "from"));
        assertThrows(JsonParseException.class, () -> BedrockBlockModelBounds.position(json("{\"viabedrock_extended_bounds\":true,\"to\":[0,2000,0]}"), "to"));
    }

    /**
     * The 3x3 transform is written row by row: a quarter turn that maps x onto y keeps that
     * meaning once it is a column-major matrix. Without a transform the parsed rotation stays.
     */
    @Test
    void elementTransformIsReadRowByRow() {
        final CuboidRotation parsed = new CuboidRotation(new Vector3f(8, 8, 8), new CuboidRotation.RotationValue(Direction.Axis.Y, 0), false, new Matrix4f());
        final CuboidRotation rotation = BedrockBlockModelBounds.rotation(json("{\"rotation\":{\"viabedrock_transform\":[0,-1,0, 1,0,0, 0,0,1]}}"), parsed);
        assertEquals(new Vector3f(0, 1, 0), rotation.transform().transformPosition(new Vector3f(1, 0, 0)));
        assertEquals(parsed.origin(), rotation.origin());
        assertSame(parsed, BedrockBlockModelBounds.rotation(json("{\"rotation\":{\"angle\":0}}"), parsed));
    }
}
