/*
 * Tests the player inventory screen from end to end. A recipe packet and an opened inventory
 * become one native inventory message for a client that has confirmed its UI. A press on a recipe
 * cell then becomes a Bedrock ITEM_STACK_REQUEST, updates the tracked inventory and comes back as
 * an accepted result. Each step feeds the session and reads its output in order, so each step
 * depends on the state the one before it left behind.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.draberia.viabedrock.api.model.NativePlayerInventoryAction;
import net.draberia.viabedrock.api.model.NativePlayerInventoryMessage;
import net.draberia.viabedrock.api.model.NativePlayerInventoryResult;
import net.draberia.viabedrock.api.model.PlayerInventoryScreenRequest;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.Test;

import static net.draberia.viabedrock.protocol.TranslatorSession.packet;
import static net.draberia.viabedrock.protocol.TranslatorSession.serverbound;
import static net.draberia.viabedrock.protocol.packet.RecipeData.planks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlayerInventoryPacketsTest {

    /**
     * Bedrock network ids for the log and the planks, registered with the session and used by the
     * recipe.
     */
    private static final Map<String, Integer> ITEMS = Map.of("minecraft:oak_log", 300, "minecraft:oak_planks", 301);

    private final TranslatorSession session = new TranslatorSession();
    /**
     * Bedrock packets sent to the server are read from this channel's outbound queue.
     */
    private final EmbeddedChannel channel = this.session.channel;
    private final UserConnection user = this.session.user;

    @Test
    void anOpenedInventoryShowsItsBookAndARecipePressCraftsFromTheInventory() {
        this.session.items(ITEMS, name -> null);
        // A client player must be tracked before the inventory screen can be built for it.
        this.user.get(EntityTracker.class).addEntity(new ClientPlayerEntity(this.user, 1L, 1L, 1, UUID.randomUUID()));

        // The client listens for the inventory messages and confirmed the UI it built from the packs.
        this.session.confirmUi(List.of(NativePlayerInventoryMessage.CHANNEL, NativePlayerInventoryResult.CHANNEL,
            "viabedrock:player_inventory_screen_close_v1"));

        // One log makes four planks, network id 7.
        assertFalse(this.user.transformClientbound(planks(ITEMS.get("minecraft:oak_log"), ITEMS.get("minecraft:oak_planks"))));
        // The test puts two logs with net id 9 into slot 9, which the craft must consume.
        final InventoryContainer inventory = this.user.get(InventoryTracker.class).getInventoryContainer();
        final BedrockItem logs = new BedrockItem(ITEMS.get("minecraft:oak_log"), (short) 0, (byte) 2);
        logs.setNetId(9);
        inventory.setItem(9, logs);

        // The server has the inventory open when the client asks for its screen.
        final ByteBuf open = packet(ClientboundBedrockPackets.CONTAINER_OPEN.getId());
        // Window id 0, then the container type byte and block position 0, 0, 0. The entity unique
        // id -1 follows on the next line.
        open.writeByte(0).writeByte(-1);
        BedrockTypes.BLOCK_POSITION.write(open, new BlockPosition(0, 0, 0));
        BedrockTypes.VAR_LONG.write(open, -1L);
        assertFalse(this.user.transformClientbound(open));
        // The client asks for the screen with opening id 1, and the message below echoes that id.
        this.user.transformServerbound(serverbound(PlayerInventoryScreenRequest.CHANNEL, PlayerInventoryScreenRequest.TYPE, new PlayerInventoryScreenRequest(true, 1L)));

        final NativePlayerInventoryMessage message = this.session.payload(NativePlayerInventoryMessage.CHANNEL, NativePlayerInventoryMessage.TYPE);
        // Menu id 0 and opening 1 come from the open container and the request.
        assertEquals(List.of(5, 0, 1L), List.of(message.context(), message.menuId(), message.opening()));
        // There is one recipe cell, id 7. It is available (1) because the inventory holds a log.
        assertEquals(List.of(7), message.state().cells().stream().map(cell -> cell.id()).toList());
        assertEquals(1, message.state().cells().getFirst().availability());
        // Recipe 7's output item is given as the Java oak planks item.
        assertEquals(BedrockProtocol.MAPPINGS.getJavaItems().get("minecraft:oak_planks"), message.items().get(7).identifier());

        // Presses recipe cell 7 as request 3. The message's generation and revision are echoed
        // back, so the press matches the screen state the client saw.
        this.user.transformServerbound(serverbound(NativePlayerInventoryAction.CHANNEL, NativePlayerInventoryAction.TYPE, new NativePlayerInventoryAction(0,
            1L, message.generation(), message.revision(), 3L, NativePlayerInventoryAction.Kind.PRIMARY, 7, null, null)));
        ByteBuf request;
        // Skips any other packets sent first, up to the first ITEM_STACK_REQUEST.
        do {
            request = this.channel.readOutbound();
        } while (Types.VAR_INT.readPrimitive(request) != ServerboundBedrockPackets.ITEM_STACK_REQUEST.getId());
        // One request in the batch; its request id is read past.
        assertEquals(1, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(request));
        BedrockTypes.VAR_INT.read(request);
        assertEquals(3, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(request)); // craft, consume the log, place the planks
        // The log stack goes from 2 to 1, and four planks fill slot 0 without waiting for the
        // server's answer.
        assertEquals(1, inventory.getItem(9).amount());
        assertEquals(4, inventory.getItem(0).amount());
        final NativePlayerInventoryResult result = this.session.payload(NativePlayerInventoryResult.CHANNEL, NativePlayerInventoryResult.TYPE);
        assertTrue(result.accepted());
        // The result carries the client's request number 3, so the client can match it to its
        // press.
        assertEquals(3L, result.request());
    }

}
