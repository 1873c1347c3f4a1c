package com.viaversion.viafabricplus.bedrock.screen.container;

import static com.viaversion.viafabricplus.bedrock.TranslatorJoins.receive;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockUiContext;
import net.draberia.viabedrock.api.model.NativeCookingMessage;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;
import net.draberia.viabedrock.api.resourcepack.ui.NativeUiContext;
import net.fabricmc.loader.impl.launch.ExampleClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import org.junit.jupiter.api.Test;

/**
 * The built-in UI, with no server pack, shows the native furnace: its item cells are buttons, the
 * only mapped nodes that a cooking scene takes.
 */
class BuiltinCookingSceneTest {
    @Test
    void cookingMessagePresentsTheBuiltinFurnaceScene() throws Exception {
        TranslatorJoins.start();
        final Minecraft minecraft = Minecraft.getInstance();
        final ExampleClient.Session session = ExampleClient.Session.open();
        try {
            final int context = BedrockUiContext.publish("builtin", NativeUiContext.program(List.of()));
            final AbstractContainerMenu menu = new AbstractContainerMenu(3) {
            };
            for (int slot = 0; slot < 39; slot++) menu.slots.add(new Slot(slot, 0, 0));
            final LocalPlayer player = minecraft.player = new LocalPlayer(minecraft, null, minecraft.getConnection());
            player.containerMenu = menu;
            minecraft.gui.setScreen(new AbstractContainerScreen<>(menu, player.getInventory(), Component.literal("Furnace")) {
            });
            final List<ContainerUi.Slot> slots = IntStream.range(0, 39).mapToObj(slot -> new ContainerUi.Slot(slot, Map.of())).toList();
            final CookingUi.Book book = new CookingUi.Book(2, false, 0, false, 0, 0, 0, "", "", new CookingUi.Selection("", -1), List.of(), List.of());
            final CookingUi.MenuView view = new CookingUi.MenuView(3, CookingUi.Family.FURNACE, "Furnace", slots, Map.of(), new CookingUi.Progress(0, 0, 0, 0), book);
            receive(session, NativeCookingMessage.CHANNEL, NativeCookingMessage.TYPE, new NativeCookingMessage(context, 3, 1, 1, view, Map.of()));
            assertSame(menu, assertInstanceOf(BedrockNativeContainerScreen.class, minecraft.gui.screen()).getMenu());
        } finally {
            BedrockUiContext.clear();
            minecraft.gui.setScreen(null);
            minecraft.player = null;
            session.close();
        }
    }
}
