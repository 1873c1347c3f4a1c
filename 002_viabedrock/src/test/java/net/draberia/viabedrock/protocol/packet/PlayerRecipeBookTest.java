/*
 * Tests that the player inventory screen's recipe book cells are counted from what the inventory
 * can craft, and when the screen-ready message goes out. Each test registers two item ids and adds
 * a client player. Two tests then confirm a UI program for three channels and load one plank
 * recipe plus two logs. Every test then opens the inventory with a Bedrock container-open packet
 * followed by a request on the deferred channel. The assertions decode the custom payloads the
 * session produced.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.draberia.viabedrock.api.model.NativePlayerInventoryMessage;
import net.draberia.viabedrock.api.model.PlayerInventoryScreenReady;
import net.draberia.viabedrock.api.model.PlayerInventoryScreenRequest;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.resourcepack.ui.PlayerInventoryUi;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.data.enums.bedrock.AbilitiesIndex;
import net.draberia.viabedrock.protocol.data.enums.bedrock.SerializedAbilitiesData_SerializedAbilitiesLayer;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.Test;

import static net.draberia.viabedrock.protocol.TranslatorSession.packet;
import static net.draberia.viabedrock.protocol.TranslatorSession.serverbound;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class PlayerRecipeBookTest {

    /**
     * Both the recipe and the held stack are built from these network ids, so the recipe's log
     * input matches the log in the inventory.
     */
    private static final Map<String, Integer> ITEMS = Map.of("minecraft:oak_log", 300, "minecraft:oak_planks", 301);
    /**
     * Registered alongside the two inventory channels in every setup; no assertion reads from it.
     */
    private static final String CLOSE = "viabedrock:player_inventory_screen_close_v1";

    /**
     * JUnit makes a new instance per test method, so each test starts with its own session, user
     * and trackers.
     */
    private final TranslatorSession session = new TranslatorSession();
    private final UserConnection user = this.session.user;

    @Test
    void theBookCountsWhatTheInventoryMakesBeforeTheDeferredScreenIsReady() {
        this.start();
        // Confirming a UI program for these channels is what the next test leaves out; here the
        // plank recipe and logs are loaded before the screen is asked for.
        this.session.confirmUi(List.of(NativePlayerInventoryMessage.CHANNEL, CLOSE, PlayerInventoryScreenReady.CHANNEL));
        this.planks();

        this.openInventory();
        // Only the first cell is checked; the single plank recipe is the only one the session has
        // been given.
        final PlayerInventoryUi.Cell cell = this.session.payload(NativePlayerInventoryMessage.CHANNEL, NativePlayerInventoryMessage.TYPE).state().cells().getFirst();
        // Craftable (1) in survival, eight planks from two logs.
        assertEquals(List.of(7, 1, 8), List.of(cell.id(), cell.availability(), cell.quantity()));
        // The opening value 1 equals the 1L carried by the screen request in openInventory.
        assertEquals(1L, this.session.payload(PlayerInventoryScreenReady.CHANNEL, PlayerInventoryScreenReady.TYPE).opening());
    }

    @Test
    void aClientWithoutTheBookIsReadyAtOnce() {
        this.start();
        // The minecraft:register payload lists channel names separated by NUL bytes, sent as raw
        // UTF-8 with no length prefix.
        final String channels = String.join("\0", NativePlayerInventoryMessage.CHANNEL, CLOSE, PlayerInventoryScreenReady.CHANNEL);
        this.user.transformServerbound(serverbound("minecraft:register", Types.REMAINING_BYTES, channels.getBytes(StandardCharsets.UTF_8)));
        // No UI program is confirmed, so no book goes out and the screen is not held for one.
        this.openInventory();
        assertEquals(1L, this.session.payload(PlayerInventoryScreenReady.CHANNEL, PlayerInventoryScreenReady.TYPE).opening());
    }

    @Test
    void aCreativePlayersCraftableRecipeIsShownAsCreative() {
        this.start();
        // Instabuild is set on the Base abilities layer before the UI is confirmed and the recipe
        // loaded, so it is already in place when the screen is built.
        this.user.get(EntityTracker.class).getClientPlayer().abilities().getOrCreateLayer(SerializedAbilitiesData_SerializedAbilitiesLayer.Base)
            .setAbility(AbilitiesIndex.Instabuild, true);
        this.session.confirmUi(List.of(NativePlayerInventoryMessage.CHANNEL, CLOSE, PlayerInventoryScreenReady.CHANNEL));
        this.planks();
        this.openInventory();
        // The same recipe and logs that give availability 1 in the first test give 0 once
        // Instabuild is on.
        assertEquals(0, this.session.payload(NativePlayerInventoryMessage.CHANNEL, NativePlayerInventoryMessage.TYPE).state().cells().getFirst().availability());
    }

    private void start() {
        // The second argument returns null for every item name.
        this.session.items(ITEMS, name -> null);
        // The player's constructor gets the ids 1L and 1L, the value 1 and a fresh random UUID.
        this.user.get(EntityTracker.class).addEntity(new ClientPlayerEntity(this.user, 1L, 1L, 1, UUID.randomUUID()));
    }

    /**
     * One log makes four planks, network id 7; the inventory holds two logs.
     */
    private void planks() {
        // Feeds the single-recipe CRAFTING_DATA packet built from the two item ids; the call must
        // return false.
        assertFalse(this.user.transformClientbound(RecipeData.planks(ITEMS.get("minecraft:oak_log"), ITEMS.get("minecraft:oak_planks"))));
        // Two logs (count byte 2, data 0) go in slot 9; at four planks per log the book's quantity
        // works out to 8.
        this.user.get(InventoryTracker.class).getInventoryContainer().setItem(9, new BedrockItem(ITEMS.get("minecraft:oak_log"), (short) 0, (byte) 2));
    }

    /**
     * The server has the inventory open when the client asks for its screen on the deferred channel.
     */
    private void openInventory() {
        // The packet helper starts the buffer with the CONTAINER_OPEN id; the fields follow in the
        // order the translator reads them.
        final ByteBuf open = packet(ClientboundBedrockPackets.CONTAINER_OPEN.getId());
        // Container id 0 followed by the type byte -1.
        open.writeByte(0).writeByte(-1);
        BedrockTypes.BLOCK_POSITION.write(open, new BlockPosition(0, 0, 0));
        // Entity id -1 closes the container-open packet.
        BedrockTypes.VAR_LONG.write(open, -1L);
        assertFalse(this.user.transformClientbound(open));
        // The request is sent on the deferred channel with true and opening 1L; the ready
        // payload's opening is asserted against that 1L.
        this.user.transformServerbound(serverbound(PlayerInventoryScreenRequest.DEFERRED_CHANNEL, PlayerInventoryScreenRequest.TYPE, new PlayerInventoryScreenRequest(true, 1L)));
    }

}
