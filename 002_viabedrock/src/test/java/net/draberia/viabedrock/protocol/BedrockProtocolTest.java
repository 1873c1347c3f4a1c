/*
 * Drives a freshly built BedrockProtocol through a TranslatorSession's UserConnection with
 * hand-written packet bytes. A test can feed the clientbound side with Bedrock packets or the
 * serverbound side with Java packets, then inspect the storages the protocol put on the
 * connection. Each packet starts with its VAR_INT id followed by the body in the order the handler
 * reads it. A false return from transformClientbound or transformServerbound means the packet was
 * consumed and not passed on.
 */
package net.draberia.viabedrock.protocol;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.List;

import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.TrimDataStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BedrockProtocolTest {

    /**
     * Rebuilt by connect before every test, so storages such as TrimDataStorage never carry over
     * from one test to the next.
     */
    private UserConnection user;

    @BeforeEach
    void connect() {
        this.user = new TranslatorSession().user;
    }

    @Test
    void trimDataFromTheServerIsKeptOnTheConnection() {
        final ByteBuf packet = Unpooled.buffer();
        // The body is a count of patterns, each with an item name and a pattern id, then a count
        // of materials, each with a material id, a color string and an item name; the assertions
        // below read the strings back in that order.
        Types.VAR_INT.writePrimitive(packet, ClientboundBedrockPackets.TRIM_DATA.getId());
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(packet, 1);
        BedrockTypes.STRING.write(packet, "minecraft:coast_armor_trim_smithing_template");
        BedrockTypes.STRING.write(packet, "coast");
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(packet, 1);
        BedrockTypes.STRING.write(packet, "gold");
        BedrockTypes.STRING.write(packet, "§p");
        BedrockTypes.STRING.write(packet, "minecraft:gold_ingot");

        // The packet has no Java counterpart, so nothing reaches the client.
        assertFalse(this.user.transformClientbound(packet));
        final TrimDataStorage trims = this.user.get(TrimDataStorage.class);
        // Pattern records compare by value, so one pattern built from the same two strings must
        // equal the stored list.
        assertEquals(List.of(new TrimDataStorage.Pattern("minecraft:coast_armor_trim_smithing_template", "coast")), trims.patterns());
        assertEquals("minecraft:gold_ingot", trims.material("gold").orElseThrow().itemName());
    }

    @Test
    void truncatedTrimDataFailsWithoutStoring() {
        final ByteBuf packet = Unpooled.buffer();
        Types.VAR_INT.writePrimitive(packet, ClientboundBedrockPackets.TRIM_DATA.getId());
        // The count promises two patterns, but only one item name follows, so the reader runs out
        // of bytes partway through.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(packet, 2);
        BedrockTypes.STRING.write(packet, "minecraft:coast_armor_trim_smithing_template");

        assertThrows(RuntimeException.class, () -> this.user.transformClientbound(packet));
        // The read fails before anything is stored, so no partial TrimDataStorage is left on the
        // connection.
        assertFalse(this.user.has(TrimDataStorage.class));
    }

    @Test
    void channelsTheClientRegistersAreKnownUntilUnregistered() {
        // Channel names are joined with NUL, as in a register payload, and one payload can
        // register several at once.
        assertFalse(this.user.transformServerbound(channelPacket("minecraft:register", "viabedrock:fog\0viabedrock:locator_bar_v1")));
        final ChannelStorage channels = this.user.get(ChannelStorage.class);
        assertTrue(channels.hasChannel("viabedrock:fog"));
        assertTrue(channels.hasChannel("viabedrock:locator_bar_v1"));

        // Unregistering removes only the named channel; the same ChannelStorage object reflects
        // both changes.
        assertFalse(this.user.transformServerbound(channelPacket("minecraft:unregister", "viabedrock:fog")));
        assertFalse(channels.hasChannel("viabedrock:fog"));
        assertTrue(channels.hasChannel("viabedrock:locator_bar_v1"));
    }

    @Test
    void packetsNoHandlerTakesAreDroppedBothWays() {
        final ByteBuf animate = TranslatorSession.packet(44); // ANIMATE, whose id is the Java keep-alive's
        animate.writeByte(1).writeByte(1);
        // No clientbound handler claims this id, so the translator drops the packet instead of
        // handing the client a malformed keep-alive.
        assertFalse(this.user.transformClientbound(animate));
        final ByteBuf keepAlive = TranslatorSession.packet(0x1C); // the Java keep-alive
        keepAlive.writeLong(1L);
        // The same holds in the serverbound direction: a Java packet with no handler is dropped
        // rather than forwarded to the Bedrock server.
        assertFalse(this.user.transformServerbound(keepAlive));
    }

    /**
     * Builds a serverbound CUSTOM_PAYLOAD on the given channel. The names are written as raw UTF-8
     * with no length prefix, so they fill the rest of the packet.
     */
    private static ByteBuf channelPacket(final String channel, final String names) {
        final ByteBuf packet = Unpooled.buffer();
        Types.VAR_INT.writePrimitive(packet, ServerboundPackets26_3.CUSTOM_PAYLOAD.getId());
        Types.STRING.write(packet, channel);
        packet.writeBytes(names.getBytes(StandardCharsets.UTF_8));
        return packet;
    }

}
