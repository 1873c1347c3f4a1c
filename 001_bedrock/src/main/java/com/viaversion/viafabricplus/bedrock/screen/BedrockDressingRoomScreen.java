/*
 * Screen split into a preview panel and a column of three buttons that open the saved skins, owned
 * skin packs and character slots screens. The first two get this screen as parent and call back
 * wearSavedSkin or importSkinPackSkin. Both go through wear, which stores the appearance, requests
 * a skin change and rebuilds the preview. showCurrent owns the single BedrockPlayerSkins.Preview:
 * it releases the previous one before loading the stored look, and removed releases it when the
 * screen closes. Failures are shown on the status line instead of being thrown.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockAppearanceStore;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockClassicAssets;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockClassicSkinPack;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockSkinChange;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerSkins;
import com.viaversion.viafabricplus.screen.base.VFPScreen;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.draberia.minecraftauth.bedrock.BedrockAuthManager;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.PlayerSkinWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;

import org.jspecify.annotations.NonNull;

/**
 * The account's current look with the ways to change it: saved skins, owned skin packs and the
 * character slots. A skin picked on one of those screens comes back here to be worn: it becomes
 * the account's appearance and, while connected, is sent to the server.
 */
public final class BedrockDressingRoomScreen extends VFPScreen {
    /**
     * Width asked of BedrockScreenLayout.split for the button column; init and extractRenderState
     * use the same value, so the panel and the widgets line up.
     */
    private static final int CONTENT_WIDTH = 200;
    private final BedrockAppearanceStore store = ViaFabricPlusBedrock.impl().appearances();
    /**
     * The widget reads previewSkin through a supplier on each draw, so showCurrent only has to
     * swap the field.
     */
    private PlayerSkinWidget previewWidget;
    private PlayerSkin previewSkin;
    /**
     * Holds resources until releasePreview closes it; it is replaced only after the old one is
     * closed.
     */
    private BedrockPlayerSkins.Preview preview;
    /**
     * Message of the last failure; wear sets it back to null after a success.
     */
    private Component status;

    public BedrockDressingRoomScreen() {
        super(Component.translatable("bedrock_settings.viafabricplus.dressing_room"), true);
    }

    @Override
    protected void init() {
        super.init();
        final BedrockScreenLayout.Split split = BedrockScreenLayout.split(this.width, this.height, false, CONTENT_WIDTH);
        this.previewWidget = this.addRenderableWidget(new PlayerSkinWidget(
            split.previewWidth() - 8, split.height() - 8, this.minecraft.getEntityModels(), () -> this.previewSkin));
        this.previewWidget.setX(split.previewX() + 4);
        this.previewWidget.setY(split.top() + 4);
        // Buttons stack down from the top of the split, one ROW apart, each 20 high.
        int y = split.top();
        for (final Button button : new Button[]{
            Button.builder(Component.translatable("bedrock_saved_skins.viafabricplus.title"),
                ignored -> new BedrockSavedSkinsScreen(this).open(this)).build(),
            Button.builder(Component.translatable("bedrock_owned_skin_packs.viafabricplus.title"),
                ignored -> new BedrockOwnedSkinPacksScreen(this).open(this)).build(),
            Button.builder(Component.translatable("screen.viafabricplus.bedrock_character_slots"),
                ignored -> new BedrockCharacterSlotsScreen().open(this)).build()}) {
            button.setRectangle(split.contentWidth(), 20, split.contentX(), y);
            this.addRenderableWidget(button);
            y += BedrockScreenLayout.ROW;
        }
        // Runs on every init, including re-inits after a resize, so the preview is rebuilt each
        // time and the old one released.
        this.showCurrent();
    }

    @Override
    public void renderTitle(final GuiGraphicsExtractor graphics) {
        BedrockScreenLayout.title(graphics, this.font, this.width, this.title);
    }

    @Override
    public void extractRenderState(final @NonNull GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        final BedrockScreenLayout.Split split = BedrockScreenLayout.split(this.width, this.height, false, CONTENT_WIDTH);
        // The panel is drawn before super so the preview widget is drawn over it; the status line
        // comes last, on top.
        BedrockScreenLayout.panel(graphics, split.previewX(), split.top(), split.previewWidth(), split.height());
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        BedrockScreenLayout.status(graphics, this.font, this.width, this.height, false, this.status);
    }

    @Override
    public void removed() {
        // Closes the preview's resources when the screen leaves, before the base class handles
        // removal.
        this.releasePreview();
        super.removed();
    }

    /** Wears a saved skin of the signed-in account. */
    public void wearSavedSkin(final String id) {
        final String account = accountId();
        // Without a signed-in account nothing is worn and the status is left as it is.
        if (account == null) return;
        try {
            this.wear(account, this.store.savedAppearance(account, id));
            // Wearing saved it again as a new saved skin; the earlier copy goes, so it is listed once.
            this.store.removeSavedSkin(account, id);
        } catch (final IOException exception) {
            // If wear or the removal fails, the message is shown; a failed wear skips the removal,
            // so the saved copy stays.
            this.status = Component.literal(exception.getMessage());
        }
    }

    /** Wears a classic skin of a skin pack. */
    public void importSkinPackSkin(final BedrockClassicSkinPack pack, final BedrockClassicSkinPack.Skin skin) {
        final String account = accountId();
        if (account == null) return;
        try {
            // The pack skin is worn as a CUSTOM selection with the pack's image, cape and names.
            this.wear(account, new BedrockAppearanceStore.Appearance(BedrockAppearanceStore.Selection.CUSTOM, skin.slim(),
                pack.image(skin), pack.cape(skin), pack.name(), skin.name(), skin.model(), skin.options(), null));
        } catch (final IOException exception) {
            this.status = Component.literal(exception.getMessage());
        }
    }

    private void wear(final String account, final BedrockAppearanceStore.Appearance appearance) throws IOException {
        // If storing fails, the exception leaves before any change request and the preview keeps
        // the old look.
        this.store.wear(account, appearance);
        // Null while no server takes skin changes; the new look is then used from the next join.
        BedrockSkinChange.request(appearance);
        this.status = null;
        this.showCurrent();
    }

    /**
     * A skin pack dropped on the dressing room is read and opened like an owned one, to be imported
     * straight away.
     */
    @Override
    public void onFilesDrop(final List<Path> paths) {
        // Only the first dropped path is read; loading completes off the client thread, so the
        // result is handed to minecraft.schedule before status or screens are touched.
        BedrockClassicAssets.load(paths.getFirst()).whenComplete((pack, error) -> this.minecraft.schedule(() -> {
            if (error != null) {
                // String.valueOf turns a missing message into the text "null" rather than failing.
                this.status = Component.literal(String.valueOf(error.getMessage()));
            } else {
                new BedrockClassicSkinPackScreen(this, pack, null).open(this);
            }
        }));
    }

    private static String accountId() {
        final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
        // Null when no account is signed in.
        return account == null ? null : BedrockAppearanceStore.accountId(account);
    }

    private void showCurrent() {
        // The old preview is closed first; if loading then fails, preview and previewSkin stay
        // null.
        this.releasePreview();
        this.previewSkin = null;
        final String account = accountId();
        if (account != null) {
            try {
                this.preview = BedrockPlayerSkins.preview(this.store.load(account).skinData(""));
                this.previewSkin = this.preview.skin();
            } catch (final IOException | IllegalArgumentException exception) {
                this.status = Component.literal(String.valueOf(exception.getMessage()));
            }
        }
        // The widget is hidden whenever no skin could be shown; the null check covers calls made
        // before init has created it.
        if (this.previewWidget != null) this.previewWidget.visible = this.previewSkin != null;
    }

    private void releasePreview() {
        // A second call does nothing, so removed and showCurrent can both call it.
        if (this.preview == null) return;
        this.preview.close();
        this.preview = null;
    }
}
