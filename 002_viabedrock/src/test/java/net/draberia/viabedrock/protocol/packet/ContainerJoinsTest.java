/*
 * Tests translator paths between Java screens and Bedrock containers: placing a recipe from the
 * recipe book, creating a creative stack, the player inventory screen handshake, renaming in an
 * anvil, and naming a map in a cartography table. Each test builds raw packets, passes them
 * through the session's connection, and reads Java results with session.java or session.payload
 * and Bedrock output from the channel's outbound side. The open helper sends a Bedrock container
 * open so the tracker has a current container. drainBedrock empties outbound packets so a later
 * assertNull sees only what a given step sent.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.CartographyState;
import net.draberia.viabedrock.api.model.PlayerInventoryScreenRequest;
import net.draberia.viabedrock.api.model.container.block.AnvilContainer;
import net.draberia.viabedrock.api.model.container.block.CartographyContainer;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static net.draberia.viabedrock.protocol.TranslatorSession.packet;
import static net.draberia.viabedrock.protocol.TranslatorSession.serverbound;
import static net.draberia.viabedrock.protocol.packet.RecipeData.nameDescriptor;
import static net.draberia.viabedrock.protocol.packet.RecipeData.recipeTail;
import static net.draberia.viabedrock.protocol.packet.RecipeData.writeInstance;
import static net.draberia.viabedrock.protocol.packet.RecipeData.writeMixes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

class ContainerJoinsTest {

    /**
     * Bedrock runtime ids registered with the session before each test.
     */
    private static final Map<String, Integer> ITEMS = Map.of("minecraft:stone", 300, "minecraft:oak_planks", 301, "minecraft:stick", 302,
        "minecraft:crafting_table", 303);

    private final TranslatorSession session = new TranslatorSession();
    private final EmbeddedChannel channel = this.session.channel;
    private final UserConnection user = this.session.user;

    @BeforeEach
    void connect() {
        // The component lookup returns null for every item.
        this.session.items(ITEMS, name -> null);
    }

    @Test
    void aRecipePlacedFromTheRecipeBookComesBackAsItsGhost() {
        // Crafting table, shapeless: one oak plank gives four sticks, always unlocked.
        final ByteBuf data = packet(ClientboundBedrockPackets.CRAFTING_DATA.getId());
        // One recipe in the crafting data packet.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 1);
        BedrockTypes.VAR_INT.write(data, 0);
        // The recipe's unique id.
        BedrockTypes.STRING.write(data, "sticks");
        // One input, one oak plank.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 1);
        nameDescriptor(data, "minecraft:oak_planks", 1);
        // One output, four sticks.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 1);
        writeInstance(data, ITEMS.get("minecraft:stick"), 4);
        // The recipe tail for a crafting_table recipe; RecipeData writes the remaining fields.
        recipeTail(data, "crafting_table", 1);
        writeMixes(data);
        assertFalse(this.user.transformClientbound(data));
        // The recipe book gets one entry, whose display id is kept for the placement below.
        final ByteBuf book = this.session.java(ClientboundPackets26_3.RECIPE_BOOK_ADD);
        assertEquals(1, Types.VAR_INT.readPrimitive(book));
        final int displayId = Types.VAR_INT.readPrimitive(book);

        final ByteBuf place = packet(ServerboundPackets26_3.PLACE_RECIPE.getId());
        // Window 3, then the display id, then false.
        Types.VAR_INT.writePrimitive(place, 3);
        Types.VAR_INT.writePrimitive(place, displayId);
        place.writeBoolean(false);
        assertFalse(this.user.transformServerbound(place));
        final ByteBuf ghost = this.session.java(ClientboundPackets26_3.PLACE_GHOST_RECIPE);
        // The ghost recipe answers window 3, the window of the placement.
        assertEquals(3, Types.VAR_INT.readPrimitive(ghost));
        assertEquals(0, Types.VAR_INT.readPrimitive(ghost)); // shapeless display
    }

    @Test
    void aCreativeMenuStackPutIntoTheHotbarIsCreatedOnTheServer() {
        final ByteBuf content = packet(ClientboundBedrockPackets.CREATIVE_CONTENT.getId());
        // One group in category 1, named and shown with a stone icon.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(content, 1);
        content.writeIntLE(1);
        BedrockTypes.STRING.write(content, "itemGroup.name.stone");
        writeInstance(content, ITEMS.get("minecraft:stone"), 1);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(content, 1);
        // Entry id 15 is the value the creative craft action must carry.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(content, 15); // entry id
        writeInstance(content, ITEMS.get("minecraft:stone"), 1);
        // The 0 after the entry places it in group 0.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(content, 0);
        assertFalse(this.user.transformClientbound(content));

        final ByteBuf set = packet(ServerboundPackets26_3.SET_CREATIVE_MODE_SLOT.getId());
        // Java slot 36 is the first hotbar slot, Bedrock inventory slot 0.
        set.writeShort(36); // the first hotbar slot
        // Sends the Java item from the catalog's first entry, so the translator can match the
        // stack to creative entry 15.
        VersionedTypes.V26_3.untrustedItem.write(set, this.user.get(ItemRewriter.class).getCreativeCatalog().entries().getFirst().javaItem());
        assertFalse(this.user.transformServerbound(set));
        // The tracker fills inventory slot 0 with stone before the server answers.
        assertEquals((int) ITEMS.get("minecraft:stone"), this.user.get(InventoryTracker.class).getInventoryContainer().getItem(0).identifier());
        final ByteBuf request = this.channel.readOutbound();
        assertEquals(ServerboundBedrockPackets.ITEM_STACK_REQUEST.getId(), Types.VAR_INT.readPrimitive(request));
        assertEquals(1, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(request));
        BedrockTypes.VAR_INT.read(request);
        // Two actions: create from the creative entry, then place the created stack.
        assertEquals(2, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(request));
        assertEquals(14, request.readByte()); // craft creative
        assertEquals(15, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(request));
        // After the entry id comes a byte of 1, then a place action with count 1.
        assertEquals(1, request.readByte());
        assertEquals(1, request.readByte()); // place
        assertEquals(1, request.readByte());
        assertEquals(60, request.readByte()); // from the created output
    }

    @Test
    void theScreenHandshakeOwnsTheInventorysCloseAndItsClicks() {
        // Adds the screen close channel straight to ChannelStorage, without the confirmation step.
        this.user.get(ChannelStorage.class).addChannels(List.of("viabedrock:player_inventory_screen_close_v1"));
        // Stone with net id 7 in inventory slot 0, checked at the end to show the click changed
        // nothing.
        final BedrockItem stone = new BedrockItem(ITEMS.get("minecraft:stone"));
        stone.setNetId(7);
        this.user.get(InventoryTracker.class).getInventoryContainer().setItem(0, stone);
        this.open(0, -1); // the server has the inventory open
        this.user.transformServerbound(serverbound(PlayerInventoryScreenRequest.CHANNEL, PlayerInventoryScreenRequest.TYPE, new PlayerInventoryScreenRequest(true, 1L)));
        // Discards the handshake's Bedrock packets so the checks below see only new output.
        this.drainBedrock();

        // The Java window's close is the handshake's: nothing goes to the server.
        final ByteBuf close = packet(ServerboundPackets26_3.CONTAINER_CLOSE.getId());
        Types.VAR_INT.writePrimitive(close, 0);
        this.user.transformServerbound(close);
        // Nothing goes to the server for this close.
        assertNull(this.channel.readOutbound());

        // Once the client gave the screen up, a late click in its window is refused.
        this.user.transformServerbound(serverbound(PlayerInventoryScreenRequest.CHANNEL, PlayerInventoryScreenRequest.TYPE, new PlayerInventoryScreenRequest(false, 1L)));
        // Discards any Bedrock packets the release sends.
        this.drainBedrock();
        final ByteBuf click = packet(ServerboundPackets26_3.CONTAINER_CLICK.getId());
        Types.VAR_INT.writePrimitive(click, 0);
        Types.VAR_INT.writePrimitive(click, 0);
        // Window 0, state id 0, slot 36, button 0.
        click.writeShort(36).writeByte(0);
        Types.VAR_INT.writePrimitive(click, 0); // pickup
        this.user.transformServerbound(click);
        // The click sends no request, and the stone keeps net id 7 in slot 0, so the tracker did
        // not move it.
        assertNull(this.channel.readOutbound());
        assertEquals(7, this.user.get(InventoryTracker.class).getInventoryContainer().getItem(0).netId());
    }

    @Test
    void anAnvilOpensAsTheJavaAnvilScreen() {
        // Container 4 with Bedrock type 5 becomes an AnvilContainer.
        this.open(4, 5);
        assertInstanceOf(AnvilContainer.class, this.user.get(InventoryTracker.class).getCurrentContainer());
        final ByteBuf screen = this.session.java(ClientboundPackets26_3.OPEN_SCREEN);
        // Java window 4 with screen type 8.
        assertEquals(4, Types.VAR_INT.readPrimitive(screen));
        assertEquals(8, Types.VAR_INT.readPrimitive(screen)); // anvil

        // The name typed in the anvil names the previewed result.
        final AnvilContainer anvil = (AnvilContainer) this.user.get(InventoryTracker.class).getCurrentContainer();
        // Stone goes into anvil slot 1, which gives the rename a result to preview.
        anvil.setItem(1, new BedrockItem(ITEMS.get("minecraft:stone")));
        final ByteBuf rename = packet(ServerboundPackets26_3.RENAME_ITEM.getId());
        Types.STRING.write(rename, "Block");
        assertFalse(this.user.transformServerbound(rename));
        // Slot 50 holds the previewed result, and the typed name lands in its display Name.
        assertEquals("Block", anvil.getItem(50).tag().getCompoundTag("display").getString("Name"));
    }

    @Test
    void theMapNameDialogRenamesInTheOpenCartographyTable() {
        this.open(6, 30);
        final ByteBuf click = packet(ServerboundPackets26_3.CONTAINER_CLICK.getId());
        // Window 6, state id 0, slot 2, button 1, mode 1.
        Types.VAR_INT.writePrimitive(click, 6);
        Types.VAR_INT.writePrimitive(click, 0);
        click.writeShort(2).writeByte(1);
        Types.VAR_INT.writePrimitive(click, 1); // shift-right-click on the result
        this.user.transformServerbound(click);
        // ISO-8859-1 maps each byte to one char, so the dialog's ASCII text can be searched by
        // position.
        final String dialog = this.session.java(ClientboundPackets26_3.SHOW_DIALOG).toString(StandardCharsets.ISO_8859_1);
        final int start = dialog.indexOf(CartographyContainer.NAME_RESPONSE_PREFIX);
        // The response id is the prefix plus the 36 characters that follow it.
        final String id = dialog.substring(start, start + CartographyContainer.NAME_RESPONSE_PREFIX.length() + 36);

        // The dialog answer: save true, with the name Treasure.
        final CompoundTag answer = new CompoundTag();
        answer.putBoolean("save", true);
        answer.putString("name", "Treasure");
        final ByteBuf response = packet(ServerboundPackets26_3.CUSTOM_CLICK_ACTION.getId());
        Types.STRING.write(response, id);
        // The tag is written into its own buffer first, so its byte length can be written before
        // it as a var int.
        final ByteBuf tag = Unpooled.buffer();
        Types.TAG.write(tag, answer);
        Types.VAR_INT.writePrimitive(response, tag.readableBytes());
        response.writeBytes(tag);
        assertFalse(this.user.transformServerbound(response));
        // The name arrives in the cartography payload that the translator sends to the client.
        assertEquals("Treasure", this.session.payload("viabedrock:cartography", CartographyState.TYPE).name());
    }

    /**
     * Sends a Bedrock container open with the given id and type, at position (0, 64, 0) with
     * entity id -1, and expects the call to return false.
     */
    private void open(final int containerId, final int type) {
        final ByteBuf open = packet(ClientboundBedrockPackets.CONTAINER_OPEN.getId());
        open.writeByte(containerId).writeByte(type);
        BedrockTypes.BLOCK_POSITION.write(open, new BlockPosition(0, 64, 0));
        BedrockTypes.VAR_LONG.write(open, -1L);
        assertFalse(this.user.transformClientbound(open));
    }

    /**
     * Reads outbound packets until the queue is empty.
     */
    private void drainBedrock() {
        while (this.channel.readOutbound() != null) {
            // dropped
        }
    }

}
