package com.viaversion.viafabricplus.bedrock.screen;

import static com.viaversion.viafabricplus.bedrock.TranslatorJoins.receive;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;

import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import com.viaversion.viafabricplus.bedrock.inventory.BedrockCartographyContext;
import com.viaversion.viafabricplus.bedrock.screen.container.MovableSlot;
import net.draberia.viabedrock.api.model.CartographyState;
import net.fabricmc.loader.impl.launch.ExampleClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundRenameItemPacket;
import net.minecraft.world.inventory.CartographyTableMenu;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The cartography table as the program joins it: the translator's state for the open menu turns
 * its ordinary screen into the Bedrock one, whose name field renames on the server and follows
 * the server's acknowledged name.
 */
class BedrockCartographyScreenTest {

    @BeforeAll
    static void start() throws Exception {
        TranslatorJoins.start();
    }

    /** The names the client sent for the map since the last look. */
    private static List<String> renames() {
        return TranslatorJoins.sent(ServerboundRenameItemPacket.class).stream().map(ServerboundRenameItemPacket::getName).toList();
    }

    /**
     * The state of the open table replaces its ordinary screen with the Bedrock one showing the
     * map's name; typing sends the rename, and the server's name shows once it acknowledged the
     * edit, without being sent back.
     */
    @Test
    void stateOpensTheBedrockScreenWhoseNameFieldRenames() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        final Minecraft minecraft = Minecraft.getInstance();
        try {
            final ClientLevel level = minecraft.level = new ClientLevel(minecraft.getConnection(), Level.OVERWORLD, -64, 384, false);
            minecraft.player = new LocalPlayer(minecraft, level, minecraft.getConnection());
            final CartographyTableMenu menu = new CartographyTableMenu(3);
            for (int index = 0; index < 39; index++) menu.slots.add(new MovableSlot(index));
            minecraft.player.containerMenu = menu;
            minecraft.gui.setScreen(new AbstractContainerScreen<>(menu, minecraft.player.getInventory(), Component.literal("Cartography Table")) {
            });

            receive(session, CartographyState.CHANNEL, CartographyState.TYPE, new CartographyState((byte) 3, 0, "clone", "Old map"));
            final BedrockCartographyScreen screen = assertInstanceOf(BedrockCartographyScreen.class, minecraft.gui.screen());
            final EditBox name = (EditBox) screen.children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
            assertEquals("Old map", name.getValue());
            name.setValue("New map");
            assertEquals(List.of("New map"), renames());

            receive(session, CartographyState.CHANNEL, CartographyState.TYPE, new CartographyState((byte) 3, 1, "clone", "New map!"));
            assertEquals("New map!", name.getValue());
            assertEquals(List.of(), renames());


            // A state that comes before its table's screen waits for it: the screen, once open, gives way.
            minecraft.gui.setScreen(null);
            receive(session, CartographyState.CHANNEL, CartographyState.TYPE, new CartographyState((byte) 4, 0, "clone", "Other map"));
            final CartographyTableMenu next = new CartographyTableMenu(4);
            for (int index = 0; index < 39; index++) next.slots.add(new MovableSlot(index));
            minecraft.player.containerMenu = next;
            minecraft.gui.setScreen(new AbstractContainerScreen<>(next, minecraft.player.getInventory(), Component.literal("Cartography Table")) {
            });
            BedrockCartographyContext.opened(minecraft.gui.screen()); // as the screen mixin does
            assertEquals(next, assertInstanceOf(BedrockCartographyScreen.class, minecraft.gui.screen()).getMenu());
        } finally {
            minecraft.gui.setScreen(null);
            minecraft.player = null;
            minecraft.level = null;
            session.close();
        }
    }
}
