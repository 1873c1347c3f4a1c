/*
 * Checks that a 30-slot logical chest shown through the native container screen gets all its
 * contents in one native items payload. The test registers stone, confirms the families and items
 * channels, and makes the logical chest the current container. It then presents the chest, which
 * emits a families message whose menu id and sequence later key the items payload. A Bedrock
 * inventory content packet for container 4 then fills the 30 slots. The test searches the inbound
 * packets for the items payload and checks that it holds exactly 30 empty Java items.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.NativeContainerMessage;
import net.draberia.viabedrock.api.model.container.ChestContainer;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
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

class LogicalChestItemsTest {

    private final TranslatorSession session = new TranslatorSession();
    private final EmbeddedChannel channel = this.session.channel;
    private final UserConnection user = this.session.user;

    @Test
    void aLogicalChestsContentsReachItsNativeScreenInFull() {
        // Stone gets runtime id 300, and the second argument returns null for every name.
        this.session.items(Map.of("minecraft:stone", 300), name -> null);
        this.session.confirmUi(List.of(NativeContainerMessage.FAMILIES_CHANNEL, "viabedrock:native_container_items_v1"));
        // Container id 4 with 30 slots, the same id the content packet below targets.
        final ChestContainer chest = ChestContainer.logical(this.user, (byte) 4, TextUtil.stringToTextComponent("Cart"), 30);
        this.user.get(InventoryTracker.class).setCurrentContainer(chest);
        ContainerPackets.presentNative(this.user, chest);
        final NativeContainerMessage message = this.session.payload(NativeContainerMessage.FAMILIES_CHANNEL, NativeContainerMessage.TYPE);
        // The families message reports the logical chest kind with its 30 slots.
        assertEquals(List.of(ContainerUi.Kind.LOGICAL_CHEST, 30), List.of(message.kind(), message.containerSlots()));

        final ByteBuf content = packet(ClientboundBedrockPackets.INVENTORY_CONTENT.getId());
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(content, 4);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(content, 30);
        // Thirty empty stacks, one for each chest slot.
        for (int slot = 0; slot < 30; slot++) {
            writeNewStack(content, 0, 0, null, null);
        }
        content.writeByte(7).writeBoolean(false); // container name, no dynamic id
        writeNewStack(content, 0, 0, null, null); // an empty storage item
        assertFalse(this.user.transformClientbound(content));
        ByteBuf items;
        // Other inbound packets are skipped until a custom payload on the items channel turns up.
        // Each candidate's id and channel are read off along the way.
        do {
            items = this.channel.readInbound();
        } while (Types.VAR_INT.readPrimitive(items) != ClientboundPackets26_3.CUSTOM_PAYLOAD.getId()
            || !Types.STRING.read(items).equals("viabedrock:native_container_items_v1"));
        // The items payload starts with the families message's menu id and sequence, followed by
        // the slot count of 30.
        assertEquals(List.of(message.menuId(), message.sequence(), 30),
            List.of(Types.VAR_INT.readPrimitive(items), Types.VAR_LONG.readPrimitive(items), Types.VAR_INT.readPrimitive(items)));
        for (int slot = 0; slot < 30; slot++) {
            assertEquals(0, VersionedTypes.V26_3.item.read(items).amount());
        }
        // Nothing comes after the 30 items, so the payload holds the chest's slots and nothing
        // else.
        assertFalse(items.isReadable());
    }
}
