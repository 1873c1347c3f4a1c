/*
 * Tests for the Bedrock Netty pipeline, using an embedded channel. BatchLengthCodec splits a
 * length-prefixed batch into packets and adds the length prefix back on outbound data. PacketCodec
 * is placed after it in the pipeline and rewrites each packet header. The tests feed raw bytes
 * into the channel and compare exactly what comes out.
 */
package net.draberia.viabedrock.netty;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.DecoderException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class BedrockPipelineCodecsTest {

    /**
     * Casts each int to a byte, so the tests can write values above 127 such as 0xAE.
     */
    private static byte[] bytes(final int... values) {
        final byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    void aBatchIsSplitIntoPacketsWithJavaIds() {
        final EmbeddedChannel channel = new EmbeddedChannel(new BatchLengthCodec(), new PacketCodec());
        // Two packets: TRIM_DATA (302) from sub-client 1 with one byte, and id 9 with two bytes.
        final int header = 302 | 1 << 10;
        // The header 302 | 1024 = 1326 becomes the varint bytes 0xAE and 0x0A. Each leading 3 is a
        // length that covers one packet's header and payload.
        channel.writeInbound(Unpooled.wrappedBuffer(bytes(3, header & 0x7F | 0x80, header >> 7, 0x2A, 3, 9, 1, 2)));

        // The sub-client bits are dropped: id 302 is written back as the varint 0xAE 0x02,
        // followed by the payload.
        assertArrayEquals(bytes(0xAE, 0x02, 0x2A), ByteBufUtil.getBytes((ByteBuf) channel.readInbound()));
        assertArrayEquals(bytes(9, 1, 2), ByteBufUtil.getBytes((ByteBuf) channel.readInbound()));
        assertNull(channel.readInbound());

        channel.writeOutbound(Unpooled.wrappedBuffer(bytes(0xAE, 0x02, 0x2A)));
        // On the way out, the codec adds the length of the 3-byte packet in front of it.
        assertArrayEquals(bytes(3, 0xAE, 0x02, 0x2A), ByteBufUtil.getBytes((ByteBuf) channel.readOutbound()));
    }

    @Test
    void aPacketLongerThanItsBatchIsRejected() {
        final EmbeddedChannel channel = new EmbeddedChannel(new BatchLengthCodec());
        // The prefix declares 5 bytes, but only 2 follow, so decoding fails.
        assertThrows(DecoderException.class, () -> channel.writeInbound(Unpooled.wrappedBuffer(bytes(5, 9, 1))));
    }

}
