package net.draberia.viabedrock.netty;

import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageCodec;

import java.util.List;

import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Turns the header of a Bedrock packet into the var-int packet id the translation reads, and back.
 * The header is an unsigned var-int holding the packet id in its low 10 bits, followed by the
 * sender and target sub-client ids in two bits each.
 */
public class PacketCodec extends MessageToMessageCodec<ByteBuf, ByteBuf> {

    private static final int PACKET_ID_MASK = 0x3FF;

    @Override
    protected void encode(final ChannelHandlerContext ctx, final ByteBuf packet, final List<Object> out) {
        final int packetId = Types.VAR_INT.readPrimitive(packet);
        final ByteBuf bedrock = ctx.alloc().buffer(packet.readableBytes() + 2);
        // Sent from and to the main client, so both sub-client ids are 0.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(bedrock, packetId & PACKET_ID_MASK);
        bedrock.writeBytes(packet);
        out.add(bedrock);
    }

    @Override
    protected void decode(final ChannelHandlerContext ctx, final ByteBuf packet, final List<Object> out) {
        final int header = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(packet);
        final ByteBuf java = ctx.alloc().buffer(packet.readableBytes() + 2);
        Types.VAR_INT.writePrimitive(java, header & PACKET_ID_MASK);
        java.writeBytes(packet);
        out.add(java);
    }

}
