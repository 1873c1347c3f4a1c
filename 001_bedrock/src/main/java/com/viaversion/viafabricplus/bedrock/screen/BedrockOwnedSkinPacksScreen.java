/*
 * Shows the skin packs owned by the signed-in Bedrock account, filters them with a search query,
 * and opens the chosen pack in BedrockClassicSkinPackScreen. Loading happens in two chained
 * asynchronous steps: loadItems first synchronizes store purchases through
 * BedrockMarketplaceTransactions, then loadCatalog lists the owned packs. openSelected downloads a
 * pack with BedrockOwnedSkinPacks.load. All three share the request counter: each start increments
 * it, and each callback, rescheduled onto the client thread, returns early through current unless
 * its request is still the newest, the screen is shown and the account is unchanged. The loading
 * and downloading flags stop these operations from overlapping and decide which buttons are
 * active.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockAppearanceStore;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockClassicSkinPack;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockMarketplaceTransactions;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockOwnedSkinPacks;
import com.viaversion.viafabricplus.screen.base.VFPScreen;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.draberia.minecraftauth.bedrock.BedrockAuthManager;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public final class BedrockOwnedSkinPacksScreen extends VFPScreen {

    private final BedrockDressingRoomScreen dressingRoom;
    /**
     * Account captured when the screen is built; its id is compared later so that results are
     * ignored after the account changes.
     */
    private final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
    private final String accountId = BedrockAppearanceStore.accountId(this.account);
    /**
     * Null until the first catalog load succeeds; kept across init so that rebuilding the widgets
     * doesn't fetch again.
     */
    private List<BedrockOwnedSkinPacks.Item> items;
    private BedrockOwnedSkinPacks.Item selected;
    private PackList packs;
    private Button open;
    private Button refresh;
    private Component status = Component.translatable("bedrock_owned_skin_packs.viafabricplus.loading");
    private boolean downloading;
    private boolean loading;
    /**
     * Increased by every load, download and removed call; callbacks compare their captured value
     * against it through current.
     */
    private int request;
    /**
     * Search text from the search bar, kept across init and put back into the bar.
     */
    private String query = "";
    /**
     * Created fresh on every init, together with its buttons.
     */
    private BedrockMinecoinWallet wallet;

    public BedrockOwnedSkinPacksScreen(final BedrockDressingRoomScreen dressingRoom) {
        super(Component.translatable("bedrock_owned_skin_packs.viafabricplus.title"), true);
        this.dressingRoom = dressingRoom;
    }

    @Override
    public void tick() {
        super.tick();
        this.wallet.tick();
    }

    @Override
    protected void init() {
        super.init();
        this.wallet = new BedrockMinecoinWallet(this);
        this.wallet.buttons().forEach(this::addRenderableWidget);
        // Typing filters the already loaded items without a network request; before the first load
        // there is nothing to filter.
        this.addSearchBar(query -> {
            this.query = query;
            if (this.items != null) this.packs.populate();
        }).setValue(this.query);
        this.packs = this.addRenderableWidget(new PackList());
        this.open = Button.builder(Component.translatable("bedrock_owned_skin_packs.viafabricplus.open"), button -> this.openSelected()).build();
        this.refresh = Button.builder(Component.translatable("bedrock_owned_skin_packs.viafabricplus.refresh"), button -> this.loadItems()).build();
        this.refresh.active = this.account != null;
        this.addFooter(this.open, this.refresh);
        // Cached items are reused on re-init; with no account a sign-in hint replaces loading;
        // otherwise loading starts.
        if (this.items != null) {
            this.packs.populate();
        } else if (this.account == null) {
            this.status = Component.translatable("bedrock_owned_skin_packs.viafabricplus.sign_in");
        } else {
            this.loadItems();
        }
        this.updateControls();
    }

    @Override
    public void renderTitle(final GuiGraphicsExtractor graphics) {
        BedrockScreenLayout.title(graphics, this.font, this.width, this.title);
    }

    @Override
    public void extractRenderState(final @NonNull GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        BedrockScreenLayout.status(graphics, this.font, this.width, this.height, true, this.status);
    }

    @Override
    public void removed() {
        // Increasing request makes every pending callback fail current, so none of them changes or
        // opens screens after this one closes; the flags are cleared so a later init can load
        // again.
        this.request++;
        if (this.downloading) this.status = Component.empty();
        this.downloading = false;
        this.loading = false;
        super.removed();
    }

    private boolean current(final int request) {
        // Valid only for the newest request, while this screen is displayed and the account id
        // still matches the one captured at construction.
        return request == this.request
            && this.minecraft.gui.screen() == this
            && this.accountId.equals(BedrockAppearanceStore.accountId(ViaFabricPlusBedrock.impl().account().get()));
    }

    private void loadItems() {
        if (this.account == null || this.loading || this.downloading) return;
        final int request = ++this.request;
        this.loading = true;
        this.status = Component.translatable("bedrock_marketplace.viafabricplus.synchronizing");
        this.updateControls();
        // The completion is rescheduled onto the client thread before any field is touched.
        BedrockMarketplaceTransactions.redeemXbox(this.account).whenComplete((result, error) -> this.minecraft.schedule(() -> {
            if (!this.current(request)) return;
            final Component purchaseStatus;
            if (error != null) {
                purchaseStatus = Component.translatable("bedrock_marketplace.viafabricplus.sync_failed");
                ViaFabricPlusBedrock.impl().logger().warn("Could not synchronize Microsoft Store purchases", error);
            } else purchaseStatus = result.failed() == 0 ? null : Component.translatable(
                "bedrock_marketplace.viafabricplus.sync_partial", result.failed()
            );
            this.wallet.refresh();
            // A failed purchase sync doesn't stop the catalog listing; the same request id is
            // passed on, so one check cancels both steps, and loading stays true until the catalog
            // returns.
            this.loadCatalog(request, purchaseStatus);
        }));
    }

    private void loadCatalog(final int request, @Nullable final Component purchaseStatus) {
        this.status = purchaseStatus == null
            ? Component.translatable("bedrock_owned_skin_packs.viafabricplus.loading")
            : purchaseStatus;
        BedrockOwnedSkinPacks.list(this.account).whenComplete((items, error) -> this.minecraft.schedule(() -> {
            if (!this.current(request)) return;
            this.loading = false;
            if (error != null) {
                this.status = Component.translatable("bedrock_owned_skin_packs.viafabricplus.load_failed");
                ViaFabricPlusBedrock.impl().logger().warn("Could not load account skin packs", error);
            } else {
                this.items = items;
                // The previous selection is kept only if an equal item is still owned; otherwise
                // it is cleared.
                this.selected = items.stream().filter(item -> item.equals(this.selected)).findFirst().orElse(null);
                this.packs.populate();
                // A purchase-sync message takes precedence, then the empty notice, otherwise no
                // status.
                this.status = purchaseStatus != null ? purchaseStatus
                    : items.isEmpty() ? Component.translatable("bedrock_owned_skin_packs.viafabricplus.empty") : Component.empty();
            }
            this.updateControls();
        }));
        // Runs right after the request starts so the buttons are disabled while loading.
        this.updateControls();
    }

    private void openSelected() {
        if (this.account == null || this.selected == null || this.downloading || this.loading) return;
        final int request = ++this.request;
        // The item is captured so the result can be compared with whatever is selected when the
        // download finishes.
        final BedrockOwnedSkinPacks.Item selected = this.selected;
        this.downloading = true;
        this.status = Component.translatable("bedrock_dressing_room.viafabricplus.loading_pack");
        this.updateControls();
        BedrockOwnedSkinPacks.load(this.account, selected).whenComplete((pack, error) -> this.minecraft.schedule(() -> {
            if (!this.current(request)) return;
            this.downloading = false;
            // If another pack was selected while downloading, the result is dropped silently.
            if (!selected.equals(this.selected)) {
                this.status = Component.empty();
            } else if (error != null) {
                this.status = Component.translatable("bedrock_owned_skin_packs.viafabricplus.download_failed");
                ViaFabricPlusBedrock.impl().logger().warn("Could not download the selected skin pack", error);
            } else {
                this.status = Component.empty();
                new BedrockClassicSkinPackScreen(this.dressingRoom, pack, selected).open(this);
            }
            this.updateControls();
        }));
    }

    private boolean matches(final BedrockOwnedSkinPacks.Item item) {
        // An empty query matches everything; otherwise it must be a substring of the lowercased
        // name or creator, so "cat" matches "Cats Pack".
        return this.query.isEmpty()
            || item.name().toLowerCase(Locale.ROOT).contains(this.query)
            || item.creator().toLowerCase(Locale.ROOT).contains(this.query);
    }

    private void updateControls() {
        // Open needs a selection, an account and no running load or download; refresh needs the
        // same except a selection.
        if (this.open != null) this.open.active = this.selected != null && !this.downloading && !this.loading && this.account != null;
        if (this.refresh != null) this.refresh.active = this.account != null && !this.downloading && !this.loading;
    }

    private final class PackList extends ObjectSelectionList<PackEntry> {

        private PackList() {
            // At most 360 pixels wide and at least 36 high, starting at y 60 with 30-pixel rows.
            super(
                BedrockOwnedSkinPacksScreen.this.minecraft,
                Math.min(360, BedrockOwnedSkinPacksScreen.this.width - 24),
                Math.max(36, BedrockScreenLayout.contentBottom(BedrockOwnedSkinPacksScreen.this.height, true) - 60),
                60,
                30
            );
            // Centres the list horizontally.
            this.setX((BedrockOwnedSkinPacksScreen.this.width - this.getWidth()) / 2);
        }

        @Override
        public int getRowWidth() {
            return this.getWidth() - 12;
        }

        private void populate() {
            // The selection is read before clearing so the matching new entry can be selected
            // again.
            final BedrockOwnedSkinPacks.Item selected = BedrockOwnedSkinPacksScreen.this.selected;
            this.clearEntries();
            for (final BedrockOwnedSkinPacks.Item item : BedrockOwnedSkinPacksScreen.this.items) {
                if (!BedrockOwnedSkinPacksScreen.this.matches(item)) continue;
                final PackEntry entry = new PackEntry(item);
                this.addEntry(entry);
                if (item.equals(selected)) this.setSelected(entry);
            }
        }

        @Override
        public void setSelected(@Nullable final PackEntry entry) {
            super.setSelected(entry);
            // Copies the list selection into the screen field that openSelected and updateControls
            // read.
            BedrockOwnedSkinPacksScreen.this.selected = entry == null ? null : entry.item;
            BedrockOwnedSkinPacksScreen.this.updateControls();
        }
    }

    private final class PackEntry extends ObjectSelectionList.Entry<PackEntry> {

        private final BedrockOwnedSkinPacks.Item item;

        private PackEntry(final BedrockOwnedSkinPacks.Item item) {
            this.item = item;
        }

        @Override
        public void extractContent(
            final GuiGraphicsExtractor guiGraphics,
            final int mouseX,
            final int mouseY,
            final boolean hovered,
            final float partialTick
        ) {
            // Text is inset 4 pixels from the row edge on both sides.
            final int left = BedrockOwnedSkinPacksScreen.this.packs.getRowLeft() + 4;
            final int width = BedrockOwnedSkinPacksScreen.this.packs.getRowWidth() - 8;
            guiGraphics.text(
                BedrockOwnedSkinPacksScreen.this.font,
                BedrockOwnedSkinPacksScreen.this.font.plainSubstrByWidth(this.item.name(), width),
                left,
                this.getY() + 4,
                -1
            );
            guiGraphics.text(
                BedrockOwnedSkinPacksScreen.this.font,
                BedrockOwnedSkinPacksScreen.this.font.plainSubstrByWidth(this.item.creator(), width),
                left,
                this.getY() + 15,
                0xFFA0A0A0
            );
        }

        @Override
        public boolean mouseClicked(final MouseButtonEvent click, final boolean doubled) {
            BedrockOwnedSkinPacksScreen.this.packs.setSelected(this);
            // A double click selects the pack and opens it right away.
            if (doubled) BedrockOwnedSkinPacksScreen.this.openSelected();
            return true;
        }

        @Override
        public Component getNarration() {
            return Component.literal(this.item.name());
        }
    }
}
