/*
 * Drives a session through a resource pack stack, then registers one custom block and checks what
 * follows: the block gets the first free carrier state, a second pack is pushed under a new URL,
 * and that pack, fetched back from the local pack server, lists the carrier and holds a model for
 * it. pushedUrl drains client-bound packets until it meets a pack push and returns its URL, so
 * each call sees only pushes sent after the previous one.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.ZipContent;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.model.BlockProperties;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.Test;

import static net.draberia.viabedrock.protocol.TranslatorSession.packet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CustomBlockPacksTest {

    /**
     * The first free carrier: the first note block state (harp, note 0, powered), which no Bedrock
     * state maps to.
     */
    private static final int CARRIER = 581;

    /**
     * Each test instance gets its own session; user below is that session's connection, so both
     * refer to the same translator state.
     */
    private final TranslatorSession session = new TranslatorSession();
    private final UserConnection user = this.session.user;

    @Test
    void aCustomBlockGetsACarrierAndItsModelReachesTheClientInTheNextPack() throws Exception {
        // A stack with the boolean off, a zero count and the version string 1.21.50; translating
        // it makes the session push its first pack, whose URL is kept to compare with the later
        // one.
        final ByteBuf stack = packet(ClientboundBedrockPackets.RESOURCE_PACK_STACK.getId());
        stack.writeBoolean(false);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(stack, 0);
        BedrockTypes.STRING.write(stack, "1.21.50");
        // false means the packet is not passed on in place, so the push is read from the session's
        // channel by pushedUrl.
        assertFalse(this.user.transformClientbound(stack));
        final String first = this.pushedUrl();

        // A full block whose texture no pack has: it shows the missing tile.
        final CompoundTag components = new CompoundTag();
        // The components hold only material_instances, whose * entry names the texture ruby.
        final CompoundTag materials = new CompoundTag();
        final CompoundTag all = new CompoundTag();
        all.putString("texture", "ruby");
        materials.put("*", all);
        components.put("minecraft:material_instances", materials);
        final CompoundTag properties = new CompoundTag();
        properties.put("components", components);
        // customBlocks maps each block identifier to the Java state chosen as its carrier, and
        // here also causes a rebuilt pack to be pushed, read next.
        final Map<String, Integer> carriers = ResourcePackPackets.customBlocks(this.user, List.of(new BlockProperties("test:ruby", properties)));

        assertEquals(Map.of("test:ruby", CARRIER), carriers);
        final String second = this.pushedUrl();
        // The second push must name a different URL than the first.
        assertFalse(second.equals(first));
        // The pack is fetched from the local pack server by the pushed URL and opened as a zip.
        final Content pack = new ZipContent(ViaBedrock.startResourcePackServer().getServedPack(second).bytes());
        // A substring check: custom_blocks.json must mention 581 somewhere, without being parsed.
        assertTrue(pack.getString("assets/viabedrock/custom_blocks.json").contains(String.valueOf(CARRIER)));
        final JsonObject model = pack.getJson("assets/viabedrock/models/block/custom/slot_" + CARRIER + ".json");
        // The carrier's model is named slot_581; since no pack supplies ruby, its textures must
        // not reference any path under slot_581/.
        assertFalse(model.getAsJsonObject("textures").toString().contains("slot_" + CARRIER + "/"));
    }

    /**
     * Reads client-bound packets in order and discards them until a RESOURCE_PACK_PUSH turns up,
     * skips its UUID and returns the URL string that follows; packets read before it are gone for
     * later reads.
     */
    private String pushedUrl() {
        ByteBuf packet;
        while ((packet = this.session.channel.readInbound()) != null) {
            if (Types.VAR_INT.readPrimitive(packet) == ClientboundPackets26_3.RESOURCE_PACK_PUSH.getId()) {
                Types.UUID.read(packet);
                return Types.STRING.read(packet);
            }
        }
        // The channel ran dry without a push.
        throw new AssertionError("No pack was pushed");
    }

}
