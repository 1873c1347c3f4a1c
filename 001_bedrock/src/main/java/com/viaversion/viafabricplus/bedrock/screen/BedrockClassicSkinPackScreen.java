/*
 * Lets the player browse the skins of one classic skin pack with a 3D preview, then hands the
 * chosen skin back to the dressing room screen. Selecting an entry rebuilds the preview from the
 * pack image and releases the old preview first. For an owned pack, the skin is first saved to the
 * account's character profile asynchronously, and the player returns to the dressing room only
 * after that succeeds. An unowned pack returns straight away. A request counter and the account id
 * captured at creation let late async results be dropped once they no longer apply.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockAppearanceStore;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockCharacterProfiles;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockClassicSkinPack;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockOwnedSkinPacks;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerSkins;
import com.viaversion.viafabricplus.screen.base.VFPScreen;

import java.awt.image.BufferedImage;
import java.io.IOException;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.PlayerSkinWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;
import net.draberia.minecraftauth.bedrock.BedrockAuthManager;

import org.jspecify.annotations.NonNull;

public final class BedrockClassicSkinPackScreen extends VFPScreen {

    private final BedrockDressingRoomScreen dressingRoom;
    private final BedrockClassicSkinPack pack;
    private final BedrockOwnedSkinPacks.Item owned;
    /**
     * account and accountId are fixed when the screen is created; currentAccount() compares them
     * with the account signed in now.
     */
    private final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
    private final String accountId = BedrockAppearanceStore.accountId(account);
    private BedrockSkinList skins;
    private Button use;
    private boolean saving;
    /**
     * Incremented for each save and on removal, so a callback whose captured number differs is out
     * of date.
     */
    private int request;
    /**
     * Index into pack.skins(). It survives re-init, so the list and preview come back on the same
     * skin.
     */
    private int selected;
    private PlayerSkin previewSkin;
    private BufferedImage selectedImage;
    private Component error;
    private BedrockPlayerSkins.Preview preview;
    private PlayerSkinWidget previewWidget;
    private BedrockMinecoinWallet wallet;

    public BedrockClassicSkinPackScreen(final BedrockDressingRoomScreen dressingRoom, final BedrockClassicSkinPack pack, final BedrockOwnedSkinPacks.Item owned) {
        super(Component.literal(pack.name()), true);
        this.dressingRoom = dressingRoom;
        this.pack = pack;
        this.owned = owned;
    }

    @Override
    public void tick() {
        super.tick();
        // The wallet is created in init(), so ticking relies on init having run first.
        wallet.tick();
    }

    @Override
    protected void init() {
        super.init();
        // init runs again on resize, so the wallet, list and preview widget are rebuilt. selected,
        // previewSkin and preview keep their values.
        wallet = new BedrockMinecoinWallet(this);
        wallet.buttons().forEach(this::addRenderableWidget);
        final var split = BedrockScreenLayout.split(width, height, true, 260);
        skins = addRenderableWidget(new BedrockSkinList(minecraft, split.contentX(), split.top(), split.contentWidth(), split.height(), this::changeSkin, index -> importSkin()));
        // For the subtitle, a custom model takes priority over slim, and slim over wide.
        skins.show(pack.skins().stream().map(skin -> new BedrockSkinList.Entry(Component.literal(skin.name()), Component.translatable(skin.model() != null ? "bedrock_dressing_room.viafabricplus.custom_model" : skin.slim() ? "bedrock_dressing_room.viafabricplus.slim" : "bedrock_dressing_room.viafabricplus.wide"))).toList(), selected);
        use = Button.builder(Component.translatable("bedrock_dressing_room.viafabricplus.use_pack_skin"), button -> importSkin()).build();
        addFooter(use);
        final var preview = new PlayerSkinWidget(split.previewWidth() - 8, split.height() - 8, minecraft.getEntityModels(), () -> previewSkin);
        preview.setX(split.previewX() + 4);
        preview.setY(split.top() + 4);
        preview(preview);
        // Builds the preview only when none exists and no error is pending, so a re-init reuses
        // the current preview and does not retry a failed load.
        if (this.preview == null && error == null) showSkin();
        updateControls();
    }

    @Override
    public void renderTitle(final GuiGraphicsExtractor graphics) {
        BedrockScreenLayout.title(graphics, font, width, title);
    }

    @Override
    public void extractRenderState(final @NonNull GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        final var split = BedrockScreenLayout.split(width, height, true, 260);
        BedrockScreenLayout.panel(graphics, split.previewX(), split.top(), split.previewWidth(), split.height());
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // The status shows a 1-based position, so selected 0 of 12 skins reads as 1 of 12. A
        // pending error replaces it.
        BedrockScreenLayout.status(graphics, font, width, height, true, error != null ? error : Component.translatable("bedrock_dressing_room.viafabricplus.pack_skin_number", selected + 1, pack.skins().size()));
    }

    private void preview(final PlayerSkinWidget widget) {
        previewWidget = addRenderableWidget(widget);
        previewWidget.visible = previewSkin != null;
    }

    @Override
    public void removed() {
        // Bumping request makes any save still running ignore its result before the preview is
        // freed.
        request++;
        releasePreview();
        super.removed();
    }

    private void changeSkin(final int index) {
        // Ignored during a save, so the skin being saved is the one handed back. Clicking the
        // current entry again does not reload it.
        if (saving || index == selected) return;
        selected = index;
        showSkin();
        updateControls();
    }

    private void showSkin() {
        // Fields are cleared before loading, so after a failure there is no image and
        // updateControls disables the use button.
        releasePreview();
        selectedImage = null;
        previewSkin = null;
        error = null;
        try {
            final var skin = pack.skins().get(selected);
            selectedImage = pack.image(skin);
            final var appearance = new BedrockAppearanceStore.Appearance(BedrockAppearanceStore.Selection.CUSTOM, skin.slim(), selectedImage, pack.cape(skin), "preview", "preview", skin.model(), skin.options(), null);
            // The appearance's skin data feeds BedrockPlayerSkins.preview, and the resulting skin
            // is what the widget draws.
            preview = BedrockPlayerSkins.preview(appearance.skinData(""));
            previewSkin = preview.skin();
        } catch (final IOException e) {
            // The exception message replaces the skin counter in the status line.
            error = Component.literal(e.getMessage());
        }
        if (previewWidget != null) previewWidget.visible = previewSkin != null;
    }

    private void importSkin() {
        // Importing is blocked when no image is loaded, a save is running, or the signed-in
        // account has changed.
        if (selectedImage == null || saving || !currentAccount()) return;
        final var skin = pack.skins().get(selected);
        if (owned != null) {
            if (account == null) return;
            saving = true;
            error = null;
            updateControls();
            // A local copy of the new request number, compared in the callback.
            final int request = ++this.request;
            // minecraft.execute moves the completion onto the client thread before any fields are
            // touched.
            BedrockCharacterProfiles.selectClassic(account, owned, pack, skin).whenComplete((wardrobe, error) -> minecraft.execute(() -> {
                // Drops the result if the screen was removed, another save started, another screen
                // is showing, or the account changed.
                if (request != this.request || minecraft.gui.screen() != this || !currentAccount()) return;
                saving = false;
                if (error != null) {
                    this.error = Component.translatable("bedrock_character_slots.viafabricplus.select_failed");
                    ViaFabricPlusBedrock.impl().logger().warn("Could not save the classic account skin", error);
                    updateControls();
                    return;
                }
                useSkin(skin);
            }));
        } else {
            useSkin(skin);
        }
    }

    private void useSkin(final BedrockClassicSkinPack.Skin skin) {
        // Switching screens first shows the dressing room again and triggers this screen's
        // removed(), which frees the preview.
        minecraft.gui.setScreen(dressingRoom);
        dressingRoom.importSkinPackSkin(pack, skin);
    }

    private boolean currentAccount() {
        return accountId.equals(BedrockAppearanceStore.accountId(ViaFabricPlusBedrock.impl().account().get()));
    }

    private void updateControls() {
        skins.active = !saving;
        // Use also needs a loaded image and the same account as when the screen opened.
        use.active = !saving && selectedImage != null && currentAccount();
        use.setMessage(Component.translatable(saving ? "bedrock_character_slots.viafabricplus.saving_piece" : "bedrock_dressing_room.viafabricplus.use_pack_skin"));
    }

    private void releasePreview() {
        // Setting the field to null after closing makes later calls do nothing.
        if (preview != null) {
            preview.close();
            preview = null;
        }
    }

}
