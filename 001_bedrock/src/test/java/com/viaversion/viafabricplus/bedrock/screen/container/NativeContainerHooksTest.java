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

import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockUiContext;
import com.viaversion.viaversion.api.connection.UserConnection;
import net.draberia.viabedrock.api.model.NativeContainerMessage;
import net.draberia.viabedrock.api.model.container.ChestContainer;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;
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
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * What the game's container screen hooks ask of a native chest scene (the hover tests, the close
 * on player hurt, the swap from the ordinary screen) and the GUI item atlas scale.
 */
class NativeContainerHooksTest {
    private final Minecraft minecraft = Minecraft.getInstance();
    private final List<Boolean> replacingWhenRemoved = new ArrayList<>();
    private ExampleClient.Session session;

    @BeforeAll
    static void start() throws Exception {
        TranslatorJoins.start();
    }

    @BeforeEach
    void connect() {
        this.session = ExampleClient.Session.open();
    }

    @AfterEach
    void disconnect() {
        BedrockUiContext.clear();
        this.minecraft.gui.setScreen(null);
        this.minecraft.player = null;
        this.session.close();
    }

    /** A chest scene with one 18 by 18 slot cell at its top left corner. */
    private BedrockNativeContainerScreen present(final boolean closeOnHurt) {
        final InMemoryContent pack = new InMemoryContent();
        pack.putString("ui/chest_screen.json", "{\"namespace\":\"chest\",\"small_chest_screen\":{\"type\":\"panel\",\"close_on_player_hurt\":" + closeOnHurt
            + ",\"controls\":[{\"cell\":{\"type\":\"grid\",\"collection_name\":\"container_items\",\"grid_dimensions\":[1,1],\"size\":[18,18],"
            + "\"anchor_from\":\"top_left\",\"anchor_to\":\"top_left\",\"controls\":[{\"one\":{\"type\":\"button\",\"collection_index\":0,"
            + "\"size\":[18,18],\"button_mappings\":[{\"from_button_id\":\"button.menu_select\",\"to_button_id\":\"button.container_auto_place_one\","
            + "\"mapping_type\":\"pressed\"}]}}]}}]}}");
        final int context = BedrockUiContext.publish("hooks", new JsonUiProgram(List.of(new ResourcePack(pack)), layer -> true, key -> key));
        final UserConnection user = this.session.user();
        user.get(InventoryTracker.class).setCurrentContainer(new ChestContainer(user, (byte) 2, TextUtil.stringToTextComponent("Chest"), null, 27));
        final long sequence = user.get(NativeContainerUiState.class).present(2, ContainerUi.Kind.CHEST_3_ROWS, List.of());
        final ChestMenu menu = new ChestMenu(2, 3);
        for (int slot = 0; slot < 63; slot++) menu.slots.add(new MovableSlot(slot));
        final LocalPlayer player = this.minecraft.player = new LocalPlayer(this.minecraft, null, this.minecraft.getConnection());
        player.containerMenu = menu;
        this.minecraft.gui.setScreen(new AbstractContainerScreen<>(menu, player.getInventory(), Component.literal("Chest")) {
            @Override
            public void removed() {
                replacingWhenRemoved.add(BedrockNativeContainers.replacing(menu));
            }
        });
        receive(this.session, NativeContainerMessage.CURRENT_CHANNEL, NativeContainerMessage.TYPE, new NativeContainerMessage(context, 2, sequence,
            ContainerUi.Kind.CHEST_3_ROWS, new ContainerUi.Title("Chest", false), true, 27, List.of(), false));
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
