package net.draberia.viabedrock.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.MessageToMessageCodec;

import java.util.List;

import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Splits a Bedrock batch into its packets, each of which is prefixed with its length as an
 * unsigned var-int, and prefixes each outgoing packet with its length.
 */
public class BatchLengthCodec extends MessageToMessageCodec<ByteBuf, ByteBuf> {

    @Override
    protected void encode(final ChannelHandlerContext ctx, final ByteBuf packet, final List<Object> out) {
        final ByteBuf framed = ctx.alloc().buffer(packet.readableBytes() + 5);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(framed, packet.readableBytes());
        framed.writeBytes(packet);
        out.add(framed);
    }

    @Override
    protected void decode(final ChannelHandlerContext ctx, final ByteBuf batch, final List<Object> out) {
        while (batch.isReadable()) {
            final int length = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(batch);
            if (length < 0 || length > batch.readableBytes()) {
                throw new CorruptedFrameException("Packet length " + Integer.toUnsignedString(length) + " exceeds the " + batch.readableBytes() + " bytes left in the batch");
            }
            out.add(batch.readRetainedSlice(length));
        }
    }

}
