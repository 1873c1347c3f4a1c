/*
 * Checks round trips between Bedrock packets and the client's native payloads. The furnace hold
 * and touch actions become item stack requests. An action bar title goes to the native HUD. The
 * vehicle prediction context is sent on spawn and on mounting. A Bedrock attachable item gets the
 * converted Java item model. The furnace tests share openFurnace, which puts three raw iron in the
 * first hotbar slot, opens container 5 and returns the tracker's container generation. Each
 * furnace action passes that generation as its sequence. Results are read as payloads through
 * session.payload and as outbound Bedrock packets from the session channel.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.data.StructuredDataKey;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.NativeCookingHoldAction;
import net.draberia.viabedrock.api.model.NativeCookingHoldResult;
import net.draberia.viabedrock.api.model.NativeCookingSourceAction;
import net.draberia.viabedrock.api.model.NativeCookingSourceResult;
import net.draberia.viabedrock.api.model.NativeHudInputs;
import net.draberia.viabedrock.api.model.VehiclePredictionContext;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.Test;

import static net.draberia.viabedrock.protocol.TranslatorSession.packet;
import static net.draberia.viabedrock.protocol.TranslatorSession.writeNewStack;
import static net.draberia.viabedrock.protocol.TranslatorSession.serverbound;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Message jobs through the translator: a Bedrock packet in and the client's payload out, or the
 * client's payload in and the Bedrock packet out.
 */
class MessageJoinsTest {

    private final TranslatorSession session = new TranslatorSession();
    private final UserConnection user = this.session.user;

    @Test
    void aHeldFurnaceSlotIsTakenOntoTheCursorOnRelease() {
        // Confirming the hold result channel makes each action's outcome come back as a payload to
        // assert on.
        final long sequence = this.openFurnace(List.of(NativeCookingHoldResult.CHANNEL));
        // START and RELEASE are sent in turn with the same slot and count, and each one must get
        // its own accepted result.
        for (final NativeCookingHoldAction.Phase phase : List.of(NativeCookingHoldAction.Phase.START, NativeCookingHoldAction.Phase.RELEASE)) {
            // Java slot 30 is the first hotbar slot.
            this.user.transformServerbound(serverbound(NativeCookingHoldAction.CHANNEL, NativeCookingHoldAction.TYPE,
                new NativeCookingHoldAction(5, sequence, 0L, 1L, 30, phase, 1)));
            assertTrue(this.session.payload(NativeCookingHoldResult.CHANNEL, NativeCookingHoldResult.TYPE).accepted());
        }
        // After the pair of actions, the first outbound packet is an item stack request to the
        // server.
        assertEquals(ServerboundBedrockPackets.ITEM_STACK_REQUEST.getId(), Types.VAR_INT.readPrimitive(this.session.channel.<ByteBuf>readOutbound()));
        // Two of the three raw iron stay in the first inventory slot. The one taken sits in slot 0
        // of the HUD container, where this test expects the cursor item.
        assertEquals(2, this.user.get(InventoryTracker.class).getInventoryContainer().getItem(0).amount());
        assertEquals(1, this.user.get(InventoryTracker.class).getHudContainer().getItem(0).amount());
    }

    @Test
    void aTouchMovePlacesItemsIntoTheFurnace() {
        final long sequence = this.openFurnace(List.of(NativeCookingSourceResult.CHANNEL));
        this.user.transformServerbound(serverbound(NativeCookingSourceAction.CHANNEL, NativeCookingSourceAction.TYPE,
            new NativeCookingSourceAction(5, sequence, 0L, 1L, 30, 0, 2, NativeCookingSourceAction.Kind.PLACE)));
        assertTrue(this.session.payload(NativeCookingSourceResult.CHANNEL, NativeCookingSourceResult.TYPE).accepted());
        assertEquals(ServerboundBedrockPackets.ITEM_STACK_REQUEST.getId(), Types.VAR_INT.readPrimitive(this.session.channel.<ByteBuf>readOutbound()));
        // Placing 2 of the 3 raw iron into the furnace leaves 1 in the hotbar slot.
        assertEquals(1, this.user.get(InventoryTracker.class).getInventoryContainer().getItem(0).amount());
    }

    @Test
    void anActionBarTitleReachesTheNativeActionBarForJavasOwnTime() {
        this.session.confirmUi(List.of(NativeHudInputs.CHANNEL));
        final ByteBuf title = packet(ClientboundBedrockPackets.SET_TITLE.getId());
        BedrockTypes.VAR_INT.write(title, 4); // action bar
        BedrockTypes.STRING.write(title, "Low health");
        for (int i = 0; i < 3; i++) BedrockTypes.VAR_INT.write(title, 0);
        for (int i = 0; i < 3; i++) BedrockTypes.STRING.write(title, "");
        assertFalse(this.user.transformClientbound(title));
        NativeHudInputs inputs;
        do {
            inputs = this.session.payload(NativeHudInputs.CHANNEL, NativeHudInputs.TYPE);
        } while (inputs.kind() != NativeHudInputs.Kind.ACTIONBAR);
        assertEquals(NativeHudInputs.actionbar("Low health").toString(), inputs.inputs());
        // The action bar lasts 60 ticks, which is Java's own timing, not the zero fade times the
        // packet carried.
        assertEquals(60, inputs.ticks());
    }

    @Test
    void theClientGetsTheVehicleContextWhenThePlayerJoins() {
        // The local player has runtime and unique id 1, which matches the rider id in the link
        // packet below.
        this.session.user.get(EntityTracker.class).addEntity(new ClientPlayerEntity(this.user, 1L, 1L, 1, UUID.randomUUID()));
        // One minecraft:register payload registers the three channels, with their names joined by
        // NUL characters.
        this.user.transformServerbound(serverbound("minecraft:register", Types.REMAINING_BYTES, String.join("\0", NativeActorMessage.DATA_CHANNEL,
            VehiclePredictionContext.CHANNEL, "viabedrock:input_permissions").getBytes(StandardCharsets.UTF_8)));
        final ByteBuf status = packet(ClientboundBedrockPackets.PLAY_STATUS.getId());
        status.writeInt(3); // the player spawns
        assertFalse(this.user.transformClientbound(status));
        // Not riding: the starting epoch, with no vehicle to predict.
        assertEquals(new VehiclePredictionContext(0L, null), this.session.payload(VehiclePredictionContext.CHANNEL, VehiclePredictionContext.TYPE));

        // The player's mount starts a new context, so frames of the old one no longer count.
        this.user.get(EntityTracker.class).addEntity(new Entity(this.user, 2L, 2L, "minecraft:armor_stand", 2, UUID.randomUUID(), EntityTypes26_3.ARMOR_STAND));
        final ByteBuf link = packet(ClientboundBedrockPackets.SET_ACTOR_LINK.getId());
        BedrockTypes.VAR_LONG.write(link, 2L);
        BedrockTypes.VAR_LONG.write(link, 1L);
        link.writeByte(1).writeBoolean(false).writeBoolean(false).writeFloatLE(0F); // the driver
        assertFalse(this.user.transformClientbound(link));
        // The epoch moves from 0 to 1, and the vehicle field in this payload is still null.
        assertEquals(new VehiclePredictionContext(1L, null), this.session.payload(VehiclePredictionContext.CHANNEL, VehiclePredictionContext.TYPE));
    }

    @Test
    void anItemOfAnAttachableShowsTheConvertedModel() {
        BedrockProtocol.MAPPINGS.getJavaItems().put("test:sword", 9000); // an id past the Java items
        // The finally block removes the added Java item id, so the shared mapping table is back to
        // its usual state for later tests.
        try {
            this.session.items(Map.of("test:sword", 300), name -> null);
            final Content content = new InMemoryContent();
            // The attachable's identifier test:sword matches the item name registered above, and
            // it has a default texture and geometry.
            content.putString("attachables/sword.json", "{\"minecraft:attachable\":{\"description\":{\"identifier\":\"test:sword\","
                + "\"textures\":{\"default\":\"textures/entity/sword\"},\"geometry\":{\"default\":\"geometry.sword\"}}}}");
            final ResourcePack pack = new ResourcePack(content);
            final ResourcePackStorage packs = new ResourcePackStorage(BaseGameVersion.CURRENT, List.of(pack), Set.of(pack), true);
            packs.getConverterData().put("ca_test:sword_default", true); // its default geometry was converted
            this.user.put(packs);

            final ByteBuf slot = packet(ClientboundBedrockPackets.INVENTORY_SLOT.getId());
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(slot, 0); // the inventory
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(slot, 0); // its first hotbar slot
            slot.writeBoolean(true).writeByte(29).writeBoolean(false); // container name, no dynamic id
            slot.writeBoolean(false); // no storage item
            writeNewStack(slot, 300, 1, 4, null); // net id 4
            assertFalse(this.user.transformClientbound(slot));

            // Inbound packets are skipped until the Java container contents, which carry the
            // updated inventory.
            ByteBuf window = this.session.channel.readInbound();
            while (Types.VAR_INT.readPrimitive(window) != ClientboundPackets26_3.CONTAINER_SET_CONTENT.getId()) window = this.session.channel.readInbound();
            window.skipBytes(3); // window, state id, count
            // Java slots 0 to 35 are read and dropped. The first hotbar slot is Java slot 36,
            // which is where Bedrock inventory slot 0 ends up.
            for (int index = 0; index < 36; index++) VersionedTypes.V26_3.item.read(window);
            final Item sword = VersionedTypes.V26_3.item.read(window); // Java slot 36
            // The model id places the attachable under viabedrock:attachables, with the colon of
            // test:sword turned into an underscore, giving test_sword.
            assertEquals("viabedrock:attachables/test_sword", sword.dataContainer().get(StructuredDataKey.ITEM_MODEL).model().toString());
        } finally {
            BedrockProtocol.MAPPINGS.getJavaItems().remove("test:sword");
        }
    }

    /** Opens a furnace (container 5) with three raw iron in the first hotbar slot; returns its opening's sequence. */
    private long openFurnace(final List<String> channels) {
        // Raw iron gets runtime id 300, the same id the BedrockItem below uses.
        this.session.items(Map.of("minecraft:raw_iron", 300), name -> null);
        this.session.confirmUi(channels);
        final BedrockItem rawIron = new BedrockItem(300, (short) 0, (byte) 3);
        rawIron.setNetId(9);
        this.user.get(InventoryTracker.class).getInventoryContainer().setItem(0, rawIron);
        final ByteBuf open = packet(ClientboundBedrockPackets.CONTAINER_OPEN.getId());
        open.writeByte(5).writeByte(2); // a furnace
        BedrockTypes.BLOCK_POSITION.write(open, new BlockPosition(0, 0, 0));
        BedrockTypes.VAR_LONG.write(open, -1L);
        assertFalse(this.user.transformClientbound(open));
        // The container generation after the open is the sequence that the furnace actions pass
        // back.
        return this.user.get(InventoryTracker.class).currentContainerGeneration();
    }

}
