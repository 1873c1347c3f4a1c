/*
 * Tests that a bundle in the hotbar reaches the Java client with the contents the server sent, and
 * that bundle clicks become Bedrock item stack requests. The clicks come from the native player
 * inventory screen and from a cooking screen. Every test starts from the same setup: a bundle
 * whose bundle_id tag is 5 sits in hotbar slot 0, and an inventory content packet fills dynamic
 * container 5 with three stone. Java output is read from the channel's inbound side and Bedrock
 * output from its outbound side. The two request tests read the outgoing request with stackRequest
 * and then answer it with respond, so the tracker's change, made before the answer, is either kept
 * or rolled back.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.ByteArrayTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntArrayTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.data.StructuredDataKey;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.draberia.viabedrock.api.model.NativeBundleAction;
import net.draberia.viabedrock.api.model.NativeBundleResult;
import net.draberia.viabedrock.api.model.NativeBundleTooltipData;
import net.draberia.viabedrock.api.model.NativeBundleTooltipItems;
import net.draberia.viabedrock.api.model.NativeCookingBundleAction;
import net.draberia.viabedrock.api.model.NativeCookingBundleResult;
import net.draberia.viabedrock.api.model.NativePlayerInventoryMessage;
import net.draberia.viabedrock.api.model.NativePlayerInventoryResult;
import net.draberia.viabedrock.api.model.PlayerInventoryScreenRequest;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static net.draberia.viabedrock.protocol.TranslatorSession.packet;
import static net.draberia.viabedrock.protocol.TranslatorSession.writeNewStack;
import static net.draberia.viabedrock.protocol.TranslatorSession.serverbound;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BundlePacketsTest {

    /**
     * Bedrock runtime ids for the two items these tests use, registered with the session in setup.
     */
    private static final Map<String, Integer> ITEMS = Map.of("minecraft:bundle", 300, "minecraft:stone", 301);

    /**
     * JUnit builds a new instance for each test method, so each test gets a new session, channel
     * and connection.
     */
    private final TranslatorSession session = new TranslatorSession();
    private final EmbeddedChannel channel = this.session.channel;
    private final UserConnection user = this.session.user;
    /**
     * Fetched once from the connection, so setup, actions and assertions all see the tracker the
     * translator updates.
     */
    private final InventoryTracker inventory = this.user.get(InventoryTracker.class);

    /**
     * A bundle with dynamic id 5 in hotbar slot 0; the server sends its contents: three stone
     * (network id 7) in its first slot.
     */
    @BeforeEach
    void holdAFilledBundle() {
        // The lookup returns null for every name, so no item gets component data.
        this.session.items(ITEMS, name -> null);
        // Damage 0 and count 1.
        final BedrockItem bundle = new BedrockItem(ITEMS.get("minecraft:bundle"), (short) 0, (byte) 1);
        final CompoundTag tag = new CompoundTag();
        // The bundle_id of 5 ties this item to dynamic container 5, which the content packet below
        // fills.
        tag.putInt("bundle_id", 5);
        bundle.setTag(tag);
        // Net id 9 lets requests name this stack.
        bundle.setNetId(9);
        this.inventory.getInventoryContainer().setItem(0, bundle);

        // Header: a container id, then 64 slots.
        final ByteBuf content = packet(ClientboundBedrockPackets.INVENTORY_CONTENT.getId());
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(content, 125);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(content, 64);
        // Slot 0 holds three stone with net id 7 and no tag, and the 63 slots after it are empty,
        // so the bundle later reports weight 3 of capacity 64.
        writeNewStack(content, ITEMS.get("minecraft:stone"), 3, 7, null);
        for (int slot = 1; slot < 64; slot++) {
            writeNewStack(content, 0, 0, null, null);
        }
        // The trailing container name is 63 with the dynamic-id flag set and id 5 as a
        // little-endian int, which names the bundle's storage.
        content.writeByte(63).writeBoolean(true).writeIntLE(5); // the dynamic container 5
        writeNewStack(content, 0, 0, null, null); // an empty storage item
        // The call returns false here. Any Java packets it produces are read from the channel in
        // the tests.
        assertFalse(this.user.transformClientbound(content));
    }

    @Test
    void theBundleTheClientSeesCarriesTheContentsTheServerSent() {
        // Skips earlier Java packets until a container content packet arrives. The loop consumes
        // the packet id, so the buffer kept starts at the window id.
        ByteBuf window;
        do {
            window = this.channel.readInbound();
        } while (Types.VAR_INT.readPrimitive(window) != ClientboundPackets26_3.CONTAINER_SET_CONTENT.getId());
        // Window, state id and slot count are each below 128, so each var int takes one byte.
        window.skipBytes(3); // window, state id, count
        // Slots 0 to 35 hold nothing these assertions check.
        for (int slot = 0; slot < 36; slot++) {
            VersionedTypes.V26_3.item.read(window);
        }
        // Bedrock hotbar slot 0 is Java slot 36.
        final Item bundle = VersionedTypes.V26_3.item.read(window);
        final CompoundTag custom = bundle.dataContainer().get(StructuredDataKey.CUSTOM_DATA);
        final CompoundTag storage = custom.getCompoundTag("viabedrock:item_storage");
        // Weight 3 is the three stone in the bundle's first slot, and capacity 64 matches the slot
        // count of the content packet.
        assertEquals(List.of(3, 64), List.of(storage.getInt("weight"), storage.getInt("capacity")));
        final CompoundTag tooltip = custom.getCompoundTag("viabedrock:bundle_tooltip");
        final int[] amounts = ((IntArrayTag) tooltip.get("amounts")).getValue();
        // One amount per bundle slot (64): slot 0 has 3 and slot 1 is empty.
        assertEquals(List.of(64, 3, 0), List.of(amounts.length, amounts[0], amounts[1]));
        // Rebuilds the tooltip record from the tag's fields so the preview bytes can be decoded
        // against it. Identity 5 is the bundle id, and viewable slots is 1 because only slot 0 is
        // filled.
        final NativeBundleTooltipData data = new NativeBundleTooltipData(tooltip.getInt("identity"), tooltip.getInt("viewable_slots"),
            Arrays.stream(amounts).boxed().toList(), tooltip.getString("primary_name"), tooltip.getString("empty_description"));
        assertEquals(List.of(5, 1, "Stone"), List.of(data.identity(), data.viewableSlots(), data.primaryName()));
        // The first preview entry must carry the Java registry id of stone and the amount 3.
        final NativeBundleTooltipItems previews = NativeBundleTooltipItems.decode(((ByteArrayTag) tooltip.get("preview_items")).getValue(), data);
        assertEquals(List.of(BedrockProtocol.MAPPINGS.getJavaItems().get("minecraft:stone"), 3), List.of(previews.entries().get(0).item().identifier(), previews.entries().get(0).item().amount()));
    }

    @Test
    void aPressWithTheCursorStackPutsItIntoTheBundleAndIsAnsweredWithTheResponse() {
        // A client player entity is registered in the entity tracker before the player inventory
        // is opened.
        this.user.get(EntityTracker.class).addEntity(new ClientPlayerEntity(this.user, 1L, 1L, 1, UUID.randomUUID()));
        // Confirms the inventory message, bundle result and screen close channels, so the
        // translator may answer on them.
        this.session.confirmUi(List.of(NativePlayerInventoryMessage.CHANNEL, NativeBundleResult.CHANNEL,
            "viabedrock:player_inventory_screen_close_v1"));
        // Container id 0 with type byte -1, at the origin, with entity id -1: the server opens the
        // player inventory.
        final ByteBuf open = packet(ClientboundBedrockPackets.CONTAINER_OPEN.getId());
        open.writeByte(0).writeByte(-1);
        BedrockTypes.BLOCK_POSITION.write(open, new BlockPosition(0, 0, 0));
        BedrockTypes.VAR_LONG.write(open, -1L);
        assertFalse(this.user.transformClientbound(open));
        // The client asks for the inventory screen. The message it gets back carries the
        // generation and revision that the bundle action must echo.
        this.user.transformServerbound(serverbound(PlayerInventoryScreenRequest.CHANNEL, PlayerInventoryScreenRequest.TYPE, new PlayerInventoryScreenRequest(true, 1L)));
        final NativePlayerInventoryMessage message = this.session.payload(NativePlayerInventoryMessage.CHANNEL, NativePlayerInventoryMessage.TYPE);
        // The cursor holds two stone with net id 8 in HUD slot 0.
        final BedrockItem cursor = new BedrockItem(ITEMS.get("minecraft:stone"), (short) 0, (byte) 2);
        cursor.setNetId(8);
        this.inventory.getHudContainer().setItem(0, cursor);

        // A primary press on hotbar slot 0. The 3L is echoed back as the third field of the
        // result.
        this.user.transformServerbound(serverbound(NativeBundleAction.CHANNEL, NativeBundleAction.TYPE, new NativeBundleAction(0, 1L,
            message.generation(), message.revision(), 3L, "hotbar_items", 0, NativeBundleAction.Kind.PRIMARY, 0, -1)));
        // The request id is kept so the response can answer this request.
        final ByteBuf request = this.stackRequest();
        final int requestId = BedrockTypes.VAR_INT.read(request);
        // One action in this request.
        assertEquals(1, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(request));
        // Action 1 (place), count 2, from container 59, the cursor.
        assertEquals(List.of(1, 2, 59), List.of((int) request.readByte(), (int) request.readByte(), (int) request.readByte())); // place 2 from the cursor
        // No dynamic id, slot 0.
        request.skipBytes(2);
        // Net id 8 is the cursor stack's.
        assertEquals(8, BedrockTypes.VAR_INT.read(request));
        // Destination is container 63 with dynamic id 5, slot 1. Slot 0 already holds the three
        // stone, so the two new stone go to the next slot.
        assertEquals(List.of(63, 1, 5, 1), List.of((int) request.readByte(), (int) request.readByte(), request.readIntLE(), (int) request.readByte()));
        // The tracker moves the stack before any response: the cursor is empty and bundle slot 1
        // already holds 2.
        assertTrue(this.inventory.getHudContainer().getItem(0).isEmpty());
        assertEquals(2, this.inventory.getDynamicContainer(5)[1].amount());

        // Accepting the request keeps the moved stacks.
        this.respond(requestId, true);
        final NativeBundleResult result = this.session.payload(NativeBundleResult.CHANNEL, NativeBundleResult.TYPE);
        // The result echoes 1L, the screen generation and the action's 3L, with success true.
        assertEquals(new NativePlayerInventoryResult(1L, message.generation(), 3L, true), result.result());
        assertEquals(NativeBundleResult.Sound.INSERT, result.sound());
    }

    @Test
    void aRefusedTakeFromTheBundleInTheFurnaceScreenPutsItsContentsBack() {
        // Only the cooking bundle result channel is confirmed for this screen.
        this.session.confirmUi(List.of(NativeCookingBundleResult.CHANNEL));
        final ByteBuf open = packet(ClientboundBedrockPackets.CONTAINER_OPEN.getId());
        open.writeByte(5).writeByte(2); // a furnace
        BedrockTypes.BLOCK_POSITION.write(open, new BlockPosition(0, 0, 0));
        BedrockTypes.VAR_LONG.write(open, -1L);
        assertFalse(this.user.transformClientbound(open));

        // The current container generation is sent as the action's sequence, and the result must
        // echo it.
        final long sequence = this.inventory.currentContainerGeneration();
        // A secondary press on the bundle in hotbar slot 0 while container 5 is open, with 4L
        // echoed later in the result.
        this.user.transformServerbound(serverbound(NativeCookingBundleAction.CHANNEL, NativeCookingBundleAction.TYPE, new NativeCookingBundleAction(5,
            sequence, 1L, 4L, "hotbar_items", 0, NativeBundleAction.Kind.SECONDARY, 0, -1)));
        final ByteBuf request = this.stackRequest();
        final int requestId = BedrockTypes.VAR_INT.read(request);
        // Skips the action count byte.
        request.skipBytes(1);
        // Action 0 (take), count 3, from container 63: all three stone leave the bundle.
        assertEquals(List.of(0, 3, 63), List.of((int) request.readByte(), (int) request.readByte(), (int) request.readByte())); // take 3 out of the bundle
        // Before any response the three stone are on the cursor and bundle slot 0 is empty.
        assertEquals(3, this.inventory.getHudContainer().getItem(0).amount());
        assertTrue(this.inventory.getDynamicContainer(5)[0].isEmpty());

        // Refusing the request must undo the tracked move.
        this.respond(requestId, false);
        // The result echoes container 5, the sequence and 4L, with success false and no sound.
        assertEquals(new NativeCookingBundleResult(5, sequence, 4L, false, NativeBundleResult.Sound.NONE),
            this.session.payload(NativeCookingBundleResult.CHANNEL, NativeCookingBundleResult.TYPE));
        // The rollback empties the cursor and puts the three stone back in bundle slot 0.
        assertTrue(this.inventory.getHudContainer().getItem(0).isEmpty());
        assertEquals(3, this.inventory.getDynamicContainer(5)[0].amount());
    }

    /**
     * The first stack request the translator sent, read up to its request id.
     */
    private ByteBuf stackRequest() {
        // Skips other outbound packets until an item stack request. The loop consumes each packet
        // id, and the request count read below must be 1.
        ByteBuf request;
        do {
            request = this.channel.readOutbound();
        } while (Types.VAR_INT.readPrimitive(request) != ServerboundBedrockPackets.ITEM_STACK_REQUEST.getId());
        assertEquals(1, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(request));
        return request;
    }

    /**
     * Builds an item stack response with one entry: status byte 0 for accepted and 1 for refused,
     * then the request id.
     */
    private void respond(final int requestId, final boolean accepted) {
        final ByteBuf response = packet(ClientboundBedrockPackets.ITEM_STACK_RESPONSE.getId());
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(response, 1);
        response.writeByte(accepted ? 0 : 1);
        BedrockTypes.VAR_INT.write(response, requestId);
        if (accepted) {
            // Only an accepted entry carries a container list, and here it is empty, so no slot is
            // renumbered.
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(response, 0);
        }
        assertFalse(this.user.transformClientbound(response));
    }

}
