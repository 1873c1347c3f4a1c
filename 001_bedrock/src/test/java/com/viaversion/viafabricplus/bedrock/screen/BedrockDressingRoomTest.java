package com.viaversion.viafabricplus.bedrock.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.api.settings.base.SettingGroup;
import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockAppearanceStore;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockCharacterProfiles;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockClassicOptions;
import com.viaversion.viafabricplus.bedrock.settings.base.ActionSetting;
import net.draberia.minecraftauth.bedrock.BedrockAuthManager;
import net.fabricmc.loader.impl.launch.BedrockAccountServicesStandIn;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The account screens as a player reaches them: the dressing room from its settings button, and
 * from there the owned skin packs, saved skins and character slots, talking to the account
 * services stand-in.
 */
class BedrockDressingRoomTest {
    private static BedrockAccountServicesStandIn services;
    private static BedrockAuthManager account;
    private static String accountId;

    @BeforeAll
    static void start() throws Exception {
        TranslatorJoins.start();
        services = new BedrockAccountServicesStandIn(0, item -> false);
        System.setProperty(BedrockCharacterProfiles.PROPERTY, services.address());
        ViaFabricPlusBedrock.impl().account().login();
        account = ViaFabricPlusBedrock.impl().account().get();
        accountId = BedrockAppearanceStore.accountId(account);
    }

    @AfterEach
    void close() {
        Minecraft.getInstance().gui.setScreen(null);
    }

    @AfterAll
    static void stop() throws IOException {
        System.clearProperty(BedrockCharacterProfiles.PROPERTY);
        services.close();
        final Path folder = Minecraft.getInstance().gameDirectory.toPath().resolve("viafabricplus-bedrock/appearances").resolve(accountId);
        if (Files.exists(folder)) {
            try (Stream<Path> files = Files.walk(folder)) {
                for (final Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
            }
        }
    }

    /** Presses the dressing room's button in the Bedrock settings, as the settings screen does. */
    private static BedrockDressingRoomScreen dressingRoom() throws ReflectiveOperationException {
        final SettingGroup group = ViaFabricPlus.api().settings().groups().stream().filter(found -> found.id().equals("bedrock")).findFirst().orElseThrow();
        final Field settings = SettingGroup.class.getDeclaredField("settings");
        settings.setAccessible(true);
        ((ActionSetting) ((Map<?, ?>) settings.get(group)).get("dressing_room")).press();
        return assertInstanceOf(BedrockDressingRoomScreen.class, screen());
    }

    private static Screen screen() {
        return Minecraft.getInstance().gui.screen();
    }

    /** Presses the screen's shown, active button with this label, by key or literal text. */
    private static void press(final Screen screen, final String label) {
        final Button button = screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(found -> found.getMessage() instanceof MutableComponent message && label.equals(message.getKey()) || label.equals(found.getMessage().getString()))
                .findFirst().orElseThrow();
        assertTrue(button.keyPressed(new KeyEvent(257, 0, 0)), label);
    }

    private static ObjectSelectionList<?> list(final Screen screen) {
        return (ObjectSelectionList<?>) screen.children().stream().filter(ObjectSelectionList.class::isInstance).findFirst().orElseThrow();
    }

    private static void await(final Callable<Boolean> done) throws Exception {
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (!done.call() && System.nanoTime() < deadline) Thread.sleep(20);
        assertTrue(done.call());
    }

    /** A skin pack file dropped on the dressing room opens as its skins. */
    @Test
    void droppedSkinPackOpensAsItsSkins() throws Exception {
        final Path pack = Files.createTempFile("skins", ".mcpack");
        try (var input = BedrockDressingRoomTest.class.getResourceAsStream("/assets/viabedrock/skin_packs/vanilla.mcpack")) {
            Files.write(pack, input.readAllBytes());
        }
        try {
            dressingRoom().onFilesDrop(List.of(pack));
            await(() -> screen() instanceof BedrockClassicSkinPackScreen);
        } finally {
            Files.delete(pack);
        }
    }

    /**
     * An owned pack listed by the account services opens as its skins; using the first skin saves
     * it to the account and wears it back in the dressing room.
     */
    @Test
    void ownedPackSkinIsWornThroughTheDressingRoom() throws Exception {
        press(dressingRoom(), "bedrock_owned_skin_packs.viafabricplus.title");
        final Screen packs = assertInstanceOf(BedrockOwnedSkinPacksScreen.class, screen());
        await(() -> !list(packs).children().isEmpty());
        final ObjectSelectionList.Entry<?> standard = list(packs).children().getFirst();
        assertEquals("Standard", standard.getNarration().getString());
        standard.mouseClicked(new MouseButtonEvent(0, 0, 0, 0), false);
        press(packs, "bedrock_owned_skin_packs.viafabricplus.open");
        await(() -> screen() instanceof BedrockClassicSkinPackScreen);
        final String pack = screen().getTitle().getString();
        press(screen(), "bedrock_dressing_room.viafabricplus.use_pack_skin");
        // The dressing room shows before the skin is handed to it, on the account service's thread.
        await(() -> screen() instanceof BedrockDressingRoomScreen
            && ViaFabricPlusBedrock.impl().appearances().load(accountId).selection() == BedrockAppearanceStore.Selection.CUSTOM);

        final BedrockAppearanceStore.Appearance worn = ViaFabricPlusBedrock.impl().appearances().load(accountId);
        assertEquals(BedrockAppearanceStore.Selection.CUSTOM, worn.selection());
        assertEquals(pack, worn.packName());
    }

    /**
     * A saved skin is listed; wearing it makes it the account's look without another copy, and
     * removing it takes it off the list.
     */
    @Test
    void savedSkinIsWornAndRemoved() throws Exception {
        final BedrockAppearanceStore store = ViaFabricPlusBedrock.impl().appearances();
        store.wear(accountId, new BedrockAppearanceStore.Appearance(BedrockAppearanceStore.Selection.CUSTOM, false,
                new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), null, "Mine", "Saved one", null, BedrockClassicOptions.EMPTY, null));
        store.select(accountId, BedrockAppearanceStore.Selection.STEVE);
        final int saved = store.savedSkins(accountId).size();
        final BedrockDressingRoomScreen room = dressingRoom();
        press(room, "bedrock_saved_skins.viafabricplus.title");
        final Screen skins = assertInstanceOf(BedrockSavedSkinsScreen.class, screen());
        assertEquals(saved, list(skins).children().size());
        press(skins, "bedrock_dressing_room.viafabricplus.use_pack_skin");
        assertSame(room, screen());
        assertEquals("Saved one", store.load(accountId).skinName());
        assertEquals(saved, store.savedSkins(accountId).size());

        press(room, "bedrock_saved_skins.viafabricplus.title");
        press(screen(), "bedrock_saved_skins.viafabricplus.remove");
        assertEquals(saved - 1, list(screen()).children().size());
    }

    /**
     * The account's empty first slot gets a starter character from the preset picker; the slot
     * turns active on the account services and on its button.
     */
    @Test
    void starterCharacterFillsTheFirstSlot() throws Exception {
        press(dressingRoom(), "screen.viafabricplus.bedrock_character_slots");
        final Screen slots = assertInstanceOf(BedrockCharacterSlotsScreen.class, screen());
        final Button first = (Button) slots.children().stream().filter(child -> child instanceof Button button
                && button.getMessage() instanceof MutableComponent message && "bedrock_character_slots.viafabricplus.slot".equals(message.getKey())).findFirst().orElseThrow();
        await(() -> first.getMessage().getStyle().getColor() != null);
        press(slots, "bedrock_character_slots.viafabricplus.create");
        press(slots, BedrockCharacterProfiles.Starter.values()[0].label());
        await(() -> TextColor.fromLegacyFormat(ChatFormatting.GREEN).equals(first.getMessage().getStyle().getColor()));
        assertEquals(1, BedrockCharacterProfiles.load(account).join().activeSlot());
    }

    /**
     * In the wardrobe, left clicks along the grid's first row select its second hair, the priced
     * braids, whose piece button then offers to buy it.
     */
    @Test
    void leftClickSelectsAWardrobePiece() throws Exception {
        press(dressingRoom(), "screen.viafabricplus.bedrock_character_slots");
        final Screen slots = assertInstanceOf(BedrockCharacterSlotsScreen.class, screen());
        press(slots, "bedrock_character_slots.viafabricplus.wardrobe");
        await(() -> button(slots, "bedrock_character_slots.viafabricplus.use_piece") != null || button(slots, "bedrock_character_slots.viafabricplus.remove_piece") != null);
        // The grid starts 8 px right of the category list and 24 px below its top.
        final ObjectSelectionList<?> categories = list(slots);
        for (int x = categories.getRight() + 9; x < slots.width && button(slots, "bedrock_character_slots.viafabricplus.buy") == null; x += 8) {
            slots.mouseClicked(new MouseButtonEvent(x, categories.getY() + 25, 0, 0), false);
        }
        assertNotNull(button(slots, "bedrock_character_slots.viafabricplus.buy"));
    }

    /** The screen's button with this label key, or null. */
    private static Button button(final Screen screen, final String key) {
        return screen.children().stream().filter(child -> child instanceof Button button && button.visible
                && button.getMessage() instanceof MutableComponent message && key.equals(message.getKey())).map(Button.class::cast).findFirst().orElse(null);
    }
}
