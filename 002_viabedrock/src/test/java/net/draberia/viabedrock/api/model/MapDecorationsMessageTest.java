package net.draberia.viabedrock.api.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.Protocol;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;

import org.junit.jupiter.api.Test;

class MapDecorationsMessageTest {

    @Test
    void decorationsPayloadReachesTheClientAndReadsBack() {
        final EmbeddedChannel channel = new EmbeddedChannel();
        final UserConnection user = new UserConnection(channel);
        final MapDecorationsMessage message = new MapDecorationsMessage(7, List.of(new MapDecorationsMessage.Decoration(200, 0xFF336699)));

        // As the map packet handler does: the colours go to the client as a custom payload.
        final PacketWrapper payload = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
        payload.write(Types.STRING, MapDecorationsMessage.CHANNEL);
        payload.write(MapDecorationsMessage.TYPE, message);
        payload.send(Protocol.class);

        final ByteBuf packet = channel.readInbound();
        assertEquals(ClientboundPackets26_3.CUSTOM_PAYLOAD.getId(), Types.VAR_INT.readPrimitive(packet));
        assertEquals(MapDecorationsMessage.CHANNEL, Types.STRING.read(packet));
        assertEquals(message, MapDecorationsMessage.TYPE.read(packet));
        packet.release();
    }

    @Test
    void countBeyondThePayloadIsRejected() {
        final ByteBuf buffer = Unpooled.buffer();
        Types.VAR_INT.writePrimitive(buffer, 1);
        Types.VAR_INT.writePrimitive(buffer, 3); // three decorations announced, one present
        buffer.writeByte(1).writeInt(0);
        assertThrows(IllegalArgumentException.class, () -> MapDecorationsMessage.TYPE.read(buffer));
    }
}
