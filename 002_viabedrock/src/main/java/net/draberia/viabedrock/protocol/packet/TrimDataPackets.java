/*
 * Consumes the Bedrock trim data packet without forwarding it and stores the parsed armour-trim
 * patterns and materials on the connection as a TrimDataStorage. The packet's remaining bytes are
 * parsed by read from a plain buffer.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.storage.TrimDataStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public final class TrimDataPackets {

    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(
            ClientboundBedrockPackets.TRIM_DATA,
            null,
            wrapper -> {
                wrapper.cancel();
                // The whole payload is taken as remaining bytes and parsed separately, so read
                // works on a plain ByteBuf.
                wrapper.user().put(read(Unpooled.wrappedBuffer(wrapper.read(Types.REMAINING_BYTES))));
            }
        );
    }

    /**
     * Layout is an unsigned varint count of patterns with two strings each, then a count of
     * materials with three strings each. Each string is read into a local before the constructor
     * call to keep the read order explicit, and a zero count gives an empty list.
     */
    static TrimDataStorage read(final ByteBuf buffer) {
        final int patterns = BedrockTypes.UNSIGNED_VAR_INT.read(buffer);
        final List<TrimDataStorage.Pattern> parsedPatterns = new ArrayList<>();
        for (int i = 0; i < patterns; i++) {
            final String itemId = BedrockTypes.STRING.read(buffer);
            parsedPatterns.add(new TrimDataStorage.Pattern(itemId, BedrockTypes.STRING.read(buffer)));
        }

        final int materials = BedrockTypes.UNSIGNED_VAR_INT.read(buffer);
        final List<TrimDataStorage.Material> parsedMaterials = new ArrayList<>();
        for (int i = 0; i < materials; i++) {
            final String materialId = BedrockTypes.STRING.read(buffer);
            final String name = BedrockTypes.STRING.read(buffer);
            parsedMaterials.add(new TrimDataStorage.Material(materialId, name, BedrockTypes.STRING.read(buffer)));
        }

        return new TrimDataStorage(parsedPatterns, parsedMaterials);
    }

    private TrimDataPackets() {
    }
}
