/*
 * Consumes Bedrock primitive shape packets locally: the rest of the packet body is parsed as a
 * shape list and applied to the PrimitiveShapeTracker, and nothing is forwarded.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.draberia.viabedrock.api.model.PrimitiveShape;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.storage.PrimitiveShapeTracker;

public final class PrimitiveShapePackets {

    private PrimitiveShapePackets() {
    }

    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.PRIMITIVE_SHAPES, null, wrapper -> {
            wrapper.cancel(); // No java equivalent

            // The raw bytes are wrapped in a buffer so PrimitiveShape.readList can parse them; the
            // release in finally frees it even when parsing throws.
            final ByteBuf remainingBytes = Unpooled.wrappedBuffer(wrapper.read(Types.REMAINING_BYTES));
            try {
                final PrimitiveShapeTracker shapeTracker = wrapper.user().get(PrimitiveShapeTracker.class);
                shapeTracker.apply(PrimitiveShape.readList(remainingBytes));
            } finally {
                remainingBytes.release();
            }
        });
    }

}
