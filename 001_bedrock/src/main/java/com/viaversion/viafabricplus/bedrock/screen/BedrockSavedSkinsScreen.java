/*
 * Lists the skins saved in BedrockAppearanceStore for the account active when the screen was
 * created, previews the selected skin on a player model, and lets the user wear or delete it. init
 * lays out the list and the preview side by side, then calls reload. reload reads the saved skins,
 * clamps the selected index and refills the list; showSkin then builds a
 * BedrockPlayerSkins.Preview for the selected entry after closing the previous one. Wearing and
 * removing do nothing once a different account is signed in, and store IOExceptions become the
 * status message instead of being thrown.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockAppearanceStore;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerSkins;
import com.viaversion.viafabricplus.screen.base.VFPScreen;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.PlayerSkinWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;

import org.jspecify.annotations.NonNull;

public final class BedrockSavedSkinsScreen extends VFPScreen {

    /**
     * Localized medium-length date for each entry's "saved at" line.
     */
    private static final DateTimeFormatter DATE =
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);

    private final BedrockDressingRoomScreen dressingRoom;
    private final BedrockAppearanceStore store = ViaFabricPlusBedrock.impl().appearances();
    /**
     * Fixed at construction; currentAccount compares it with the account signed in now.
     */
    private final String accountId = BedrockAppearanceStore.accountId(
        ViaFabricPlusBedrock.impl().account().get()
    );
    private List<BedrockAppearanceStore.SavedSkin> skins = List.of();
    /**
     * Index into skins; zero when the list is empty.
     */
    private int selected;
    private BedrockSkinList list;
    private PlayerSkinWidget previewWidget;
    private Button use;
    private Button remove;
    private PlayerSkin previewSkin;
    /**
     * Owned by this screen and closed through releasePreview before it is replaced or when the
     * screen is removed.
     */
    private BedrockPlayerSkins.Preview preview;
    /**
     * Store error shown as the status; a successful preview clears it.
     */
    private Component error;

    public BedrockSavedSkinsScreen(final BedrockDressingRoomScreen dressingRoom) {
        super(Component.translatable("bedrock_saved_skins.viafabricplus.title"), true);
        this.dressingRoom = dressingRoom;
    }

    @Override
    protected void init() {
        super.init();
        // extractRenderState recomputes the same split so the preview panel lines up with these
        // widgets.
        final BedrockScreenLayout.Split split = BedrockScreenLayout.split(this.width, this.height, true, 260);
        this.list = this.addRenderableWidget(new BedrockSkinList(
            this.minecraft, split.contentX(), split.top(), split.contentWidth(), split.height(),
            this::selectSkin, i -> this.wear()
        ));
        this.use = Button.builder(Component.translatable("bedrock_dressing_room.viafabricplus.use_pack_skin"), button -> this.wear()).build();
        this.remove = Button.builder(Component.translatable("bedrock_saved_skins.viafabricplus.remove"), button -> this.removeSelected()).build();
        this.addFooter(this.use, this.remove);

        this.previewWidget = this.addRenderableWidget(new PlayerSkinWidget(
            split.previewWidth() - 8, split.height() - 8, this.minecraft.getEntityModels(), () -> this.previewSkin
        ));
        this.previewWidget.setX(split.previewX() + 4);
        this.previewWidget.setY(split.top() + 4);

        // Must run after the widgets exist, because reload and showSkin update the list, preview
        // and buttons.
        this.reload();
    }

    @Override
    public void renderTitle(final GuiGraphicsExtractor graphics) {
        BedrockScreenLayout.title(graphics, this.font, this.width, this.title);
    }

    @Override
    public void extractRenderState(final @NonNull GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        final BedrockScreenLayout.Split split = BedrockScreenLayout.split(this.width, this.height, true, 260);
        // The panel is drawn before super so the widgets render on top of it.
        if (!this.skins.isEmpty()) {
            BedrockScreenLayout.panel(graphics, split.previewX(), split.top(), split.previewWidth(), split.height());
        }

        super.extractRenderState(graphics, mouseX, mouseY, delta);

        if (this.skins.isEmpty()) {
            final int width = Math.min(260, this.width - 32);
            graphics.textWithWordWrap(
                this.font,
                Component.translatable("bedrock_saved_skins.viafabricplus.empty"),
                (this.width - width) / 2,
                split.top() + split.height() / 2 - 10,
                width,
                0xFFA0A0A0
            );
        }

        // An error takes priority; with no skins there is no status; otherwise it shows the
        // position, e.g. index 0 of 3 skins shows 1 and 3.
        BedrockScreenLayout.status(graphics, this.font, this.width, this.height, true, this.error != null
            ? this.error
            : this.skins.isEmpty()
                ? null
                : Component.translatable(
                    "bedrock_dressing_room.viafabricplus.pack_skin_number",
                    this.selected + 1,
                    this.skins.size()
                ));
    }

    @Override
    public void removed() {
        this.releasePreview();
        super.removed();
    }

    private void reload() {
        try {
            this.skins = this.store.savedSkins(this.accountId);
        } catch (IOException exception) {
            // A failed read shows an empty list with the exception message.
            this.skins = List.of();
            this.error = Component.literal(exception.getMessage());
        }

        // Keeps the index in range after a removal: with index 4 and four skins left, it becomes
        // 3.
        this.selected = this.skins.isEmpty() ? 0 : Math.min(this.selected, this.skins.size() - 1);
        this.list.show(this.skins.stream()
            .map(skin -> new BedrockSkinList.Entry(
                Component.literal(skin.name()),
                Component.translatable(
                    "bedrock_saved_skins.viafabricplus.saved_at",
                    DATE.format(Instant.ofEpochMilli(skin.savedAt()).atZone(ZoneId.systemDefault()))
                )
            ))
            .toList(), this.selected);
        this.showSkin();
    }

    private void selectSkin(final int index) {
        // Clicking the current row or an index past the end changes nothing.
        if (index == this.selected || index >= this.skins.size()) return;
        this.selected = index;
        this.showSkin();
    }

    private void showSkin() {
        // The old preview is closed before a new one is created.
        this.releasePreview();
        this.previewSkin = null;
        if (!this.skins.isEmpty()) {
            try {
                this.preview = BedrockPlayerSkins.preview(this.store.savedAppearance(
                    this.accountId, this.skins.get(this.selected).id()
                ).skinData(""));
                this.previewSkin = this.preview.skin();
                // The error is cleared only when a preview loads.
                this.error = null;
            } catch (final IOException exception) {
                this.error = Component.literal(exception.getMessage());
            }
        }
        this.previewWidget.visible = this.previewSkin != null;
        this.list.visible = !this.skins.isEmpty();
        // Use needs a working preview; both buttons need the account from construction to still be
        // signed in.
        this.use.active = this.previewSkin != null && this.currentAccount();
        this.remove.active = !this.skins.isEmpty() && this.currentAccount();
    }

    private void wear() {
        if (this.skins.isEmpty() || !this.currentAccount()) return;
        final String id = this.skins.get(this.selected).id();
        // Switches back to the dressing room, then asks it to wear the saved skin by id.
        this.minecraft.gui.setScreen(this.dressingRoom);
        this.dressingRoom.wearSavedSkin(id);
    }

    private void removeSelected() {
        if (this.skins.isEmpty() || !this.currentAccount()) return;
        try {
            this.store.removeSavedSkin(this.accountId, this.skins.get(this.selected).id());
        } catch (final IOException exception) {
            // reload can clear the error when a preview succeeds, so the error is set afterwards
            // to stay visible.
            this.reload();
            this.error = Component.literal(exception.getMessage());
            return;
        }
        this.reload();
    }

    private boolean currentAccount() {
        return this.accountId.equals(BedrockAppearanceStore.accountId(
            ViaFabricPlusBedrock.impl().account().get()
        ));
    }

    private void releasePreview() {
        // Does nothing when no preview is open, so it can be called repeatedly.
        if (this.preview == null) return;
        this.preview.close();
        this.preview = null;
    }
}
