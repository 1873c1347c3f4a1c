/*
 * Tests the core inventory and container translation between a Bedrock server and a Java client.
 * Inventory content and slot updates become Java content packets, hotbar selection moves the held
 * slot, and creative stacks map back to catalog entries. Java clicks become item stack requests,
 * and a smithing table's close waits for its return request. Container responses renumber net ids,
 * crafting data becomes Java recipes, and refused requests roll back. Each test writes raw Bedrock
 * or Java packets, passes them through the session's connection, and checks both the
 * InventoryTracker state and the packets read from the channel.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.LongTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.data.StructuredDataKey;
import com.viaversion.viaversion.api.minecraft.item.Item;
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

import net.draberia.viabedrock.api.model.container.block.CartographyContainer;
import net.draberia.viabedrock.api.model.container.block.CraftingTableContainer;
import net.draberia.viabedrock.api.model.container.block.SmithingContainer;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.protocol.model.CreativeCatalog;
import net.draberia.viabedrock.protocol.model.PlayerRecipeModel;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static net.draberia.viabedrock.protocol.TranslatorSession.packet;
import static net.draberia.viabedrock.protocol.TranslatorSession.writeNewStack;
import static net.draberia.viabedrock.protocol.packet.RecipeData.nameDescriptor;
import static net.draberia.viabedrock.protocol.packet.RecipeData.recipeTail;
import static net.draberia.viabedrock.protocol.packet.RecipeData.writeInstance;
import static net.draberia.viabedrock.protocol.packet.RecipeData.writeMixes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ContainerPacketsTest {

    /**
     * Bedrock runtime ids, registered with the session before each test.
     */
    private static final Map<String, Integer> ITEMS = Map.of(
        "minecraft:stone", 300, "minecraft:stone_slab", 301, "minecraft:stick", 302, "minecraft:oak_planks", 303,
        "minecraft:netherite_upgrade_smithing_template", 304, "minecraft:diamond_sword", 305, "minecraft:netherite_ingot", 306,
        "minecraft:netherite_sword", 307, "minecraft:filled_map", 308, "minecraft:glass_pane", 309
    );
    /**
     * The Java registry id of the stone slab, compared against translated items.
     */
    private static final int JAVA_STONE_SLAB = BedrockProtocol.MAPPINGS.getJavaItems().get("minecraft:stone_slab");

    private final TranslatorSession session = new TranslatorSession();
    private final EmbeddedChannel channel = this.session.channel;
    private final UserConnection user = this.session.user;

    @BeforeEach
    void connect() {
        // Only stone gets component data: a swing duration of 0.25 from stoneComponents.
        this.session.items(ITEMS, name -> name.equals("minecraft:stone") ? stoneComponents() : null);
    }

    @Test
    void inventoryContentFillsTheJavaInventoryWindow() {
        final ByteBuf content = packet(ClientboundBedrockPackets.INVENTORY_CONTENT.getId());
        // Container id 0, then 36 slots.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(content, 0);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(content, 36);
        // Hotbar slot 0: five named stone with network id 7.
        final ByteBuf nbt = Unpooled.buffer();
        // Little-endian NBT: a root compound (tag 10) with an empty name, then a compound named
        // display.
        nbt.writeByte(10).writeShortLE(0);
        nbt.writeByte(10).writeShortLE(7).writeBytes("display".getBytes(StandardCharsets.US_ASCII));
        // A string tag (8) named Name with the value Hi, then two end tags (0) close display and
        // the root.
        nbt.writeByte(8).writeShortLE(4).writeBytes("Name".getBytes(StandardCharsets.US_ASCII)).writeShortLE(2).writeBytes("Hi".getBytes(StandardCharsets.US_ASCII));
        nbt.writeByte(0).writeByte(0);
        // Five stone with net id 7 and the display tag go into hotbar slot 0; the 35 slots after
        // it are empty.
        writeNewStack(content, ITEMS.get("minecraft:stone"), 5, 7, nbt);
        for (int slot = 1; slot < 36; slot++) {
            writeNewStack(content, 0, 0, null, null);
        }
        content.writeByte(29).writeBoolean(false); // container name, no dynamic id
        writeNewStack(content, 0, 0, null, null); // an empty storage item
        assertFalse(this.user.transformClientbound(content));

        // The tracker keeps the stack's net id and its NBT.
        final BedrockItem stone = this.user.get(InventoryTracker.class).getInventoryContainer().getItem(0);
        assertEquals(7, stone.netId());
        assertEquals("Hi", stone.tag().getCompoundTag("display").getString("Name"));
        final ByteBuf out = this.session.java(ClientboundPackets26_3.CONTAINER_SET_CONTENT);
        // Window 0, then the state id, then 46 slots: the full Java inventory window.
        assertEquals(0, Types.VAR_INT.readPrimitive(out)); // window
        Types.VAR_INT.readPrimitive(out); // state id
        assertEquals(46, Types.VAR_INT.readPrimitive(out));
        for (int slot = 0; slot < 46; slot++) {
            final Item item = VersionedTypes.V26_3.item.read(out);
            // Bedrock hotbar slot 0 is Java slot 36.
            assertEquals(slot == 36 ? 1 : 0, item.identifier());
            if (slot == 36) {
                assertEquals(5, item.amount());
                final CompoundTag custom = item.dataContainer().get(StructuredDataKey.CUSTOM_DATA);
                // Custom data keeps the Bedrock identifier and the original tag under user_data,
                // so the Bedrock stack can be rebuilt.
                assertEquals("minecraft:stone", custom.getString("viabedrock:item_identifier"));
                assertEquals("Hi", custom.getCompoundTag("viabedrock:item_stack").getCompoundTag("user_data").getCompoundTag("display").getString("Name"));
                // Swinging for 0.25 s takes 5 ticks.
                assertEquals(5, custom.getCompoundTag("viabedrock:item_animation").getInt("swing_duration_ticks"));
            }
        }

        // A single slot update: offhand slot 0, shown in Java slot 45.
        final ByteBuf slot = packet(ClientboundBedrockPackets.INVENTORY_SLOT.getId());
        // Container id 119 and slot 0.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(slot, 119);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(slot, 0);
        slot.writeBoolean(true).writeByte(34).writeBoolean(false);
        slot.writeBoolean(false); // no storage item
        // Two stone slabs with net id 8.
        writeNewStack(slot, ITEMS.get("minecraft:stone_slab"), 2, 8, null);
        assertFalse(this.user.transformClientbound(slot));
        // A single slot update is answered with a whole content packet.
        final ByteBuf update = this.session.java(ClientboundPackets26_3.CONTAINER_SET_CONTENT);
        // Window, state id and count are one byte each; slots 0 to 44 are skipped to reach slot
        // 45.
        update.skipBytes(3); // window, state id, count
        for (int index = 0; index < 45; index++) {
            VersionedTypes.V26_3.item.read(update);
        }
        assertEquals(JAVA_STONE_SLAB, VersionedTypes.V26_3.item.read(update).identifier());
    }

    @Test
    void theServersHotbarSelectionMovesTheJavaHeldSlot() {
        final BedrockItem stone = new BedrockItem(ITEMS.get("minecraft:stone"));
        // Stone in hotbar slot 4, expected later as the selected item.
        this.user.get(InventoryTracker.class).getInventoryContainer().setItem(4, stone);
        final ByteBuf hotbar = packet(ClientboundBedrockPackets.PLAYER_HOTBAR.getId());
        // Selected slot 4, container 0, select flag true.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(hotbar, 4);
        hotbar.writeByte(0).writeBoolean(true);
        // A true result means the buffer now holds the Java packet: SET_HELD_SLOT for slot 4.
        assertTrue(this.user.transformClientbound(hotbar));
        assertEquals(ClientboundPackets26_3.SET_HELD_SLOT.getId(), Types.VAR_INT.readPrimitive(hotbar));
        assertEquals(4, Types.VAR_INT.readPrimitive(hotbar));
        // The tracker's selection follows too, so getSelectedHotbarItem returns the stone in slot
        // 4.
        assertEquals(stone, this.user.get(InventoryTracker.class).getInventoryContainer().getSelectedHotbarItem());
    }

    @Test
    void creativeContentMapsCreativeMenuStacksBackToTheirEntries() {
        final ByteBuf content = packet(ClientboundBedrockPackets.CREATIVE_CONTENT.getId());
        // One group, category 1, with a stone icon.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(content, 1);
        content.writeIntLE(1); // construction
        BedrockTypes.STRING.write(content, "itemGroup.name.stone");
        writeInstance(content, ITEMS.get("minecraft:stone"), 1);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(content, 2);
        for (final String name : List.of("minecraft:stone", "minecraft:stone_slab")) {
            // Each entry id is the length of the name: 15 for stone and 20 for stone_slab.
            // Distinct ids show which entry a lookup found.
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(content, name.length()); // entry id
            writeInstance(content, ITEMS.get(name), 1);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(content, 0);
        }
        assertFalse(this.user.transformClientbound(content));

        final CreativeCatalog catalog = this.user.get(ItemRewriter.class).getCreativeCatalog();
        // Both entries were written with group 0.
        assertEquals(2, catalog.groupEntries(0).size());
        // A stack taken from the creative menu carries its entry id; one from elsewhere is found
        // by its Bedrock stack.
        assertEquals("minecraft:stone_slab".length(), catalog.creativeEntry(catalog.entries().get(1).javaItem()).netId());
        // A Java item built from a plain Bedrock stone stack, not taken from the catalog, still
        // finds entry 15.
        final Item stone = this.user.get(ItemRewriter.class).javaItem(new BedrockItem(ITEMS.get("minecraft:stone")));
        assertEquals("minecraft:stone".length(), catalog.creativeEntry(stone).netId());
    }

    @Test
    void inventoryWindowClicksBecomeStackRequests() {
        final InventoryTracker inventory = this.user.get(InventoryTracker.class);
        // Five stone with net id 7 in hotbar slot 0.
        final BedrockItem stone = new BedrockItem(ITEMS.get("minecraft:stone"), (short) 0, (byte) 5);
        stone.setNetId(7);
        inventory.getInventoryContainer().setItem(0, stone);

        // Left-click on Java slot 36, the first hotbar slot: the stack goes to the cursor.
        this.user.transformServerbound(click(0, 36, 0));
        // The tracker moves the stack to the cursor (HUD slot 0) before the server answers.
        assertEquals(5, inventory.getHudContainer().getItem(0).amount());
        assertTrue(inventory.getInventoryContainer().getItem(0).isEmpty());
        // Each click sends one request with one action, read here up to that action.
        final ByteBuf take = this.stackRequest();
        assertEquals(0, take.readByte()); // take
        assertEquals(5, take.readByte());
        assertEquals(28, take.readByte()); // from the hotbar
        // No dynamic id flag, then slot 0.
        take.skipBytes(2); // no dynamic id, slot 0
        assertEquals(7, BedrockTypes.VAR_INT.read(take));
        assertEquals(59, take.readByte()); // to the cursor

        // Left-click on Java slot 9, the first main slot: the cursor is placed there.
        this.user.transformServerbound(click(0, 9, 0));
        // Java slot 9 is Bedrock inventory slot 9, and the five stone land there.
        assertEquals(5, inventory.getInventoryContainer().getItem(9).amount());
        assertEquals(1, this.stackRequest().readByte()); // place
        // Shift-click moves it back to the hotbar.
        this.user.transformServerbound(click(0, 9, 1));
        assertEquals(5, inventory.getInventoryContainer().getItem(0).amount());
        assertTrue(inventory.getInventoryContainer().getItem(9).isEmpty());
    }

    @Test
    void closingASmithingTableHandsItsInputsBackBeforeTheClose() {
        final ByteBuf open = packet(ClientboundBedrockPackets.CONTAINER_OPEN.getId());
        // Container 5 with Bedrock type 33 opens a smithing table.
        open.writeByte(5).writeByte(33);
        BedrockTypes.BLOCK_POSITION.write(open, new BlockPosition(0, 64, 0));
        BedrockTypes.VAR_LONG.write(open, -1L);
        assertFalse(this.user.transformClientbound(open));
        final InventoryTracker inventory = this.user.get(InventoryTracker.class);
        final BedrockItem template = new BedrockItem(ITEMS.get("minecraft:netherite_upgrade_smithing_template"));
        // Net id 3 lets the return request name the template.
        template.setNetId(3);
        inventory.getCurrentContainer().setItem(SmithingContainer.TEMPLATE_SLOT, template);

        final ByteBuf close = packet(ServerboundPackets26_3.CONTAINER_CLOSE.getId());
        Types.VAR_INT.writePrimitive(close, 5);
        assertFalse(this.user.transformServerbound(close));
        // The template goes back to the first free inventory slot first.
        assertEquals((int) ITEMS.get("minecraft:netherite_upgrade_smithing_template"), inventory.getInventoryContainer().getItem(0).identifier());
        final ByteBuf request = this.channel.readOutbound();
        assertEquals(ServerboundBedrockPackets.ITEM_STACK_REQUEST.getId(), Types.VAR_INT.readPrimitive(request));
        BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(request);
        // The return request's id is needed for the response below.
        final int requestId = BedrockTypes.VAR_INT.read(request);
        // The container close has not been sent yet; it waits for the return request's answer.
        assertNull(this.channel.readOutbound());

        // Accepted, with the same request id and no container changes.
        final ByteBuf response = packet(ClientboundBedrockPackets.ITEM_STACK_RESPONSE.getId());
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(response, 1);
        response.writeByte(0);
        BedrockTypes.VAR_INT.write(response, requestId);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(response, 0);
        assertFalse(this.user.transformClientbound(response));
        // Only after the accepted response is the Bedrock close for container 5 sent.
        final ByteBuf containerClose = this.channel.readOutbound();
        assertEquals(ServerboundBedrockPackets.CONTAINER_CLOSE.getId(), Types.VAR_INT.readPrimitive(containerClose));
        assertEquals(5, containerClose.readByte());
    }

    @Test
    void containersOpenAsJavaScreensAndCloseWithTheServer() {
        final ByteBuf open = packet(ClientboundBedrockPackets.CONTAINER_OPEN.getId());
        open.writeByte(3).writeByte(1); // id 3, workbench
        BedrockTypes.BLOCK_POSITION.write(open, new BlockPosition(1, 64, 2));
        BedrockTypes.VAR_LONG.write(open, -1L);
        assertFalse(this.user.transformClientbound(open));
        final InventoryTracker inventory = this.user.get(InventoryTracker.class);
        assertInstanceOf(CraftingTableContainer.class, inventory.getCurrentContainer());
        // Java window 3 with screen type 12.
        final ByteBuf screen = this.session.java(ClientboundPackets26_3.OPEN_SCREEN);
        assertEquals(3, Types.VAR_INT.readPrimitive(screen));
        assertEquals(12, Types.VAR_INT.readPrimitive(screen)); // crafting

        // A response naming main inventory slot 32 renumbers that stack, not the grid's slot 32.
        final BedrockItem stone = new BedrockItem(ITEMS.get("minecraft:stone"));
        final BedrockItem stick = new BedrockItem(ITEMS.get("minecraft:stick"));
        stick.setNetId(2);
        inventory.getInventoryContainer().setItem(32, stone);
        inventory.getCurrentContainer().setItem(32, stick);
        // An accepted response for request 1 with one container entry.
        final ByteBuf response = packet(ClientboundBedrockPackets.ITEM_STACK_RESPONSE.getId());
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(response, 1);
        response.writeByte(0);
        BedrockTypes.VAR_INT.write(response, 1);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(response, 1);
        response.writeByte(29).writeBoolean(false); // the main inventory
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(response, 1);
        // Slot 32, then bytes 0 and 1, then net id 9, two empty strings and a 0.
        response.writeByte(32).writeByte(0).writeByte(1);
        BedrockTypes.VAR_INT.write(response, 9);
        BedrockTypes.STRING.write(response, "");
        BedrockTypes.STRING.write(response, "");
        BedrockTypes.VAR_INT.write(response, 0);
        assertFalse(this.user.transformClientbound(response));
        // Only the main inventory stack gets net id 9; the table's stick keeps 2.
        assertEquals(9, stone.netId());
        assertEquals(2, stick.netId());

        final ByteBuf close = packet(ClientboundBedrockPackets.CONTAINER_CLOSE.getId());
        // Closes container 3.
        close.writeByte(3).writeByte(1).writeBoolean(true);
        assertFalse(this.user.transformClientbound(close));
        // The tracker drops the current container, and Java gets a close for window 3.
        assertNull(inventory.getCurrentContainer());
        assertEquals(3, Types.VAR_INT.readPrimitive(this.session.java(ClientboundPackets26_3.CONTAINER_CLOSE)));
    }

    @Test
    void craftingDataBecomesJavaRecipesAndMatchesTheGrid() {
        final ByteBuf data = packet(ClientboundBedrockPackets.CRAFTING_DATA.getId());
        // Two recipes: a stonecutter recipe and a shaped crafting table recipe.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 2);
        // Stonecutter: stone gives two slabs.
        BedrockTypes.VAR_INT.write(data, 0);
        BedrockTypes.STRING.write(data, "slab");
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 1);
        nameDescriptor(data, "minecraft:stone", 1);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 1);
        writeInstance(data, ITEMS.get("minecraft:stone_slab"), 2);
        recipeTail(data, "stonecutter", 1);
        // Crafting table, shaped 1x2 and asymmetric: planks above a stick.
        BedrockTypes.VAR_INT.write(data, 1);
        BedrockTypes.STRING.write(data, "tall");
        // Width 1 and height 2; the descriptors follow row by row, planks then stick.
        BedrockTypes.VAR_INT.write(data, 1);
        BedrockTypes.VAR_INT.write(data, 2);
        nameDescriptor(data, "minecraft:oak_planks", 1);
        nameDescriptor(data, "minecraft:stick", 1);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 1);
        writeInstance(data, ITEMS.get("minecraft:stone"), 1);
        // Sixteen zero bytes.
        data.writeZero(16);
        BedrockTypes.STRING.write(data, "crafting_table");
        BedrockTypes.VAR_INT.write(data, 0);
        data.writeBoolean(false); // not symmetric
        data.writeByte(1); // always unlocked
        // After the unlock byte comes the unsigned var int 2, then the packet tail.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 2);
        writeMixes(data);
        assertFalse(this.user.transformClientbound(data));

        final ByteBuf recipes = this.session.java(ClientboundPackets26_3.UPDATE_RECIPES);
        // No smithing property sets.
        assertEquals(0, Types.VAR_INT.readPrimitive(recipes)); // no smithing property sets
        // One stonecutter recipe follows.
        assertEquals(1, Types.VAR_INT.readPrimitive(recipes));
        // The input holder set names a single id, 1.
        assertEquals(List.of(1), java.util.Arrays.stream(Types.HOLDER_SET.read(recipes).ids()).boxed().toList());
        Types.VAR_INT.readPrimitive(recipes); // slot display
        // The stonecutter result is two Java stone slabs.
        final Item slab = VersionedTypes.V26_3.itemTemplate.read(recipes);
        assertEquals(JAVA_STONE_SLAB, slab.identifier());
        assertEquals(2, slab.amount());
        // The recipe book add packet is read off the inbound queue.
        this.session.java(ClientboundPackets26_3.RECIPE_BOOK_ADD);

        // In the table grid, the pattern fits any column, and nothing else may lie in the grid.
        final CraftingTableContainer table = new CraftingTableContainer(this.user, (byte) 4, null, null);
        // In a three-wide grid, offsets 2 and 5 are in the same column one row apart. The 1x2
        // pattern placed in the right column still matches.
        table.setItem(CraftingTableContainer.FIRST_INPUT_SLOT + 2, new BedrockItem(ITEMS.get("minecraft:oak_planks")));
        table.setItem(CraftingTableContainer.FIRST_INPUT_SLOT + 5, new BedrockItem(ITEMS.get("minecraft:stick")));
        final CraftingDataTracker tracker = this.user.get(CraftingDataTracker.class);
        assertEquals("tall", tracker.getRecipeMatch(table).data().recipe().getUniqueId());
        // An extra stone in the first input slot means no recipe matches.
        table.setItem(CraftingTableContainer.FIRST_INPUT_SLOT, new BedrockItem(ITEMS.get("minecraft:stone")));
        assertNull(tracker.getRecipeMatch(table));
    }

    @Test
    void playerCraftingViewCountsWhatTheInventoryCanMake() {
        final ByteBuf data = packet(ClientboundBedrockPackets.CRAFTING_DATA.getId());
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 1);
        // One oak plank gives four sticks, in the 2x2 grid too.
        BedrockTypes.VAR_INT.write(data, 0);
        BedrockTypes.STRING.write(data, "sticks");
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 1);
        nameDescriptor(data, "minecraft:oak_planks", 1);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 1);
        writeInstance(data, ITEMS.get("minecraft:stick"), 4);
        recipeTail(data, "crafting_table", 1);
        writeMixes(data);
        assertFalse(this.user.transformClientbound(data));

        // The test builds its own entity tracker with the client player and puts it on the
        // connection.
        final EntityTracker entities = new EntityTracker(this.user);
        entities.addEntity(new ClientPlayerEntity(this.user, 1L, 1L, 1, java.util.UUID.randomUUID()));
        this.user.put(entities);
        final InventoryTracker inventory = this.user.get(InventoryTracker.class);
        // Three oak planks in inventory slot 3.
        inventory.getInventoryContainer().setItem(3, new BedrockItem(ITEMS.get("minecraft:oak_planks"), (short) 0, (byte) 3));
        final ByteBuf open = packet(ClientboundBedrockPackets.CONTAINER_OPEN.getId());
        // Opens the player inventory so its crafting view applies.
        open.writeByte(0).writeByte(-1); // the player inventory
        BedrockTypes.BLOCK_POSITION.write(open, new BlockPosition(0, 0, 0));
        BedrockTypes.VAR_LONG.write(open, -1L);
        assertFalse(this.user.transformClientbound(open));

        final PlayerRecipeModel model = new PlayerRecipeModel(this.user.get(ItemRewriter.class), this.user.get(CraftingDataTracker.class),
            inventory.getInventoryContainer(), false, false, new byte[0]);
        // Three planks times four sticks per plank gives 12.
        assertEquals(12, model.outputCount(new BedrockItem(ITEMS.get("minecraft:stick"))));
    }

    @Test
    void smithingResultTakeIsRequestedAndRolledBackWhenRefused() {
        final ByteBuf data = packet(ClientboundBedrockPackets.CRAFTING_DATA.getId());
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 1);
        // Type 8 is a smithing transform with id netherite_sword.
        BedrockTypes.VAR_INT.write(data, 8); // smithing transform
        BedrockTypes.STRING.write(data, "netherite_sword");
        // Template, base and addition descriptors, in that order.
        nameDescriptor(data, "minecraft:netherite_upgrade_smithing_template", 1);
        nameDescriptor(data, "minecraft:diamond_sword", 1);
        nameDescriptor(data, "minecraft:netherite_ingot", 1);
        writeInstance(data, ITEMS.get("minecraft:netherite_sword"), 1);
        BedrockTypes.STRING.write(data, "smithing_table");
        // Network id 42 is the id the craft action below must carry.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 42);
        writeMixes(data);
        assertFalse(this.user.transformClientbound(data));

        final ByteBuf open = packet(ClientboundBedrockPackets.CONTAINER_OPEN.getId());
        open.writeByte(5).writeByte(33);
        BedrockTypes.BLOCK_POSITION.write(open, new BlockPosition(0, 64, 0));
        BedrockTypes.VAR_LONG.write(open, -1L);
        assertFalse(this.user.transformClientbound(open));
        final InventoryTracker inventory = this.user.get(InventoryTracker.class);
        final SmithingContainer smithing = (SmithingContainer) inventory.getCurrentContainer();
        // Net ids 10, 11 and 12 go to the template, sword and ingot in list order. The slot is
        // chosen from the name.
        int netId = 10;
        for (String name : List.of("minecraft:netherite_upgrade_smithing_template", "minecraft:diamond_sword", "minecraft:netherite_ingot")) {
            final BedrockItem item = new BedrockItem(ITEMS.get(name));
            item.setNetId(netId++);
            smithing.setItem(name.contains("template") ? SmithingContainer.TEMPLATE_SLOT : name.contains("sword") ? SmithingContainer.INPUT_SLOT : SmithingContainer.MATERIAL_SLOT, item);
        }
        // The preview follows the inputs.
        assertEquals((int) ITEMS.get("minecraft:netherite_sword"), smithing.getItem(SmithingContainer.RESULT_SLOT).identifier());
        // Discards Java packets sent for the slot changes above.
        this.drainJava();

        final ByteBuf click = packet(ServerboundPackets26_3.CONTAINER_CLICK.getId());
        Types.VAR_INT.writePrimitive(click, 5);
        Types.VAR_INT.writePrimitive(click, 0);
        // Window 5, state id 0, slot 3, button 0; the result is taken from Java slot 3.
        click.writeShort(3).writeByte(0);
        Types.VAR_INT.writePrimitive(click, 0); // pickup
        assertFalse(this.user.transformServerbound(click));
        // The sword is on the cursor before the server answers.
        assertEquals((int) ITEMS.get("minecraft:netherite_sword"), inventory.getHudContainer().getItem(0).identifier());
        final ByteBuf request = this.channel.readOutbound();
        assertEquals(ServerboundBedrockPackets.ITEM_STACK_REQUEST.getId(), Types.VAR_INT.readPrimitive(request));
        assertEquals(1, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(request));
        final int requestId = BedrockTypes.VAR_INT.read(request);
        // Five actions: craft, three consumes, and the final take.
        assertEquals(5, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(request)); // craft, 3 consumes, place
        assertEquals(12, request.readByte()); // craft recipe
        assertEquals(42, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(request));
        // Times crafted.
        request.readByte(); // times crafted
        // Each input is consumed with action 5, then four bytes and its net id.
        for (int consume = 0; consume < 3; consume++) {
            assertEquals(5, request.readByte());
            request.skipBytes(4); // amount, container, no dynamic id, slot
            BedrockTypes.VAR_INT.read(request);
        }
        // The last action is a take (0) that moves the result to the cursor.
        assertEquals(0, request.readByte()); // the result is taken to the cursor

        final ByteBuf response = packet(ClientboundBedrockPackets.ITEM_STACK_RESPONSE.getId());
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(response, 1);
        // A refused entry carries no container list.
        response.writeByte(1); // refused
        BedrockTypes.VAR_INT.write(response, requestId);
        assertFalse(this.user.transformClientbound(response));
        // The rollback empties the cursor and puts the diamond sword back in its input slot.
        assertTrue(inventory.getHudContainer().getItem(0).isEmpty());
        assertEquals((int) ITEMS.get("minecraft:diamond_sword"), smithing.getItem(SmithingContainer.INPUT_SLOT).identifier());
        // A content packet that resyncs the Java window follows the rollback.
        this.session.java(ClientboundPackets26_3.CONTAINER_SET_CONTENT);
    }

    @Test
    void cartographyLockRequestsALockedCopyOfTheMap() {
        final ByteBuf open = packet(ClientboundBedrockPackets.CONTAINER_OPEN.getId());
        // Container 6 with Bedrock type 30 opens a cartography table.
        open.writeByte(6).writeByte(30);
        BedrockTypes.BLOCK_POSITION.write(open, new BlockPosition(0, 64, 0));
        BedrockTypes.VAR_LONG.write(open, -1L);
        assertFalse(this.user.transformClientbound(open));
        final CartographyContainer cartography = (CartographyContainer) this.user.get(InventoryTracker.class).getCurrentContainer();

        final BedrockItem map = new BedrockItem(ITEMS.get("minecraft:filled_map"));
        final CompoundTag tag = new CompoundTag();
        // The source map has map_uuid -5.
        tag.putLong("map_uuid", -5L);
        map.setTag(tag);
        cartography.setItem(12, map);
        // Adding a glass pane in slot 13 to the map in slot 12 sends the locked copy request at
        // once.
        cartography.setItem(13, new BedrockItem(ITEMS.get("minecraft:glass_pane")));

        final ByteBuf copy = this.channel.readOutbound();
        assertEquals(ServerboundBedrockPackets.MAP_CREATE_LOCKED_COPY.getId(), Types.VAR_INT.readPrimitive(copy));
        // The request names the source map -5 and then the id of the new copy.
        assertEquals(-5L, BedrockTypes.VAR_LONG.read(copy));
        final long preview = BedrockTypes.VAR_LONG.read(copy);
        // The result shows the locked copy, and the original map is left as it was.
        assertEquals(preview, ((LongTag) cartography.getItem(50).tag().get("map_uuid")).asLong());
        assertEquals(-5L, ((LongTag) cartography.getItem(12).tag().get("map_uuid")).asLong());
        // Mode 6 is the one the table reports after this lock.
        assertEquals(6, cartography.nativeMode());
    }

    /**
     * A minimal Java click: window, state id 0, slot, button 0 and mode; no changed slots or
     * carried item are written.
     */
    private static ByteBuf click(final int window, final int slot, final int mode) {
        final ByteBuf click = packet(ServerboundPackets26_3.CONTAINER_CLICK.getId());
        Types.VAR_INT.writePrimitive(click, window);
        Types.VAR_INT.writePrimitive(click, 0);
        click.writeShort(slot).writeByte(0);
        Types.VAR_INT.writePrimitive(click, mode);
        return click;
    }

    /**
     * The first action of the next single-request item stack request sent to the server.
     */
    private ByteBuf stackRequest() {
        final ByteBuf request = this.channel.readOutbound();
        assertEquals(ServerboundBedrockPackets.ITEM_STACK_REQUEST.getId(), Types.VAR_INT.readPrimitive(request));
        assertEquals(1, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(request));
        BedrockTypes.VAR_INT.read(request);
        assertEquals(1, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(request));
        return request;
    }

    /**
     * Discards every queued Java packet.
     */
    private void drainJava() {
        while (this.channel.readInbound() != null) {
            // dropped
        }
    }

    /**
     * Builds the component tag given for stone: components.minecraft:swing_duration.value = 0.25.
     */
    private static CompoundTag stoneComponents() {
        final CompoundTag swing = new CompoundTag();
        swing.putFloat("value", 0.25F);
        final CompoundTag components = new CompoundTag();
        components.put("minecraft:swing_duration", swing);
        final CompoundTag root = new CompoundTag();
        root.put("components", components);
        return root;
    }

}
