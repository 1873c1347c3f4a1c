/*
 * Drives an anvil container through the session's clientbound path. Bedrock slot packets for
 * window 7 put a worn sword and five diamonds in the inputs. The test then reads the repair
 * preview from slot 50 and the cost from the Java window data packet sent back to the client.
 */
package net.draberia.viabedrock.api.model.container.block;

import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.Test;

import static net.draberia.viabedrock.protocol.TranslatorSession.packet;
import static net.draberia.viabedrock.protocol.TranslatorSession.writeNewStack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class AnvilContainerTest {

    @Test
    void theServersInputsGiveTheRepairPreviewAndItsCost() {
        final TranslatorSession session = new TranslatorSession();
        // Maps the two item names to the numeric ids 400 and 401 that the slot packets below
        // carry.
        session.items(Map.of("minecraft:diamond_sword", 400, "minecraft:diamond", 401), name -> null);
        final AnvilContainer anvil = new AnvilContainer(session.user, (byte) 7, TextUtil.stringToTextComponent("Anvil"), new BlockPosition(0, 64, 0));
        // The anvil becomes the current container before any slot packet is translated.
        session.user.get(InventoryTracker.class).setCurrentContainer(anvil);

        // {Damage: 800} in little-endian NBT
        final ByteBuf worn = Unpooled.buffer().writeByte(10).writeShortLE(0).writeByte(3).writeShortLE(6)
            .writeBytes("Damage".getBytes(StandardCharsets.UTF_8)).writeIntLE(800).writeByte(0);
        // Slot 1 gets one sword carrying the Damage tag, and slot 2 gets five diamonds with no
        // tag.
        slot(session, 1, 400, 1, worn);
        slot(session, 2, 401, 5, null);

        // Three diamonds restore 800 damage: cost 3 in window property 0.
        assertEquals(0, anvil.getItem(50).tag().getInt("Damage"));
        ByteBuf data;
        // Reading the var-int id consumes it; packets with any other id are released and skipped
        // until the data packet turns up.
        while (Types.VAR_INT.readPrimitive(data = session.channel.readInbound()) != ClientboundPackets26_3.CONTAINER_SET_DATA.getId()) {
            data.release();
        }
        // After the id come window id 7, property 0 and the cost 3, the last two as shorts.
        assertEquals(7, Types.VAR_INT.readPrimitive(data));
        assertEquals(0, data.readShort());
        assertEquals(3, data.readShort());
    }

    /**
     * Writes an INVENTORY_SLOT packet for window 7 and runs it through the clientbound
     * translation, which must return false; nbt is null for an item without a tag.
     */
    private static void slot(final TranslatorSession session, final int slot, final int id, final int count, final ByteBuf nbt) {
        final ByteBuf packet = packet(ClientboundBedrockPackets.INVENTORY_SLOT.getId());
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(packet, 7);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(packet, slot);
        packet.writeBoolean(true).writeByte(0).writeBoolean(false);
        packet.writeBoolean(false); // no storage item
        writeNewStack(packet, id, count, slot, nbt);
        assertFalse(session.user.transformClientbound(packet));
    }

}
