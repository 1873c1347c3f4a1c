/*
 * Checks the path between Bedrock containers and the client's native container screens. A Bedrock
 * container open becomes a NativeContainerMessage on the workstations channel, and later changes
 * to that container become NativeContainerData under the same sequence. In the other direction,
 * client NativeContainerAction and NativeActorAttack payloads become Bedrock item stack requests
 * and inventory transactions. A sequence or actor lifetime that doesn't match the one handed to
 * the client is refused or dropped. connect() supplies the item table and confirms the UI on all
 * six container channels before each test; open() and id() are shared by the tests.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.draberia.viabedrock.api.model.NativeActorAttack;
import net.draberia.viabedrock.api.model.NativeContainerAction;
import net.draberia.viabedrock.api.model.NativeContainerData;
import net.draberia.viabedrock.api.model.NativeContainerMessage;
import net.draberia.viabedrock.api.model.NativeContainerStatus;
import net.draberia.viabedrock.api.model.container.block.CartographyContainer;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.rewriter.item.BedrockItemCodec;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static net.draberia.viabedrock.protocol.TranslatorSession.packet;
import static net.draberia.viabedrock.protocol.TranslatorSession.serverbound;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NativeContainerPacketsTest {

    private final TranslatorSession session = new TranslatorSession();
    private final EmbeddedChannel channel = this.session.channel;
    private final UserConnection user = this.session.user;

    @BeforeEach
    void connect() {
        // Three item names are mapped to ids that id() resolves later, with no name resolved the
        // other way.
        this.session.items(Map.of("minecraft:stone", 300, "minecraft:filled_map", 301, "minecraft:glass_pane", 302), name -> null);
        // The client listens on every container format and confirmed the UI it built from the packs.
        this.session.confirmUi(List.of(NativeContainerMessage.CHANNEL, NativeContainerMessage.CURRENT_CHANNEL,
            NativeContainerMessage.FAMILIES_CHANNEL, NativeContainerMessage.WORKSTATIONS_CHANNEL, NativeContainerData.CHANNEL, NativeContainerStatus.CHANNEL));
    }

    @Test
    void anOpenedContainerOffersItsNativeScreenAndItsLiveValues() {
        // Window id 3 with container type 36 is expected back as menu id 3, kind CRAFTER, 9 slots
        // and the title "Crafter".
        this.open(3, 36); // a crafter
        final NativeContainerMessage crafter = this.session.payload(NativeContainerMessage.WORKSTATIONS_CHANNEL, NativeContainerMessage.TYPE);
        assertEquals(List.of(5, 3, ContainerUi.Kind.CRAFTER, 9, "Crafter"), List.of(crafter.context(), crafter.menuId(), crafter.kind(), crafter.containerSlots(), crafter.title().raw()));
        assertTrue(crafter.nativeActions() && crafter.awaitingContents());

        // The cartography table's mode changes reach the screen under the sequence it was offered with.
        this.open(6, 30);
        final NativeContainerMessage table = this.session.payload(NativeContainerMessage.WORKSTATIONS_CHANNEL, NativeContainerMessage.TYPE);
        // The table's screen starts with a single data value of 0.
        assertEquals(List.of(0), table.data());
        final CartographyContainer cartography = (CartographyContainer) this.user.get(InventoryTracker.class).getCurrentContainer();
        final BedrockItem map = new BedrockItem(this.id("minecraft:filled_map"));
        final CompoundTag tag = new CompoundTag();
        tag.putLong("map_uuid", -5L);
        map.setTag(tag);
        // Putting a map with a map_uuid in slot 12 and glass in slot 13 changes the table's mode.
        // The data payload must carry the new nativeMode() under the sequence the open message
        // gave.
        cartography.setItem(12, map);
        cartography.setItem(13, new BedrockItem(this.id("minecraft:glass_pane")));
        final NativeContainerData data = this.session.payload(NativeContainerData.CHANNEL, NativeContainerData.TYPE);
        assertEquals(table.sequence(), data.sequence());
        assertEquals(List.of(cartography.nativeMode()), data.data());
    }

    @Test
    void anActivatedScreenPlacesOneItemThroughAStackRequest() {
        this.open(3, 36);
        final NativeContainerMessage crafter = this.session.payload(NativeContainerMessage.WORKSTATIONS_CHANNEL, NativeContainerMessage.TYPE);
        // Five stones with net id 7 in hud slot 0 are the source the auto-place takes one item
        // from.
        final BedrockItem stone = new BedrockItem(this.id("minecraft:stone"), (short) 0, (byte) 5);
        stone.setNetId(7);
        this.user.get(InventoryTracker.class).getHudContainer().setItem(0, stone);

        // A stale sequence is refused; the offered one is accepted.
        this.user.transformServerbound(serverbound(NativeContainerAction.CHANNEL, NativeContainerAction.TYPE,
            new NativeContainerAction(3, crafter.sequence() - 1, 0, NativeContainerAction.Mode.ACTIVATE, -1)));
        assertFalse(this.session.payload(NativeContainerStatus.CHANNEL, NativeContainerStatus.TYPE).accepted());
        this.user.transformServerbound(serverbound(NativeContainerAction.CHANNEL, NativeContainerAction.TYPE,
            new NativeContainerAction(3, crafter.sequence(), 0, NativeContainerAction.Mode.ACTIVATE, -1)));
        assertTrue(this.session.payload(NativeContainerStatus.CHANNEL, NativeContainerStatus.TYPE).accepted());

        this.user.transformServerbound(serverbound(NativeContainerAction.CHANNEL, NativeContainerAction.TYPE,
            new NativeContainerAction(3, crafter.sequence(), 0, NativeContainerAction.Mode.AUTO_PLACE_ONE, 4)));
        // The local container already shows one item in slot 4 before the server answers the
        // request.
        assertEquals(1, this.user.get(InventoryTracker.class).getCurrentContainer().getItem(4).amount());
        final ByteBuf request = this.channel.readOutbound();
        assertEquals(ServerboundBedrockPackets.ITEM_STACK_REQUEST.getId(), Types.VAR_INT.readPrimitive(request));
        // One request, then a request id that isn't checked, one action, action type 1 and count
        // 1.
        assertEquals(1, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(request));
        BedrockTypes.VAR_INT.read(request);
        assertEquals(1, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(request));
        assertEquals(1, request.readByte()); // place
        assertEquals(1, request.readByte()); // one item
    }

    @Test
    void aNativeAttackBecomesTheAttackTransaction() {
        final EntityTracker entities = this.user.get(EntityTracker.class);
        // Runtime id 1 at (1, 65, 2) is the player position the transaction must report.
        entities.addEntity(new ClientPlayerEntity(this.user, 1L, 1L, 1, UUID.randomUUID())).setPosition(new Position3f(1F, 65F, 2F));
        // The attack payload names the pig by 2 and its Java UUID, while the transaction must
        // carry 9.
        final Entity pig = entities.addEntity(new Entity(this.user, 2L, 9L, "minecraft:pig", 2, UUID.randomUUID(), EntityTypes26_3.PIG));
        // Only this lifetime UUID is accepted; the attack with a random lifetime must write
        // nothing.
        final UUID lifetime = pig.nativeActorSnapshot().lifetime();

        // An attack on an earlier lifetime of the actor is dropped.
        this.user.transformServerbound(serverbound(NativeActorAttack.CHANNEL, NativeActorAttack.TYPE,
            new NativeActorAttack(2, pig.javaUuid(), UUID.randomUUID(), new Position3f(0F, 0F, 0F))));
        assertNull(this.channel.readOutbound());
        this.user.transformServerbound(serverbound(NativeActorAttack.CHANNEL, NativeActorAttack.TYPE,
            new NativeActorAttack(2, pig.javaUuid(), lifetime, new Position3f(3F, 64.5F, 2F))));
        final ByteBuf transaction = this.channel.readOutbound();
        assertEquals(ServerboundBedrockPackets.INVENTORY_TRANSACTION.getId(), Types.VAR_INT.readPrimitive(transaction));
        assertEquals(0, BedrockTypes.VAR_INT.read(transaction));
        // Transaction type 3 after request id 0 and two skipped bytes.
        assertEquals(3, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(transaction.skipBytes(2))); // use item on entity
        assertFalse(transaction.readBoolean()); // no actions
        assertEquals(9L, BedrockTypes.UNSIGNED_VAR_LONG.read(transaction));
        assertEquals(1, BedrockTypes.VAR_INT.read(transaction)); // attack
        assertEquals(0, BedrockTypes.VAR_INT.read(transaction));
        assertEquals(0, BedrockItemCodec.readNewStack(transaction, -1).identifier()); // empty hand
        // The player's position from the tracker comes first, then the click position taken from
        // the payload.
        assertEquals(new Position3f(1F, 65F, 2F), BedrockTypes.POSITION_3F.read(transaction));
        assertEquals(new Position3f(3F, 64.5F, 2F), BedrockTypes.POSITION_3F.read(transaction));
    }

    private int id(final String name) {
        // Resolves a name through the item table set in connect(); a name missing from it unboxes
        // null and throws.
        return this.user.get(ItemRewriter.class).getItems().get(name);
    }

    private void open(final int id, final int type) {
        final ByteBuf open = packet(ClientboundBedrockPackets.CONTAINER_OPEN.getId());
        // Bedrock container open: window id byte, container type byte, block (0, 64, 0), then a
        // var-long of -1.
        open.writeByte(id).writeByte(type);
        BedrockTypes.BLOCK_POSITION.write(open, new BlockPosition(0, 64, 0));
        BedrockTypes.VAR_LONG.write(open, -1L);
        assertFalse(this.user.transformClientbound(open));
    }

}
