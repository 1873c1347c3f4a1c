/*
 * Checks the Bedrock skin wire type in two ways. A skin written field by field, in the order
 * BedrockTypes.SKIN reads it, must decode to the expected SkinData and encode back to the very
 * same bytes. An image whose byte length disagrees with its size must be rejected. Every image on
 * the wire is a little-endian width and height, an unsigned VarInt byte length, then the RGBA
 * bytes.
 */
package net.draberia.viabedrock.protocol.types;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.List;

import net.draberia.viabedrock.protocol.model.SkinData;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SkinTypeTest {

    @Test
    void serializedSkinReadsAndWritesTheSameBytes() {
        final ByteBuf wire = Unpooled.buffer();
        BedrockTypes.STRING.write(wire, "Custom");
        BedrockTypes.STRING.write(wire, "playfab");
        BedrockTypes.STRING.write(wire, "{\"geometry\":{\"default\":\"geometry.humanoid.customSlim\"}}");
        // The skin image is 1x1, and its bytes are read as RGBA. So 11 22 33 44 becomes the ARGB
        // int 0x44112233 checked below.
        image(wire, 0x11, 0x22, 0x33, 0x44);
        // One animation follows: its image, its type 1 and its frame count 2.0.
        wire.writeIntLE(1);
        image(wire, 0x01, 0x02, 0x03, 0xFF);
        wire.writeIntLE(1);
        wire.writeFloatLE(2F);
        wire.writeIntLE(0);
        // A cape image of width 0, height 0 and byte length 0 reads as a null capeData, and
        // writing it out must give these same zeros.
        wire.writeIntLE(0).writeIntLE(0);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(wire, 0);
        BedrockTypes.STRING.write(wire, "");
        BedrockTypes.STRING.write(wire, "1.0.0");
        BedrockTypes.STRING.write(wire, "");
        BedrockTypes.STRING.write(wire, "");
        BedrockTypes.STRING.write(wire, "Custom#1");
        BedrockTypes.STRING.write(wire, "slim");
        BedrockTypes.STRING.write(wire, "#0");
        // One piece entry of five fields.
        wire.writeIntLE(1);
        BedrockTypes.STRING.write(wire, "piece");
        BedrockTypes.STRING.write(wire, "persona_eyes");
        BedrockTypes.STRING.write(wire, "pack");
        wire.writeBoolean(true);
        BedrockTypes.STRING.write(wire, "product");
        // One tint entry, for persona_eyes, holding one colour.
        wire.writeIntLE(1);
        BedrockTypes.STRING.write(wire, "persona_eyes");
        wire.writeIntLE(1);
        BedrockTypes.STRING.write(wire, "#ff0000");
        // Of these five flags the test checks that premium and primaryUser read true, and that
        // persona and overridingPlayerAppearance read false.
        wire.writeBoolean(true).writeBoolean(false).writeBoolean(false).writeBoolean(true).writeBoolean(false);
        // ByteBufUtil.getBytes copies the readable bytes without moving the reader index, so
        // SKIN.read still sees the whole buffer.
        final byte[] bytes = ByteBufUtil.getBytes(wire);

        final SkinData skin = BedrockTypes.SKIN.read(wire);
        // Nothing may be left over, which proves every written field was consumed.
        assertFalse(wire.isReadable());
        assertEquals("playfab", skin.playFabId());
        assertEquals(0x44112233, skin.skinData().getRGB(0, 0));
        assertNull(skin.capeData());
        assertEquals(1, skin.animations().getFirst().type());
        assertEquals(2F, skin.animations().getFirst().frames());
        assertEquals("slim", skin.armSize());
        assertEquals(List.of("#ff0000"), skin.tintColors().getFirst().colors());
        assertTrue(skin.premium() && skin.primaryUser() && !skin.persona() && !skin.overridingPlayerAppearance());

        final ByteBuf written = Unpooled.buffer();
        BedrockTypes.SKIN.write(written, skin);
        // The round trip must be byte-exact, including the null cape.
        assertArrayEquals(bytes, ByteBufUtil.getBytes(written));
    }

    @Test
    void imageBytesMustMatchItsSize() {
        final ByteBuf wire = Unpooled.buffer();
        BedrockTypes.STRING.write(wire, "Custom");
        BedrockTypes.STRING.write(wire, "");
        BedrockTypes.STRING.write(wire, "");
        // A 2x2 image needs 2 * 2 * 4 = 16 bytes, but only 4 are declared and written. Reading
        // must therefore throw a DecoderException.
        wire.writeIntLE(2).writeIntLE(2);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(wire, 4);
        wire.writeInt(0);

        assertThrows(DecoderException.class, () -> BedrockTypes.SKIN.read(wire));
    }

    /**
     * Writes a 1x1 image whose single pixel's bytes are r, g, b, a in that order.
     */
    private static void image(final ByteBuf wire, final int r, final int g, final int b, final int a) {
        wire.writeIntLE(1).writeIntLE(1);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(wire, 4);
        wire.writeByte(r).writeByte(g).writeByte(b).writeByte(a);
    }

}
