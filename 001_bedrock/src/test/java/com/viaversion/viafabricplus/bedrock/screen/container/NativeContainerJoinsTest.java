package com.viaversion.viafabricplus.bedrock.screen.container;

import static com.viaversion.viafabricplus.bedrock.TranslatorJoins.receive;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import com.viaversion.viafabricplus.bedrock.screen.BedrockCartographyScreen;
import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockUiContext;
import com.viaversion.viaversion.api.connection.UserConnection;
import net.draberia.viabedrock.api.model.CartographyState;
import net.draberia.viabedrock.api.model.NativeContainerData;
import net.draberia.viabedrock.api.model.NativeContainerMessage;
import net.draberia.viabedrock.api.model.NativeCookingMessage;
import net.draberia.viabedrock.api.model.NativePlayerInventoryAction;
import net.draberia.viabedrock.api.model.NativePlayerInventoryMessage;
import net.draberia.viabedrock.api.model.NativePlayerInventoryResult;
import net.draberia.viabedrock.api.model.container.ChestContainer;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;
import net.draberia.viabedrock.api.resourcepack.ui.NativeUiContext;
import net.draberia.viabedrock.api.resourcepack.ui.PlayerInventoryUi;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.data.enums.Dimension;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.NativeContainerUiState;
import net.fabricmc.loader.impl.launch.ExampleClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.state.GuiRenderState;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CartographyTableMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Native container screens as the program joins them: the translator's container payloads reach
 * the receivers that the entry class registers, over the ordinary screen of the open menu; and what
 * the game's container screen hooks ask of a native chest scene (the hover tests, the close on
 * player hurt, the swap from the ordinary screen) and the GUI item atlas scale.
 */
class NativeContainerJoinsTest {
    private final Minecraft minecraft = Minecraft.getInstance();
    private final List<Boolean> replacingWhenRemoved = new ArrayList<>();
    private ExampleClient.Session session;
    private int context;

    @BeforeAll
    static void start() throws Exception {
        TranslatorJoins.start();
    }

    @BeforeEach
    void connect() {
        this.session = ExampleClient.Session.open();
        this.context = BedrockUiContext.publish("test", NativeUiContext.program(List.of()));
    }

    @AfterEach
    void disconnect() {
        BedrockUiContext.clear();
        this.minecraft.gui.setScreen(null);
        this.minecraft.player = null;
        this.session.close();
    }

    /** The menu open with its ordinary screen, as the game opens it. */
    private <T extends AbstractContainerMenu> AbstractContainerScreen<T> open(final T menu, final int slots) {
        for (int slot = 0; slot < slots; slot++) menu.slots.add(new MovableSlot(slot));
        final LocalPlayer player = this.minecraft.player = new LocalPlayer(this.minecraft, null, this.minecraft.getConnection());
        player.containerMenu = menu;
        final AbstractContainerScreen<T> screen = new AbstractContainerScreen<>(menu, player.getInventory(), Component.literal("Container")) {
            @Override
            public void removed() {
                replacingWhenRemoved.add(BedrockNativeContainers.replacing(menu));
            }
        };
        this.minecraft.gui.setScreen(screen);
        return screen;
    }

    private void offer(final String channel, final int menuId, final long sequence, final ContainerUi.Kind kind, final boolean nativeActions, final List<Integer> data) {
        receive(this.session, channel, NativeContainerMessage.TYPE, new NativeContainerMessage(this.context, menuId, sequence, kind,
            new ContainerUi.Title("Container", false), nativeActions, kind.containerSlots(), data, false));
    }

    /** The UI program of a server pack with this one file ('quoted' JSON), published for the next offers. */
    private void pack(final String file, final String json) {
        final InMemoryContent pack = new InMemoryContent();
        pack.putString(file, json.replace('\'', '"'));
        this.context = BedrockUiContext.publish(file, new JsonUiProgram(List.of(new ResourcePack(pack)), layer -> true, key -> key));
    }

    /**
     * A chest offer for the open chest replaces its ordinary screen with the native scene over the
     * same menu; an offer for another menu leaves the screen as it is.
     */
    @Test
    void chestOfferPresentsTheNativeScene() {
        final ChestMenu menu = new ChestMenu(2, 3);
        final AbstractContainerScreen<ChestMenu> ordinary = open(menu, 63);
        offer(NativeContainerMessage.CHANNEL, 5, 1, ContainerUi.Kind.CHEST_3_ROWS, false, List.of());
        assertSame(ordinary, this.minecraft.gui.screen());
        offer(NativeContainerMessage.CHANNEL, 2, 1, ContainerUi.Kind.CHEST_3_ROWS, false, List.of());
        final BedrockNativeContainerScreen screen = assertInstanceOf(BedrockNativeContainerScreen.class, this.minecraft.gui.screen());
        assertSame(menu, screen.getMenu());
        assertSame(ordinary, screen.original());
    }

    /**
     * Live values reach the open native screen only for its own sequence and are drawn at its next
     * tick: a mode the scene cannot show then gives the ordinary screen back.
     */
    @Test
    void dataUpdateRedrawsTheOpenScreenAtItsNextTick() {
        final AbstractContainerScreen<CartographyTableMenu> ordinary = open(new CartographyTableMenu(3), 39);
        offer(NativeContainerMessage.WORKSTATIONS_CHANNEL, 3, 1, ContainerUi.Kind.CARTOGRAPHY, true, List.of(0));
        final BedrockNativeContainerScreen screen = assertInstanceOf(BedrockNativeContainerScreen.class, this.minecraft.gui.screen());
        receive(this.session, NativeContainerData.CHANNEL, NativeContainerData.TYPE, new NativeContainerData(3, 1, ContainerUi.Kind.CARTOGRAPHY, List.of(2)));
        screen.tick();
        assertSame(screen, this.minecraft.gui.screen());
        receive(this.session, NativeContainerData.CHANNEL, NativeContainerData.TYPE, new NativeContainerData(3, 2, ContainerUi.Kind.CARTOGRAPHY, List.of(9)));
        screen.tick();
        assertSame(screen, this.minecraft.gui.screen());
        receive(this.session, NativeContainerData.CHANNEL, NativeContainerData.TYPE, new NativeContainerData(3, 1, ContainerUi.Kind.CARTOGRAPHY, List.of(9)));
        screen.tick();
        assertSame(ordinary, this.minecraft.gui.screen());
    }

    /**
     * The cartography state of the open table opens its Bedrock cartography screen; once the
     * native scene wraps that screen, the next state still reaches it and renames the map.
     */
    @Test
    void cartographyStateReachesTheScreenBehindTheNativeScene() {
        open(new CartographyTableMenu(4), 39);
        receive(this.session, CartographyState.CHANNEL, CartographyState.TYPE, new CartographyState((byte) 4, 0, "rename", "Old"));
        final BedrockCartographyScreen cartography = assertInstanceOf(BedrockCartographyScreen.class, this.minecraft.gui.screen());
        offer(NativeContainerMessage.WORKSTATIONS_CHANNEL, 4, 1, ContainerUi.Kind.CARTOGRAPHY, true, List.of(1));
        final BedrockNativeContainerScreen screen = assertInstanceOf(BedrockNativeContainerScreen.class, this.minecraft.gui.screen());
        assertSame(cartography, screen.cartography());
        receive(this.session, CartographyState.CHANNEL, CartographyState.TYPE, new CartographyState((byte) 4, 0, "rename", "New"));
        assertEquals("New", cartography.mapName());
        assertSame(screen, this.minecraft.gui.screen());
    }

    /**
     * A furnace message for the open furnace menu shows the native cooking scene of the built-in
     * UI, with no server pack (its item cells are buttons, the only mapped nodes a cooking scene
     * takes), and a newer update of it refreshes that screen in place.
     */
    @Test
    void cookingMessagePresentsTheFurnaceScene() {
        final AbstractContainerMenu menu = new AbstractContainerMenu(3) {
        };
        open(menu, 39);
        final List<ContainerUi.Slot> slots = IntStream.range(0, 39).mapToObj(slot -> new ContainerUi.Slot(slot, Map.of())).toList();
        final CookingUi.Book book = new CookingUi.Book(2, false, 0, false, 0, 0, 0, "", "", new CookingUi.Selection("", -1), List.of(), List.of());
        final CookingUi.MenuView view = new CookingUi.MenuView(3, CookingUi.Family.FURNACE, "Furnace", slots, Map.of(), new CookingUi.Progress(0, 0, 0, 0), book);
        receive(this.session, NativeCookingMessage.CHANNEL, NativeCookingMessage.TYPE, new NativeCookingMessage(this.context, 3, 1, 1, view, Map.of()));
        final BedrockNativeContainerScreen screen = assertInstanceOf(BedrockNativeContainerScreen.class, this.minecraft.gui.screen());
        receive(this.session, NativeCookingMessage.CHANNEL, NativeCookingMessage.TYPE, new NativeCookingMessage(this.context, 3, 1, 2, view, Map.of()));
        assertSame(screen, this.minecraft.gui.screen());
        assertSame(menu, screen.getMenu());
    }

    /**
     * A player inventory message for the open inventory shows the native inventory scene; a
     * recipe press there goes to the translator, whose answer comes back to the client.
     */
    @Test
    void playerInventoryMessagePresentsTheSceneAndItsActionIsAnswered() {
        final AbstractContainerMenu menu = new AbstractContainerMenu(0) {
        };
        open(menu, 46);
        final PlayerInventoryUi.State state = new PlayerInventoryUi.State(false, false, 0, 0, 0, 0, false, "", "", "", List.of(0, 0, 0, 0), List.of(), "", -1);
        receive(this.session, NativePlayerInventoryMessage.CHANNEL, NativePlayerInventoryMessage.TYPE,
            new NativePlayerInventoryMessage(this.context, 0, 1, 1, 1, state, Map.of(), Map.of()));
        assertSame(menu, assertInstanceOf(BedrockNativeContainerScreen.class, this.minecraft.gui.screen()).getMenu());
        BedrockNativePlayerInventory.action(this.minecraft.getConnection(), menu, 3, NativePlayerInventoryAction.Kind.PRIMARY);
        assertEquals(NativePlayerInventoryResult.CHANNEL, this.session.received().getLast().toString());
    }

    /**
     * A scene that owns only some slots asks the translator to confirm its count-one scope: the
     * chest the translator shows under that sequence is confirmed and the scene stays past the
     * 100-tick wait; one it does not know is refused and gives the ordinary screen back.
     */
    @Test
    void countOneScopeIsConfirmedOrRefusedByTheTranslator() {
        pack("ui/chest_screen.json", "{'namespace':'chest','small_chest_screen':{'type':'panel','controls':[{'manual':{'type':'grid',"
            + "'collection_name':'container_items','grid_dimensions':[1,1],'controls':[{'one':{'type':'button','collection_index':0,'size':[18,18],"
            + "'button_mappings':[{'from_button_id':'button.menu_select','to_button_id':'button.container_auto_place_one','mapping_type':'pressed'}]}}]}}]}}");
        final UserConnection user = this.session.user();
        user.get(InventoryTracker.class).setCurrentContainer(new ChestContainer(user, (byte) 2, TextUtil.stringToTextComponent("Chest"), null, 27));
        final long sequence = user.get(NativeContainerUiState.class).present(2, ContainerUi.Kind.CHEST_3_ROWS, List.of());

        final AbstractContainerScreen<ChestMenu> ordinary = open(new ChestMenu(2, 3), 63);
        offer(NativeContainerMessage.CURRENT_CHANNEL, 2, sequence, ContainerUi.Kind.CHEST_3_ROWS, true, List.of());
        final BedrockNativeContainerScreen screen = assertInstanceOf(BedrockNativeContainerScreen.class, this.minecraft.gui.screen());
        for (int tick = 0; tick < 100; tick++) screen.tick();
        assertSame(screen, this.minecraft.gui.screen());

        offer(NativeContainerMessage.CURRENT_CHANNEL, 2, sequence + 1, ContainerUi.Kind.CHEST_3_ROWS, true, List.of());
        assertSame(ordinary, this.minecraft.gui.screen());
    }

    /** A chest scene with one 18 by 18 slot cell at its top left corner. */
    private BedrockNativeContainerScreen present(final boolean closeOnHurt) {
        pack("ui/chest_screen.json", "{'namespace':'chest','small_chest_screen':{'type':'panel','close_on_player_hurt':" + closeOnHurt
            + ",'controls':[{'cell':{'type':'grid','collection_name':'container_items','grid_dimensions':[1,1],'size':[18,18],"
            + "'anchor_from':'top_left','anchor_to':'top_left','controls':[{'one':{'type':'button','collection_index':0,"
            + "'size':[18,18],'button_mappings':[{'from_button_id':'button.menu_select','to_button_id':'button.container_auto_place_one',"
            + "'mapping_type':'pressed'}]}}]}}]}}");
        final UserConnection user = this.session.user();
        user.get(InventoryTracker.class).setCurrentContainer(new ChestContainer(user, (byte) 2, TextUtil.stringToTextComponent("Chest"), null, 27));
        final long sequence = user.get(NativeContainerUiState.class).present(2, ContainerUi.Kind.CHEST_3_ROWS, List.of());
        open(new ChestMenu(2, 3), 63);
        offer(NativeContainerMessage.CURRENT_CHANNEL, 2, sequence, ContainerUi.Kind.CHEST_3_ROWS, true, List.of());
        final BedrockNativeContainerScreen screen = assertInstanceOf(BedrockNativeContainerScreen.class, this.minecraft.gui.screen());
        screen.extractRenderState(new GuiGraphicsExtractor(this.minecraft, new GuiRenderState(), 0, 0), 0, 0, 0);
        return screen;
    }

    /**
     * The slot hover tests that the container screen asks answer from the scene's cells, and the
     * ordinary screen is removed while the swap to the native screen of its menu is reported.
     */
    @Test
    void hoverFollowsTheSceneAndTheSwapIsReported() {
        final BedrockNativeContainerScreen screen = present(false);
        final Slot cell = screen.getMenu().getSlot(0);
        assertSame(cell, screen.nativeHoveredSlot(5, 5));
        assertTrue(screen.nativeIsHovering(cell, 5, 5));
        assertFalse(screen.nativeIsHovering(screen.getMenu().getSlot(1), 5, 5));
        assertNull(screen.nativeHoveredSlot(100, 100));
        assertFalse(screen.nativeIsHovering(cell, 100, 100));
        assertEquals(List.of(true), this.replacingWhenRemoved);
        assertFalse(BedrockNativeContainers.replacing(screen.getMenu()));
    }

    /** Only a scene that asks for it closes when the player is hurt. */
    @Test
    void sceneDecidesWhetherHurtCloses() {
        assertTrue(present(true).closeOnPlayerHurt());
        assertFalse(present(false).closeOnPlayerHurt());
    }

    /**
     * The GUI item atlas keeps the game's scale until the Bedrock world's shading is on; then it
     * never drops below the native UI scale (the window's 2 here).
     */
    @Test
    void itemAtlasTakesTheNativeScaleInABedrockWorld() {
        assertEquals(1, NativeInventoryItemShading.atlasScale(1));
        final ClientLevel level = this.minecraft.level = new ClientLevel(this.minecraft.getConnection(), Level.OVERWORLD, -64, 384, false);
        try {
            this.minecraft.player = new LocalPlayer(this.minecraft, level, this.minecraft.getConnection());
            this.session.user().put(new ChunkTracker(this.session.user(), Dimension.OVERWORLD));
            assertEquals(2, NativeInventoryItemShading.atlasScale(1));
            assertEquals(3, NativeInventoryItemShading.atlasScale(3));
        } finally {
            this.minecraft.level = null;
        }
    }
}
