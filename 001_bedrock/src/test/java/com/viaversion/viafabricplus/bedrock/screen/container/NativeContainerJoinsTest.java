package com.viaversion.viafabricplus.bedrock.screen.container;

import static com.viaversion.viafabricplus.bedrock.TranslatorJoins.receive;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockSlotPosition;
import com.viaversion.viafabricplus.bedrock.screen.BedrockCartographyScreen;
import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockUiContext;
import net.draberia.viabedrock.api.model.CartographyState;
import net.draberia.viabedrock.api.model.NativeContainerData;
import net.draberia.viabedrock.api.model.NativeContainerMessage;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.resourcepack.ui.NativeUiContext;
import net.fabricmc.loader.impl.launch.ExampleClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CartographyTableMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Native container screens as the program joins them: the translator's container payloads reach
 * the receivers that the entry class registers, over the ordinary screen of the open menu.
 */
class NativeContainerJoinsTest {
    private final Minecraft minecraft = Minecraft.getInstance();
    private ExampleClient.Session session;
    private int context;

    /** A slot that screens may move, as the slot mixin allows. */
    private static final class MovableSlot extends Slot implements IBedrockSlotPosition {
        MovableSlot(final int index) {
            super(index, 0, 0);
        }

        @Override
        public void viaFabricPlusBedrock$setX(final int x) {
            this.x = x;
        }

        @Override
        public void viaFabricPlusBedrock$setY(final int y) {
            this.y = y;
        }
    }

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
        };
        this.minecraft.gui.setScreen(screen);
        return screen;
    }

    private void offer(final String channel, final int menuId, final ContainerUi.Kind kind, final boolean nativeActions, final List<Integer> data) {
        receive(this.session, channel, NativeContainerMessage.TYPE, new NativeContainerMessage(this.context, menuId, 1, kind,
            new ContainerUi.Title("Container", false), nativeActions, kind.containerSlots(), data, false));
    }

    /**
     * A chest offer for the open chest replaces its ordinary screen with the native scene over the
     * same menu; an offer for another menu leaves the screen as it is.
     */
    @Test
    void chestOfferPresentsTheNativeScene() {
        final ChestMenu menu = new ChestMenu(2, 3);
        final AbstractContainerScreen<ChestMenu> ordinary = open(menu, 63);
        offer(NativeContainerMessage.CHANNEL, 5, ContainerUi.Kind.CHEST_3_ROWS, false, List.of());
        assertSame(ordinary, this.minecraft.gui.screen());
        offer(NativeContainerMessage.CHANNEL, 2, ContainerUi.Kind.CHEST_3_ROWS, false, List.of());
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
        offer(NativeContainerMessage.WORKSTATIONS_CHANNEL, 3, ContainerUi.Kind.CARTOGRAPHY, true, List.of(0));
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
        offer(NativeContainerMessage.WORKSTATIONS_CHANNEL, 4, ContainerUi.Kind.CARTOGRAPHY, true, List.of(1));
        final BedrockNativeContainerScreen screen = assertInstanceOf(BedrockNativeContainerScreen.class, this.minecraft.gui.screen());
        assertSame(cartography, screen.cartography());
        receive(this.session, CartographyState.CHANNEL, CartographyState.TYPE, new CartographyState((byte) 4, 0, "rename", "New"));
        assertEquals("New", cartography.mapName());
        assertSame(screen, this.minecraft.gui.screen());
    }
}
