/*
 * Builds a LAN world advertisement byte by byte and wraps it as hex text in an encrypted NetherNet
 * discovery response. It then checks that BedrockLanDiscovery decodes the response into a
 * BedrockLanWorld, or drops the advertisement when the world cannot be joined.
 */
package com.viaversion.viafabricplus.bedrock.lan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import org.cloudburstmc.netty.channel.nethernet.NetherNetConstants;
import org.junit.jupiter.api.Test;

class BedrockLanDiscoveryTest {
    private static final InetSocketAddress RESPONDER = InetSocketAddress.createUnresolved("192.168.0.7", 7551);

    /**
     * Writes a string with a one-byte length prefix, so the UTF-8 form must stay within what one
     * byte can count.
     */
    private static void string(final ByteBuf data, final String value) {
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        data.writeByte(bytes.length).writeBytes(bytes);
    }

    /**
     * ZigZag-encodes the value, then writes it seven bits per byte with the high bit marking that
     * more bytes follow. For 2225 the encoded 4450 becomes the bytes 0xE2 then 0x22.
     */
    private static void zigZag(final ByteBuf data, final int value) {
        int encoded = value << 1 ^ value >> 31;
        while ((encoded & ~0x7F) != 0) {
            data.writeByte(encoded & 0x7F | 0x80);
            encoded >>>= 7;
        }
        data.writeByte(encoded);
    }

    /**
     * Fields go in the order the reader takes them. First comes the message of the day, which
     * becomes the world name when levelName is blank, then the number later passed to
     * compatible(), the version string, the level name, the player count and the maximum of 8.
     */
    private static byte[] advertisement(final String levelName, final int players, final boolean onlineAuth, final boolean selfSignedAuth) {
        final ByteBuf data = Unpooled.buffer();
        data.writeByte(7);
        string(data, "Steve's world");
        zigZag(data, 2225);
        string(data, "1.26.60");
        string(data, levelName);
        zigZag(data, players);
        zigZag(data, 8);
        zigZag(data, 0);
        // The last two flags are the sign-in modes the world accepts, in the order they appear in
        // BedrockLanWorld.
        data.writeBoolean(false).writeBoolean(false).writeBoolean(onlineAuth).writeBoolean(selfSignedAuth);
        string(data, "");
        zigZag(data, 0);
        final byte[] bytes = new byte[data.readableBytes()];
        data.readBytes(bytes);
        return bytes;
    }

    /**
     * An encrypted discovery answer decodes into the world it advertises, its name falling back
     * to the message of the day when the level name is blank.
     */
    @Test
    void discoveryAnswerDecodesIntoItsWorld() throws Exception {
        final byte[] hex = HexFormat.of().formatHex(advertisement(" ", 3, true, false)).getBytes(StandardCharsets.US_ASCII);
        final ByteBuf response = Unpooled.buffer();
        // The frame holds a little-endian short, the id 42 that ends up in the world record, eight
        // zero bytes, then the hex text's length and the text itself.
        response.writeShortLE(1).writeLongLE(42L).writeZero(8).writeIntLE(hex.length).writeBytes(hex);
        final byte[] packet = NetherNetConstants.encryptDiscoveryPacket(response);

        final BedrockLanWorld world = BedrockLanDiscovery.readNetherNetResponse(packet, packet.length, RESPONDER);
        // The blank level name of one space falls back to the message-of-the-day string.
        assertEquals(new BedrockLanWorld(RESPONDER, 42L, "Steve's world", "1.26.60", 2225, 3, 8, true, false, null), world);
        assertTrue(world.compatible(2225));
    }

    /**
     * A world that takes no sign-in mode, or claims more players than it holds, is not listed.
     */
    @Test
    void advertisementsThatCannotBeJoinedAreDropped() {
        assertNull(BedrockLanDiscovery.readNetherNetAdvertisement(advertisement("Level", 3, false, false), 42L, RESPONDER));
        // Nine players against a maximum of eight drops the world, even though both sign-in modes
        // are offered.
        assertNull(BedrockLanDiscovery.readNetherNetAdvertisement(advertisement("Level", 9, true, true), 42L, RESPONDER));
    }
}
