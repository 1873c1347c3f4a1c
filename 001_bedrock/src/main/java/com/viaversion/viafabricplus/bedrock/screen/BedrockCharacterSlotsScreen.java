/*
 * Drives an editor for the signed-in Bedrock account's character slots, with a tab row that
 * switches between a slot overview, a paged wardrobe grid and a size panel, plus two full-width
 * views for colors and starter presets. Nearly all state lives in fields that each action changes
 * before calling updateControls, which recomputes visibility, enabled state, labels and footer
 * layout for every widget. Server work runs through CompletableFutures from
 * BedrockCharacterProfiles and related classes. Each callback is moved back onto the client thread
 * with minecraft.execute and drops its result when the screen is gone or the account changed. A
 * successful edit replaces the whole wardrobe snapshot, reloads the avatar preview and, when the
 * account character is in use for worlds, prepares that model again.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockAppearanceStore;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockCharacterProfiles;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockLimbSide;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockMarketplaceTransactions;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockSkinChange;
import com.viaversion.viafabricplus.bedrock.visual.BedrockImageCache;
import com.viaversion.viafabricplus.screen.base.VFPScreen;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.draberia.minecraftauth.bedrock.BedrockAuthManager;

import org.jspecify.annotations.NonNull;

/**
 * Lets a signed-in Bedrock account browse its character slots, edit their wardrobe and choose
 * which saved character is used in worlds.
 */
public final class BedrockCharacterSlotsScreen extends VFPScreen {

    /**
     * Shared by both constructors through the no-argument one.
     */
    public static final Component TITLE = Component.translatable("screen.viafabricplus.bedrock_character_slots");

    /**
     * Latest account snapshot from the server. It stays null until loadWardrobe succeeds, and
     * while it is null the render path shows only a loading, failure or sign-in message. Every
     * successful edit replaces it whole rather than patching it.
     */
    private BedrockCharacterProfiles.AccountWardrobe wardrobe;
    /**
     * Category whose items the wardrobe grid shows; it starts on HAIRS unless the category
     * constructor sets it.
     */
    private BedrockCharacterProfiles.Category category = BedrockCharacterProfiles.Category.HAIRS;
    /**
     * Only read for ARMS and LEGS. selectCategory resets it to BOTH, and updateControls also
     * forces BOTH when the selected piece cannot be edited per side.
     */
    private BedrockLimbSide limbSide = BedrockLimbSide.BOTH;
    private final Button[] limbSideButtons = new Button[BedrockLimbSide.values().length];
    /**
     * Items of loadedCategory, or null while a category load is pending or after a reset.
     * selectedItem and itemPage index into this list, so each reader checks for null and empty
     * first.
     */
    private List<BedrockCharacterProfiles.WardrobeItem> items;
    /**
     * Category the current items really belong to. It can lag behind category while a load is in
     * flight, so loadCategory, resetLimb and the resetLimb button compare the two before trusting
     * items.
     */
    private BedrockCharacterProfiles.Category loadedCategory;
    /**
     * Encoded preview of the active slot's character; null while a load runs or after it failed.
     */
    private String activeAvatar;
    private boolean avatarFailed;
    /**
     * Counter bumped by each loadAvatar call. A callback whose captured value no longer matches is
     * stale and is discarded, so only the newest request can set activeAvatar or avatarFailed.
     */
    private long avatarRequest;
    /**
     * Same scheme for color loads; it is also bumped whenever colors are cleared, so a result
     * still in flight is then ignored.
     */
    private long colorRequest;
    /**
     * Key of the last color request (account, profile hash, piece id, targets). loadColors skips a
     * new request when the freshly built key equals it, which stops updateControls from starting
     * the same load each time it runs.
     */
    private ColorContext colorContext;
    /**
     * Color targets confirmed by the last load; while empty the color button is hidden or disabled
     * and applyColor does nothing.
     */
    private List<BedrockCharacterProfiles.ColorTarget> availableColors = List.of();
    private boolean colorsLoading;
    /**
     * Current view; SIZE and the tabs are shown only outside the full-width COLORS and PRESETS
     * views.
     */
    private EditView view = EditView.SLOTS;
    /**
     * View that the COLORS view returns to. It also decides the color context: skin only from
     * SLOTS, or the selected piece's channels from WARDROBE.
     */
    private EditView colorOrigin = EditView.SLOTS;
    private BedrockCharacterProfiles.ColorTarget colorTarget = BedrockCharacterProfiles.ColorTarget.SKIN;
    private final List<ColorSwatch> colorSwatches = new ArrayList<>();
    /**
     * Palette index within the current target's palette; paletteIndex results are checked with >=
     * 0, so a negative value means nothing is picked and blocks applying a color.
     */
    private int selectedColor;
    /**
     * Zero-based index into wardrobe.slots(). Slot numbers and activeSlot are one-based, so
     * comparisons use selectedSlot + 1.
     */
    private int selectedSlot;
    private int selectedItem;
    /**
     * Emote wheel position 0 to 3 that emote edits and the equipped check refer to.
     */
    private int selectedEmoteSlot;
    /**
     * Zero-based grid page; changePage wraps it and init recomputes it from selectedItem after a
     * resize.
     */
    private int itemPage;
    /**
     * True from refresh until the loadWardrobe callback runs; many buttons stay disabled
     * meanwhile.
     */
    private boolean loading;
    /**
     * Marketplace sync message; when set it takes priority over every other status line.
     */
    private Component purchaseStatus;
    private boolean failed;
    private boolean itemsFailed;
    private boolean itemsLoading;
    /**
     * Set while a server change is pending; most controls disable on it. Completion paths clear
     * it, except when they hand over to refreshCharacter, where prepareCharacter keeps it set
     * until the model is ready.
     */
    private boolean saving;
    /**
     * Marks that the pending save is an item acquisition, which picks a different status message.
     */
    private boolean acquiring;
    private boolean acquisitionFailed;
    private boolean selectionFailed;
    private boolean editFailed;
    /**
     * Set when the account character could not be prepared or stored for worlds, or when a stored
     * choice no longer matched the active slot.
     */
    private boolean modelFailed;
    /**
     * Set when the live skin change was refused or failed, as opposed to the model itself.
     */
    private boolean liveFailed;
    /**
     * Bumped by prepareCharacter and refresh. A live skin confirmation only sets liveFailed when
     * its captured generation still matches, so answers to older requests are ignored.
     */
    private int liveRequestGeneration;
    /**
     * True when the active slot's character is the one stored for use in worlds; edits to the
     * active slot then prepare the model again.
     */
    private boolean characterSelected;
    /**
     * First press of delete only sets this; the second press performs the deletion.
     */
    private boolean confirmDelete;
    /**
     * updateControls reads wardrobe.slots().get(i) for each of these five buttons, so it relies on
     * the wardrobe holding at least five slots.
     */
    private final Button[] slotButtons = new Button[5];
    private final Button[] presetButtons = new Button[BedrockCharacterProfiles.Starter.values().length];
    /**
     * One button per emote wheel position.
     */
    private final Button[] emoteSlotButtons = new Button[4];
    private final Button[] heightButtons = new Button[BedrockCharacterProfiles.Height.values().length];
    /**
     * Index 0 is the narrow ("slim") arm and index 1 the wide arm.
     */
    private final Button[] armSizeButtons = new Button[2];
    private CategoryList categories;
    private Button slotsTab;
    private Button wardrobeTab;
    private Button sizeTab;
    private Button previousItem;
    private Button resetLimb;
    private Button nextItem;
    private Button useSlot;
    private Button deleteSlot;
    private Button editPiece;
    private Button previewEmote;
    private Button colorButton;
    private Button colorChannelButton;
    private Button refreshButton;
    private Button presetBackButton;
    private BedrockMinecoinWallet wallet;

    /**
     * All widgets are built in init, not here, so they follow the current screen size.
     */
    public BedrockCharacterSlotsScreen() {
        super(TITLE, true);
    }

    /**
     * Opens straight on the wardrobe for the given category; its items load once loadWardrobe
     * finishes and sees the WARDROBE view.
     */
    public BedrockCharacterSlotsScreen(final BedrockCharacterProfiles.Category category) {
        this();
        this.category = category;
        this.view = EditView.WARDROBE;
    }

    /**
     * Forwards each tick to the wallet widget created in init.
     */
    @Override
    public void tick() {
        super.tick();
        this.wallet.tick();
    }

    /**
     * Rebuilds every widget from scratch on each call, including after a resize, so all layout
     * derived from width and height is recomputed here. State fields persist across calls; the end
     * re-clamps the selection to the new page size and only starts a load when no wardrobe is
     * held.
     */
    @Override
    protected void init() {
        super.init();
        this.wallet = new BedrockMinecoinWallet(this);
        this.wallet.buttons().forEach(this::addRenderableWidget);
        final int left = blockLeft();
        final int w = blockWidth();
        final int top = tabsTop();
        slotsTab = tab(EditView.SLOTS, "bedrock_character_slots.viafabricplus.slots");
        wardrobeTab = tab(EditView.WARDROBE, "bedrock_character_slots.viafabricplus.wardrobe");
        sizeTab = tab(EditView.SIZE, "bedrock_character_slots.viafabricplus.size");
        // Lays the three tabs out side by side across the block width.
        BedrockScreenLayout.row(left, top, w, slotsTab, wardrobeTab, sizeTab);
        for (int i = 0; i < 5; i++) {
            // Per-iteration copy, because a lambda cannot capture the changing loop variable.
            final int slot = i;
            slotButtons[i] = addRenderableWidget(BedrockScreenLayout.selectable(Button.builder(Component.translatable("bedrock_character_slots.viafabricplus.slot", i + 1), button -> {
                // Picking a slot clears a failed selection and any pending delete confirmation
                // before the controls are rebuilt.
                selectedSlot = slot;
                selectionFailed = false;
                confirmDelete = false;
                updateControls();
            }).build(), () -> selectedSlot == slot));
        }
        // Second row, 24 pixels below the tabs; contentTop adds 48 plus 4 below tabsTop to clear
        // both rows.
        BedrockScreenLayout.row(left, top + 24, w, slotButtons);
        final BedrockCharacterProfiles.Starter[] presets = BedrockCharacterProfiles.Starter.values();
        // Three columns sharing two 4-pixel gaps. With a block width of 360 each button is 117
        // wide, at left, left + 121 and left + 242.
        final int presetWidth = (w - 8) / 3;
        for (int i = 0; i < presets.length; i++) {
            final BedrockCharacterProfiles.Starter preset = presets[i];
            // Column from i % 3, row from starterTop(i), so presets wrap into rows of three;
            // pressing one creates a starter character in the selected slot.
            presetButtons[i] = addRenderableWidget(Button.builder(Component.literal(preset.label()), button -> createCharacter(false, preset))
                    .bounds(left + (i % 3) * (presetWidth + 4), starterTop(i), presetWidth, 20).build());
        }
        // The list reads its size and position from the screen's layout methods when it is
        // constructed.
        categories = addRenderableWidget(new CategoryList());
        // Emote and limb buttons share this row at the top of the wardrobe area; the grid begins
        // 24 pixels lower at gridTop.
        final int controlsTop = contentTop(EditView.WARDROBE);
        for (int i = 0; i < emoteSlotButtons.length; i++) {
            final int emoteSlot = i;
            // Buttons 20 wide spaced 24 apart, starting at the grid's left edge.
            emoteSlotButtons[i] = addRenderableWidget(BedrockScreenLayout.selectable(Button.builder(Component.literal(Integer.toString(i + 1)), button -> {
                selectedEmoteSlot = emoteSlot;
                updateControls();
            }).bounds(gridLeft() + i * 24, controlsTop, 20, 20).tooltip(Tooltip.create(Component.translatable("bedrock_character_slots.viafabricplus.emote_wheel", i + 1))).build(), () -> selectedEmoteSlot == emoteSlot));
        }
        for (final BedrockLimbSide side : BedrockLimbSide.values()) {
            // Indexed by ordinal, 46 wide and 50 apart; the translation key is built from the
            // lowercased enum name.
            limbSideButtons[side.ordinal()] = addRenderableWidget(BedrockScreenLayout.selectable(Button.builder(Component.translatable("bedrock_character_slots.viafabricplus.limb_" + side.name().toLowerCase(Locale.ROOT)), button -> {
                limbSide = side;
                updateControls();
            }).bounds(gridLeft() + side.ordinal() * 50, controlsTop, 46, 20).build(), () -> limbSide == side));
        }
        final int sizeTop = contentTop(EditView.SIZE);
        final BedrockCharacterProfiles.Height[] heights = BedrockCharacterProfiles.Height.values();
        for (int i = 0; i < heights.length; i++) {
            final BedrockCharacterProfiles.Height height = heights[i];
            // Highlighted when currentHeight matches; if the slot's height is unknown,
            // currentHeight is null and no button is highlighted.
            heightButtons[i] = addRenderableWidget(BedrockScreenLayout.selectable(Button.builder(Component.literal(height.label()), button -> changeHeight(height)).build(), () -> currentHeight() == height));
        }
        // Placed 14 pixels below the height heading that renderSize draws at the content top plus
        // 2.
        BedrockScreenLayout.row(left, sizeTop + 14, w, heightButtons);
        armSizeButtons[0] = addRenderableWidget(BedrockScreenLayout.selectable(Button.builder(Component.translatable("bedrock_character_slots.viafabricplus.narrow"), button -> changeArmSize("slim")).build(), () -> "slim".equals(currentArm())));
        armSizeButtons[1] = addRenderableWidget(BedrockScreenLayout.selectable(Button.builder(Component.translatable("bedrock_character_slots.viafabricplus.wide"), button -> changeArmSize("wide")).build(), () -> "wide".equals(currentArm())));
        // Placed below the height row (14 + 24) plus room for the arm heading that renderSize
        // draws at offset 14 + 24 + 6.
        BedrockScreenLayout.row(left, sizeTop + 14 + 24 + 18, w, armSizeButtons);
        // Footer buttons get no bounds here; updateControls sizes and positions the visible ones
        // each time.
        previousItem = Button.builder(Component.translatable("bedrock_character_slots.viafabricplus.previous"), button -> changePage(-1)).build();
        nextItem = Button.builder(Component.translatable("bedrock_character_slots.viafabricplus.next"), button -> changePage(1)).build();
        useSlot = Button.builder(Component.translatable("bedrock_character_slots.viafabricplus.use_slot"), button -> useSelectedSlot()).build();
        deleteSlot = Button.builder(Component.translatable("bedrock_character_slots.viafabricplus.delete"), button -> deleteSelectedSlot()).build();
        // Its label is set by updateControls: apply color, use or remove, get or buy.
        editPiece = Button.builder(Component.empty(), button -> changePiece()).build();
        resetLimb = Button.builder(Component.translatable("bedrock_character_slots.viafabricplus.default_limb"), button -> resetLimb()).build();
        // Reads the selected item when pressed; updateControls only enables it for a non-empty
        // list whose selected item has type persona_emote.
        previewEmote = Button.builder(Component.translatable("bedrock_emote.viafabricplus.preview"), button -> new BedrockEmotePreviewScreen(items.get(selectedItem)).open(this)).build();
        colorButton = Button.builder(Component.empty(), button -> toggleColors()).build();
        // Added straight to the screen at the top right of the COLORS view instead of going into
        // the footer.
        colorChannelButton = addRenderableWidget(Button.builder(Component.empty(), button -> nextColorChannel())
                .bounds(left + w - 120, contentTop(EditView.COLORS), 120, 20).build());
        refreshButton = Button.builder(Component.translatable("bedrock_character_slots.viafabricplus.refresh"), button -> refresh()).build();
        presetBackButton = Button.builder(Component.translatable("bedrock_character_slots.viafabricplus.back"), button -> changeView(EditView.SLOTS)).build();
        addFooter(previousItem, nextItem, useSlot, deleteSlot, editPiece, resetLimb, colorButton, refreshButton, presetBackButton, previewEmote);
        // After a resize the page size can change, so the selection is clamped into range and the
        // page recomputed from it. For example, selectedItem 17 with a new page size of 8 lands on
        // page 2.
        if (items != null && !items.isEmpty()) {
            selectedItem = Math.clamp(selectedItem, 0, items.size() - 1);
            itemPage = selectedItem / pageSize();
        }
        // One swatch per index up to the largest palette of any target, so switching targets only
        // hides or shows swatches. With palettes of 12 and 20 colors, 20 swatches exist and
        // indices 12 to 19 are hidden for the 12-color target.
        colorSwatches.clear();
        int maximumColors = 0;
        for (final BedrockCharacterProfiles.ColorTarget target : BedrockCharacterProfiles.ColorTarget.values()) {
            maximumColors = Math.max(maximumColors, target.palette().size());
        }
        for (int i = 0; i < maximumColors; i++) {
            colorSwatches.add(addRenderableWidget(new ColorSwatch(i)));
        }
        // Sets visibility and labels before the first frame, since the widgets were just created.
        updateControls();
        // Only the first init loads data; later inits keep the wardrobe, and a load already
        // running is not started twice.
        if (wardrobe == null && !loading) refresh();
    }

    /**
     * Creates a tab that switches to the given view and counts as selected while that view is
     * shown.
     */
    private Button tab(final EditView nextView, final String key) {
        return addRenderableWidget(BedrockScreenLayout.selectable(Button.builder(Component.translatable(key), button -> changeView(nextView)).build(), () -> view == nextView));
    }

    @Override
    public void renderTitle(final GuiGraphicsExtractor graphics) {
        BedrockScreenLayout.title(graphics, font, width, title);
    }

    /**
     * Panels are drawn before super so the widgets appear on top of them; the status line and
     * view-specific text follow.
     */
    @Override
    public void extractRenderState(@NonNull final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        final int x = blockLeft();
        final int y = contentTop();
        // The slot view gets a panel behind the preview column; the wardrobe gets one behind the
        // details column, only when there is room for it.
        if (wardrobe != null && view == EditView.SLOTS) {
            BedrockScreenLayout.panel(graphics, x, y, previewWidth(), contentBottom() - y);
        } else if (wardrobe != null && view == EditView.WARDROBE && showDetails()) {
            BedrockScreenLayout.panel(graphics, detailLeft(), y, detailWidth(), contentBottom() - y);
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        BedrockScreenLayout.status(graphics, font, width, height, true, statusLine());
        // Without a wardrobe one message is shown, checked in the order loading, then failed, then
        // sign-in, and nothing view-specific is drawn.
        if (wardrobe == null) {
            graphics.textWithWordWrap(font, Component.translatable(loading
                    ? "bedrock_character_slots.viafabricplus.loading"
                    : failed ? "bedrock_character_slots.viafabricplus.failed" : "bedrock_character_slots.viafabricplus.sign_in"), x, y + 4, blockWidth(), 0xFFA0A0A0);
            return;
        }
        switch (view) {
            case SLOTS -> renderSlot(graphics, x, y);
            case WARDROBE -> renderWardrobe(graphics);
            case SIZE -> renderSize(graphics, x, y);
            case COLORS -> renderColors(graphics, x, y);
            case PRESETS -> renderPresets(graphics, x, y);
        }
    }

    /**
     * Priority order: purchase sync message, then nothing without a wardrobe, then save or
     * acquisition progress, then edit and acquisition failures, and last a message for the current
     * view, which may be null.
     */
    private Component statusLine() {
        if (purchaseStatus != null) return purchaseStatus;
        if (wardrobe == null) return null;
        if (saving) return Component.translatable(acquiring
                ? "bedrock_character_slots.viafabricplus.acquiring"
                : view == EditView.SLOTS || view == EditView.PRESETS
                ? "bedrock_character_slots.viafabricplus.saving"
                : "bedrock_character_slots.viafabricplus.saving_piece");
        if (editFailed) return Component.translatable("bedrock_character_slots.viafabricplus.edit_failed");
        if (acquisitionFailed) return Component.translatable("bedrock_character_slots.viafabricplus.acquire_failed");
        return switch (view) {
            case SLOTS -> modelFailed
                    ? Component.translatable("bedrock_character_slots.viafabricplus.model_failed")
                    : liveFailed
                    ? Component.translatable("bedrock_character_slots.viafabricplus.live_failed")
                    : selectionFailed ? Component.translatable("bedrock_character_slots.viafabricplus.select_failed") : null;
            // On narrow screens the details panel is hidden, so the selected piece's name and
            // status move into the status line instead.
            case WARDROBE -> !showDetails() && items != null && !items.isEmpty() ? Component.translatable("bedrock_character_slots.viafabricplus.piece_status", items.get(selectedItem).name(), pieceStatus(items.get(selectedItem))) : null;
            // Warns when an occupied slot's height does not map to a known Height, which also
            // disables the height buttons.
            case SIZE -> selectedSlotData().occupied() && currentHeight() == null ? Component.translatable("bedrock_character_slots.viafabricplus.unknown_height") : null;
            // Shows the palette entry of the picked color, or a prompt while none is picked.
            case COLORS -> selectedColor >= 0 ? Component.literal(palette().get(selectedColor))
                    : Component.translatable("bedrock_character_slots.viafabricplus.choose_color");
            case PRESETS -> selectionFailed ? Component.translatable("bedrock_character_slots.viafabricplus.select_failed")
                    : Component.translatable("bedrock_character_slots.viafabricplus.choose_starter");
        };
    }

    /**
     * Draws the preview on the left and the slot's details in a column to its right.
     */
    private void renderSlot(final GuiGraphicsExtractor graphics, final int x, final int y) {
        final BedrockCharacterProfiles.Slot slot = selectedSlotData();
        final int width = previewWidth();
        final int bottom = contentBottom();
        // Only the active slot's avatar is ever loaded, so other slots get a text message instead
        // of a picture.
        if (wardrobe.activeSlot() == slot.number() && activeAvatar != null) drawAvatar(graphics, slot, x, y, width, bottom - y);
        else graphics.textWithWordWrap(font, Component.translatable(!slot.occupied()
                ? "bedrock_character_slots.viafabricplus.empty"
                : wardrobe.activeSlot() != slot.number()
                ? "bedrock_character_slots.viafabricplus.no_preview"
                : avatarFailed ? "bedrock_character_slots.viafabricplus.preview_failed" : "bedrock_character_slots.viafabricplus.preview_loading"), x + 6, y + (bottom - y) / 2 - 10, width - 12, 0xFFA0A0A0);
        // The details column starts 8 pixels right of the preview and takes the rest of the block
        // width.
        final int nx = x + width + 8;
        final int nw = blockWidth() - width - 8;
        int ny = y + 4;
        graphics.text(font, Component.translatable("bedrock_character_slots.viafabricplus.selected", slot.number()), nx, ny, 0xFFFFFFFF);
        // Chooses empty, saved, active, or active and used in worlds for the selected slot.
        graphics.text(font, Component.translatable(!slot.occupied()
                ? "bedrock_character_slots.viafabricplus.empty"
                : wardrobe.activeSlot() != slot.number()
                ? "bedrock_character_slots.viafabricplus.saved"
                : characterSelected ? "bedrock_character_slots.viafabricplus.world_active" : "bedrock_character_slots.viafabricplus.active"), nx, ny += 12, 0xFF58A6FF);
        if (slot.occupied()) {
            graphics.text(font, Component.translatable("bedrock_character_slots.viafabricplus.arms", armLabel(slot.arm())), nx, ny += 16, 0xFFA0A0A0);
            // Falls back to "?" when the slot's height does not map to a known Height.
            graphics.text(font, Component.translatable("bedrock_character_slots.viafabricplus.height_value", BedrockCharacterProfiles.height(slot).map(BedrockCharacterProfiles.Height::label).orElse("?")), nx, ny += 12, 0xFFA0A0A0);
        }
        final Component notice = Component.translatable("bedrock_character_slots.viafabricplus.recipe_notice");
        // Drawn only when the wrapped notice fits above the content bottom at 9 pixels per line.
        // With ny at 60 and three lines it needs 60 + 16 + 27 = 103 pixels or fewer.
        if (ny + 16 + font.split(notice, nw).size() * 9 <= bottom) {
            graphics.textWithWordWrap(font, notice, nx, ny + 16, nw, 0xFFA0A0A0);
        }
    }

    /**
     * Draws a 3-pixel bar in each starter's skin color just above its button; the buttons
     * themselves come from init.
     */
    private void renderPresets(final GuiGraphicsExtractor graphics, final int left, final int top) {
        final int width = (blockWidth() - 8) / 3;
        for (int i = 0; i < BedrockCharacterProfiles.Starter.values().length; i++) {
            final int x = left + (i % 3) * (width + 4);
            final int y = starterTop(i) - 5;
            // Drops the first character and parses the rest as hex. Parsing as a long keeps an
            // eight-digit value above Integer.MAX_VALUE from failing, and the cast then narrows it
            // to an int color.
            graphics.fill(x + 2, y, x + width - 2, y + 3, (int) Long.parseLong(BedrockCharacterProfiles.Starter.values()[i].skinColor().substring(1), 16));
        }
    }

    /**
     * Keeps a 3:4 width-to-height shape, limited by both the available height and width, then
     * centers it. With width 120 and height 200 the height is min(192, 149) = 149 and the width
     * 111.
     */
    private void drawAvatar(final GuiGraphicsExtractor graphics, final BedrockCharacterProfiles.Slot slot, final int x, final int y, final int width, final int height) {
        final int avatarHeight = Math.min(height - 8, (width - 8) * 4 / 3);
        final int avatarWidth = avatarHeight * 3 / 4;
        BedrockImageCache.drawEncoded(graphics, slot.profileHash(), activeAvatar, x + (width - avatarWidth) / 2, y + (height - avatarHeight) / 2, avatarWidth, avatarHeight);
    }

    /**
     * Requires a loaded wardrobe; callers check wardrobe for null first.
     */
    private BedrockCharacterProfiles.Slot selectedSlotData() {
        return wardrobe.slots().get(selectedSlot);
    }

    /**
     * Null without a wardrobe or when the slot's height matches no known Height.
     */
    private BedrockCharacterProfiles.Height currentHeight() {
        return wardrobe == null ? null : BedrockCharacterProfiles.height(selectedSlotData()).orElse(null);
    }

    /**
     * Returns an empty string without a wardrobe, so neither arm button counts as selected.
     */
    private String currentArm() {
        return wardrobe == null ? "" : selectedSlotData().arm();
    }

    /**
     * Any arm value other than slim or wide is shown as "?".
     */
    private Component armLabel(final String arm) {
        return "slim".equals(arm) ? Component.translatable("bedrock_character_slots.viafabricplus.narrow")
                : "wide".equals(arm) ? Component.translatable("bedrock_character_slots.viafabricplus.wide")
                : Component.literal("?");
    }

    /**
     * Leaves 8 pixels of margin on each side and never exceeds 360.
     */
    private int blockWidth() {
        return Math.min(width - 16, 360);
    }

    private int blockLeft() {
        return (width - blockWidth()) / 2;
    }

    /**
     * One third of the block, clamped to 80 to 120; a 360-wide block gives 120.
     */
    private int previewWidth() {
        return Math.clamp(blockWidth() / 3, 80, 120);
    }

    private int tabsTop() {
        return 32;
    }

    private int contentTop() {
        return contentTop(view);
    }

    /**
     * COLORS and PRESETS hide the tabs and slot row, so their content starts at the tab row; other
     * views start below two 24-pixel rows plus 4.
     */
    private int contentTop(final EditView editor) {
        return editor == EditView.COLORS || editor == EditView.PRESETS
                ? tabsTop()
                : tabsTop() + 48 + 4;
    }

    private int contentBottom() {
        return BedrockScreenLayout.contentBottom(height, true);
    }

    /**
     * Starter buttons sit in rows of three, 30 pixels apart, beginning 8 below the content top;
     * index 4 is in row 1, 38 pixels down.
     */
    private int starterTop(final int index) {
        return contentTop(EditView.PRESETS) + 8 + index / 3 * 30;
    }

    /**
     * The wardrobe may be up to 720 wide, twice the limit for the other views.
     */
    private int wardrobeWidth() {
        return Math.min(width - 16, 720);
    }

    private int wardrobeLeft() {
        return (width - wardrobeWidth()) / 2;
    }

    /**
     * A quarter of the wardrobe width, clamped to 80 to 110 pixels.
     */
    private int categoryWidth() {
        return Math.clamp(wardrobeWidth() / 4, 80, 110);
    }

    /**
     * The details panel needs a wardrobe at least 520 wide, meaning a screen at least 536 wide.
     */
    private boolean showDetails() {
        return wardrobeWidth() >= 520;
    }

    /**
     * Zero when the details panel is hidden, so detailLeft then equals the wardrobe's right edge.
     */
    private int detailWidth() {
        return showDetails() ? Math.clamp(wardrobeWidth() / 4, 120, 160) : 0;
    }

    private int detailLeft() {
        return wardrobeLeft() + wardrobeWidth() - detailWidth();
    }

    private int gridLeft() {
        return wardrobeLeft() + categoryWidth() + 8;
    }

    private int gridTop() {
        return contentTop(EditView.WARDROBE) + 24;
    }

    private int gridWidth() {
        // The grid spans from right of the category list to either 8 pixels before the details
        // panel or the wardrobe's right edge.
        return (showDetails() ? detailLeft() - 8 : wardrobeLeft() + wardrobeWidth()) - gridLeft();
    }

    /**
     * Sized so two rows of cells fit, within 28 to 56 pixels. With 130 pixels available, (126 / 2)
     * - 2 = 61, clamped to 56.
     */
    private int cellSize() {
        final int available = contentBottom() - gridTop();
        return Math.clamp((available - 4) / 2 - 2, 28, 56);
    }

    private int cellStep() {
        return cellSize() + 4;
    }

    /**
     * Adding 4 lets the last cell fit without its trailing gap. A 300-wide grid with a 60 step
     * gives 304 / 60 = 5 columns; at least one column is kept.
     */
    private int gridColumns() {
        return Math.max(1, (gridWidth() + 4) / cellStep());
    }

    /**
     * Same idea vertically, also never below one.
     */
    private int gridRows() {
        return Math.max(1, (contentBottom() - gridTop() + 4) / cellStep());
    }

    private int pageSize() {
        return gridColumns() * gridRows();
    }

    /**
     * Shows a message for missing or empty items, otherwise a page indicator, the current page of
     * cells and, on wide screens, the details panel.
     */
    private void renderWardrobe(final GuiGraphicsExtractor graphics) {
        final int x = gridLeft(), y = contentTop();
        if (items == null) {
            graphics.textWithWordWrap(font, Component.translatable(itemsFailed
                    ? "bedrock_character_slots.viafabricplus.items_failed"
                    : "bedrock_character_slots.viafabricplus.items_loading"), x, gridTop(), gridWidth(), 0xFFA0A0A0);
            return;
        }
        if (items.isEmpty()) {
            graphics.textWithWordWrap(font, Component.translatable("bedrock_character_slots.viafabricplus.no_pieces"), x, gridTop(), gridWidth(), 0xFFA0A0A0);
            return;
        }
        final int pageSize = pageSize();
        // Ceiling division: 23 items with a page size of 10 give 3 pages.
        final int pageCount = (items.size() + pageSize - 1) / pageSize;
        final Component page = Component.translatable("bedrock_character_slots.viafabricplus.page", itemPage + 1, pageCount);
        graphics.text(font, page, x + gridWidth() - font.width(page), y + 6, 0xFFA0A0A0);
        // Emote and limb categories place their buttons in this row, so the category count is left
        // out for them.
        if (category != BedrockCharacterProfiles.Category.EMOTES && !isLimbCategory()) {
            graphics.text(font, Component.translatable("bedrock_character_slots.viafabricplus.category_count", category.label(), items.size()), x, y + 6, 0xFFFFFFFF);
        }
        final BedrockCharacterProfiles.Slot slot = selectedSlotData();
        final int size = cellSize();
        // Only the current page is drawn, stopping early on a short last page.
        for (int index = itemPage * pageSize; index < Math.min(items.size(), (itemPage + 1) * pageSize); index++) {
            final BedrockCharacterProfiles.WardrobeItem item = items.get(index);
            // Position within the page, laid out row by row across gridColumns.
            final int slotIndex = index - itemPage * pageSize;
            final int cellX = x + slotIndex % gridColumns() * cellStep();
            final int cellY = gridTop() + slotIndex / gridColumns() * cellStep();
            // The selected cell gets a white border, a piece equipped in this slot a green one,
            // and the rest gray.
            final int border = index == selectedItem
                    ? 0xFFFFFFFF
                    : isEquippedHere(item, slot) ? 0xFF67C878 : 0xFF3C3C3C;
            graphics.fill(cellX, cellY, cellX + size, cellY + size, border);
            graphics.fill(cellX + 1, cellY + 1, cellX + size - 1, cellY + size - 1, 0xFF202428);
            BedrockImageCache.drawRemote(graphics, item.thumbnailUrl(), cellX + 2, cellY + 2, size - 4, size - 4);
            // Locked pieces are dimmed unless already equipped here.
            if (!item.canEquip() && !isEquippedHere(item, slot)) {
                graphics.fill(cellX + 1, cellY + 1, cellX + size - 1, cellY + size - 1, 0x80000000);
            }
        }
        if (showDetails()) renderDetails(graphics, items.get(selectedItem), slot);
    }

    /**
     * Stacks a thumbnail of up to 64 pixels, the name, the item number, the status and, when at
     * least 60 pixels remain, the active slot's avatar.
     */
    private void renderDetails(final GuiGraphicsExtractor graphics, final BedrockCharacterProfiles.WardrobeItem item, final BedrockCharacterProfiles.Slot slot) {
        final int x = detailLeft() + 6, width = detailWidth() - 12;
        int y = contentTop() + 6;
        final int thumbnailSize = Math.min(width, 64);
        BedrockImageCache.drawRemote(graphics, item.thumbnailUrl(), x + (width - thumbnailSize) / 2, y, thumbnailSize, thumbnailSize);
        y += thumbnailSize + 6;
        graphics.textWithWordWrap(font, Component.literal(item.name()), x, y, width, 0xFFFFFFFF);
        // Advances by the wrapped name's line count at 9 pixels per line plus 2.
        y += (font.split(Component.literal(item.name()), width).size()) * 9 + 2;
        graphics.text(font, BedrockScreenLayout.ellipsize(font, Component.translatable("bedrock_character_slots.viafabricplus.item_number", selectedItem + 1, items.size()), width), x, y, 0xFFA0A0A0);
        y += 14;
        graphics.textWithWordWrap(font, pieceStatus(item), x, y, width, 0xFF58A6FF);
        y += font.split(pieceStatus(item), width).size() * 9 + 6;
        final int previewHeight = contentBottom() - y - 4;
        // Only the active slot has a loaded avatar, so other slots leave the area empty.
        if (wardrobe.activeSlot() == slot.number() && activeAvatar != null && previewHeight >= 60) {
            drawAvatar(graphics, slot, detailLeft(), y, detailWidth(), previewHeight);
        }
    }

    /**
     * Checks in order: equipped here, locked, saved somewhere, otherwise available.
     */
    private Component pieceStatus(final BedrockCharacterProfiles.WardrobeItem item) {
        final BedrockCharacterProfiles.Slot slot = selectedSlotData();
        if (isEquippedHere(item, slot)) return category == BedrockCharacterProfiles.Category.EMOTES
                ? Component.translatable("bedrock_character_slots.viafabricplus.emote_equipped", selectedEmoteSlot + 1)
                : Component.translatable("bedrock_character_slots.viafabricplus.equipped");
        if (!item.canEquip()) return Component.translatable("bedrock_character_slots.viafabricplus.piece_locked");
        // The wording depends on the category: emote, cape, or any other piece.
        if (isSaved(item)) return Component.translatable(category == BedrockCharacterProfiles.Category.EMOTES
                ? "bedrock_character_slots.viafabricplus.emote_available"
                : category == BedrockCharacterProfiles.Category.CAPES
                ? "bedrock_character_slots.viafabricplus.cape_available"
                : "bedrock_character_slots.viafabricplus.saved_piece");
        return Component.translatable("bedrock_character_slots.viafabricplus.piece_available");
    }

    /**
     * Only headings are drawn here; the buttons placed in init sit under them.
     */
    private void renderSize(final GuiGraphicsExtractor graphics, final int x, final int y) {
        if (!selectedSlotData().occupied()) {
            graphics.text(font, Component.translatable("bedrock_character_slots.viafabricplus.empty"), x, y + 4, 0xFFA0A0A0);
            return;
        }
        graphics.text(font, Component.translatable("bedrock_character_slots.viafabricplus.height"), x, y + 2, 0xFFFFFFFF);
        graphics.text(font, Component.translatable("bedrock_character_slots.viafabricplus.arm_size"), x, y + 14 + 24 + 6, 0xFFFFFFFF);
    }

    /**
     * Only the target's heading is drawn; the swatches are widgets positioned by
     * updateColorSwatches.
     */
    private void renderColors(final GuiGraphicsExtractor graphics, final int x, final int y) {
        graphics.text(font, Component.translatable(colorLabel()), x, y + 6, 0xFFFFFFFF);
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent click, final boolean doubled) {
        // Grid selection is handled here only for the primary button (0) while no save runs. Other clicks fall
        // through to the widgets. A double click also applies the piece when editPiece allows it.
        if (view == EditView.WARDROBE && !saving && items != null && !items.isEmpty() && click.button() == 0) {
            final int index = itemAt(click.x(), click.y());
            if (index >= 0) {
                selectedItem = index;
                editFailed = false;
                acquisitionFailed = false;
                updateControls();
                // editPiece.active was just recomputed by updateControls for the new selection, so
                // a double click follows the same rules as pressing that button.
                if (doubled && editPiece.active) changePiece();
                return true;
            }
        }
        return super.mouseClicked(click, doubled);
    }

    /**
     * Pages only while the pointer is over the grid and there is more than one page; scrolling up
     * (positive) goes to the previous page.
     */
    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY, final double horizontalAmount, final double verticalAmount) {
        if (view == EditView.WARDROBE && verticalAmount != 0 && mouseX >= gridLeft() && mouseX < gridLeft() + gridWidth()
                && mouseY >= gridTop() && mouseY < contentBottom() && items != null && items.size() > pageSize()) {
            changePage(verticalAmount > 0 ? -1 : 1);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Maps a point to an item index on the current page, or -1. Flooring keeps points left of or
     * above the grid negative, and the remainder checks reject the 4-pixel gaps. With a step of 60
     * and cells of 56, an x offset of 118 gives column 1 with remainder 58, which is a gap.
     */
    private int itemAt(final double x, final double y) {
        final int column = (int) Math.floor((x - gridLeft()) / cellStep());
        final int row = (int) Math.floor((y - gridTop()) / cellStep());
        if (column < 0 || column >= gridColumns() || row < 0 || row >= gridRows()
                || x - gridLeft() - column * cellStep() >= cellSize() || y - gridTop() - row * cellStep() >= cellSize()) return -1;
        // Cells past the end of a short last page give an index beyond the list and return -1.
        final int index = itemPage * pageSize() + row * gridColumns() + column;
        return index < items.size() ? index : -1;
    }

    /**
     * Larger swatches on screens at least 320 pixels tall.
     */
    private int swatchSize() {
        return height >= 320 ? 24 : 18;
    }

    /**
     * Lays the swatches out as a centered grid for the current target's palette and gives each its
     * color through its message.
     */
    private void updateColorSwatches() {
        final List<String> colors = palette();
        final int size = swatchSize(), gap = 4;
        // As many columns as fit, never more than there are colors. With a 360 block, size 24 and
        // gap 4: 364 / 28 = 13 columns, so 20 colors take two rows.
        final int columns = Math.max(1, Math.min(colors.size(), (blockWidth() + gap) / (size + gap)));
        // Centers the row width, columns times (size + gap) minus the last gap; 13 columns of 28
        // less 4 is 360, so left is the block's left edge.
        final int left = blockLeft() + (blockWidth() - (columns * (size + gap) - gap)) / 2;
        // Below the target heading and channel button that share the first 24 pixels.
        final int top = contentTop(EditView.COLORS) + 24 + gap;
        for (final ColorSwatch swatch : colorSwatches) {
            // Swatches past the palette are hidden; only used ones get a new position and color.
            swatch.visible = view == EditView.COLORS && wardrobe != null && swatch.index < colors.size();
            swatch.active = !saving && !loading;
            if (swatch.index < colors.size()) {
                swatch.setRectangle(size, size, left + (swatch.index % columns) * (size + gap), top + (swatch.index / columns) * (size + gap));
                swatch.setMessage(Component.literal(colors.get(swatch.index)));
                swatch.setTooltip(Tooltip.create(swatch.getMessage()));
            }
        }
    }

    /**
     * A palette swatch with a fixed index; its color is read from its message text, which
     * updateColorSwatches sets.
     */
    private final class ColorSwatch extends AbstractButton {
        private final int index;

        private ColorSwatch(final int index) {
            super(0, 0, 18, 18, Component.empty());
            this.index = index;
        }

        @Override
        public void onPress(final InputWithModifiers input) {
            selectedColor = index;
            updateControls();
        }

        @Override
        protected void extractContents(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
            final BedrockCharacterSlotsScreen screen = BedrockCharacterSlotsScreen.this;
            // White for the picked color, gray when hovered or focused, black otherwise.
            final int border = index == screen.selectedColor ? 0xFFFFFFFF
                    : isHoveredOrFocused() ? 0xFFA0A0A0 : 0xFF000000;
            graphics.fill(getX(), getY(), getRight(), getBottom(), border);
            // Parses the message as a hex color the same way as the preset bars.
            graphics.fill(getX() + 2, getY() + 2, getRight() - 2, getBottom() - 2, (int) Long.parseLong(getMessage().getString().substring(1), 16));
            // Marks the swatch matching the color currently saved for the slot with a small square
            // in its center.
            if (index == screen.colorTarget.paletteIndex(screen.currentColor())) {
                final int centerX = (getX() + getRight()) / 2, centerY = (getY() + getBottom()) / 2;
                graphics.fill(centerX - 3, centerY - 3, centerX + 3, centerY + 3, 0xFF000000);
                graphics.fill(centerX - 2, centerY - 2, centerX + 2, centerY + 2, 0xFFFFFFFF);
            }
        }

        @Override
        protected void updateWidgetNarration(final NarrationElementOutput narration) {
            // Narrates the swatch like a button using its message.
            defaultButtonNarrationText(narration);
        }
    }

    /**
     * A scrolling list with one 14-pixel row per Category, placed at the wardrobe's left edge and
     * filling the height from the content top to the content bottom.
     */
    private final class CategoryList extends ObjectSelectionList<CategoryRow> {
        private CategoryList() {
            super(BedrockCharacterSlotsScreen.this.minecraft, BedrockCharacterSlotsScreen.this.categoryWidth(), BedrockCharacterSlotsScreen.this.contentBottom() - BedrockCharacterSlotsScreen.this.contentTop(EditView.WARDROBE), BedrockCharacterSlotsScreen.this.contentTop(EditView.WARDROBE), 14);
            this.setX(BedrockCharacterSlotsScreen.this.wardrobeLeft());
            for (final BedrockCharacterProfiles.Category category : BedrockCharacterProfiles.Category.values()) this.addEntry(new CategoryRow(category));
        }

        @Override
        public int getRowWidth() {
            // Leaves 10 pixels on the right, where the scroll bar sits 6 from the edge.
            return this.getWidth() - 10;
        }

        @Override
        protected int scrollBarX() {
            return this.getRight() - 6;
        }

        /**
         * Syncs the highlight without side effects: calling super.setSelected skips the override,
         * so this does not call selectCategory, and it only acts when the row differs, as
         * updateControls calls it on every update.
         */
        private void show(final BedrockCharacterProfiles.Category category) {
            for (final CategoryRow row : children()) if (row.category == category && getSelected() != row) {
                super.setSelected(row);
                scrollToEntry(row);
            }
        }

        /**
         * Selection made by the user goes through here and switches the screen's category.
         */
        @Override
        public void setSelected(final CategoryRow row) {
            super.setSelected(row);
            if (row != null) BedrockCharacterSlotsScreen.this.selectCategory(row.category);
        }
    }

    private final class CategoryRow extends ObjectSelectionList.Entry<CategoryRow> {
        private final BedrockCharacterProfiles.Category category;

        private CategoryRow(final BedrockCharacterProfiles.Category category) {
            this.category = category;
        }

        @Override
        public void extractContent(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final boolean hovered, final float partialTick) {
            // Names are shortened to fit the row, and the selected row is drawn brighter.
            final CategoryList list = categories;
            graphics.text(font, BedrockScreenLayout.ellipsize(font, Component.literal(category.label()), list.getRowWidth() - 6), list.getRowLeft() + 3, getY() + 2, list.getSelected() == this ? 0xFFFFFFFF : 0xFFD0D0D0);
        }

        @Override
        public boolean mouseClicked(final MouseButtonEvent click, final boolean doubled) {
            // Category changes are refused while a save is pending.
            if (saving) return false;
            categories.setSelected(this);
            return true;
        }

        @Override
        public Component getNarration() {
            return Component.translatable("narrator.select", category.label());
        }
    }

    private List<String> palette() {
        return colorTarget.palette();
    }

    private String colorLabel() {
        return colorLabel(colorTarget);
    }

    /**
     * Translation key for each target, shared by the heading, the channel button and the color
     * button.
     */
    private static String colorLabel(final BedrockCharacterProfiles.ColorTarget target) {
        return switch (target) {
            case SKIN -> "bedrock_character_slots.viafabricplus.skin_tone";
            case HAIR -> "bedrock_character_slots.viafabricplus.hair_color";
            case FACIAL_HAIR -> "bedrock_character_slots.viafabricplus.facial_hair_color";
            case IRIS -> "bedrock_character_slots.viafabricplus.iris_color";
            case EYEBROWS -> "bedrock_character_slots.viafabricplus.eyebrow_color";
            case SCLERA -> "bedrock_character_slots.viafabricplus.sclera_color";
            case MOUTH -> "bedrock_character_slots.viafabricplus.mouth_color";
        };
    }

    /**
     * Cycles through the available targets; with fewer than two nothing changes. If the current
     * target is not in the list, indexOf gives -1 and the cycle starts at the first: with [HAIR,
     * IRIS] and SKIN current it picks HAIR.
     */
    private void nextColorChannel() {
        final List<BedrockCharacterProfiles.ColorTarget> targets = availableColors;
        if (targets.size() < 2) return;
        colorTarget = targets.get((targets.indexOf(colorTarget) + 1) % targets.size());
        // Preselects the color already saved for the new target.
        selectedColor = colorTarget.paletteIndex(currentColor());
        editFailed = false;
        acquisitionFailed = false;
        updateControls();
    }

    /**
     * True when any piece id of the slot matches the item.
     */
    private boolean isEquipped(final BedrockCharacterProfiles.WardrobeItem item, final BedrockCharacterProfiles.Slot slot) {
        return slot.pieceIds().stream().anyMatch(item::matches);
    }

    /**
     * Counts as saved when any slot wears it, a preset uses it, or it is a cape.
     */
    private boolean isSaved(final BedrockCharacterProfiles.WardrobeItem item) {
        return wardrobe.slots().stream().anyMatch(slot -> isEquipped(item, slot)) || BedrockCharacterProfiles.hasPresetPiece(item) || category == BedrockCharacterProfiles.Category.CAPES;
    }

    /**
     * Emotes are compared with the emote at the chosen wheel position, limbs per chosen side, and
     * all other categories by the slot's piece ids.
     */
    private boolean isEquippedHere(final BedrockCharacterProfiles.WardrobeItem item, final BedrockCharacterProfiles.Slot slot) {
        return category == BedrockCharacterProfiles.Category.EMOTES
                ? item.matches(BedrockCharacterProfiles.emoteIds(slot, items).get(selectedEmoteSlot))
                : isLimbCategory() ? BedrockCharacterProfiles.limbEquipped(slot, item, limbSide) : isEquipped(item, slot);
    }

    private boolean isLimbCategory() {
        return category == BedrockCharacterProfiles.Category.ARMS || category == BedrockCharacterProfiles.Category.LEGS;
    }

    /**
     * Switching views drops a pending delete confirmation.
     */
    private void changeView(final EditView nextView) {
        view = nextView;
        confirmDelete = false;
        updateControls();
        // The wardrobe loads its category's items only when it is opened.
        if (nextView == EditView.WARDROBE) loadCategory();
    }

    /**
     * Entering remembers the view to return to and starts on the first available target; with no
     * available targets nothing happens. Leaving returns to that view.
     */
    private void toggleColors() {
        if (view == EditView.COLORS) view = colorOrigin;
        else {
            if (availableColors.isEmpty()) return;
            colorOrigin = view;
            colorTarget = availableColors.getFirst();
            selectedColor = colorTarget.paletteIndex(currentColor());
            editFailed = false;
            acquisitionFailed = false;
            view = EditView.COLORS;
        }
        updateControls();
    }

    private String currentColor() {
        return currentColor(colorTarget);
    }

    /**
     * Skin color comes from the slot itself. For other targets the selected item's entry in the
     * profile's personaCollection universalApp list is found by id and its col array is read at
     * the target's channel. Any missing part gives an empty string.
     */
    private String currentColor(final BedrockCharacterProfiles.ColorTarget target) {
        if (wardrobe == null) return "";
        final BedrockCharacterProfiles.Slot slot = wardrobe.slots().get(selectedSlot);
        if (target == BedrockCharacterProfiles.ColorTarget.SKIN) return slot.skinColor();
        if (items == null || items.isEmpty()) return "";
        final BedrockCharacterProfiles.WardrobeItem item = items.get(selectedItem);
        final JsonObject collection = slot.profile().getAsJsonObject("personaCollection");
        if (collection == null || !collection.has("universalApp")) return "";
        for (final JsonElement configured : collection.getAsJsonArray("universalApp")) {
            if (!configured.isJsonObject()) continue;
            final JsonObject entry = configured.getAsJsonObject();
            // The size check skips entries whose color array is too short for this channel.
            if (entry.has("id") && item.matches(entry.get("id").getAsString()) && entry.has("col") && entry.getAsJsonArray("col").size() > target.channel()) {
                return entry.getAsJsonArray("col").get(target.channel()).getAsString();
            }
        }
        return "";
    }

    /**
     * Resets all per-category selection. items becomes null so the previous category's items are
     * never shown or edited under the new one.
     */
    private void selectCategory(final BedrockCharacterProfiles.Category nextCategory) {
        if (category == nextCategory) return;
        category = nextCategory;
        limbSide = BedrockLimbSide.BOTH;
        selectedItem = 0;
        itemPage = 0;
        items = null;
        itemsFailed = false;
        editFailed = false;
        acquisitionFailed = false;
        updateControls();
        loadCategory();
    }

    /**
     * One category load at a time, and none when the current category's items are already held or
     * no account or wardrobe exists.
     */
    private void loadCategory() {
        final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
        if (account == null || wardrobe == null || itemsLoading || loadedCategory == category && items != null) return;
        final BedrockCharacterProfiles.Category requested = category;
        itemsLoading = true;
        itemsFailed = false;
        BedrockCharacterProfiles.loadItems(account, requested).whenComplete((loaded, error) -> minecraft.execute(() -> {
            itemsLoading = false;
            if (minecraft.gui.screen() != this) return;
            // If the user switched category during the load, this result is dropped and the
            // current category is loaded instead; itemsLoading was just cleared, so the guard lets
            // that call through.
            if (category != requested) {
                loadCategory();
                return;
            }
            if (error != null) {
                itemsFailed = true;
                ViaFabricPlusBedrock.impl().logger().warn("Could not load Bedrock wardrobe items", error);
            } else {
                items = loaded;
                loadedCategory = requested;
                // Keeps the selection in range: with 5 items a selectedItem of 9 becomes 4, and an
                // empty list gives 0.
                selectedItem = Math.min(selectedItem, Math.max(0, loaded.size() - 1));
            }
            updateControls();
        }));
    }

    /**
     * Clears the old preview first, so the slot view shows its loading message until the newest
     * request answers.
     */
    private void loadAvatar(final BedrockAuthManager account) {
        activeAvatar = null;
        avatarFailed = false;
        final long request = ++avatarRequest;
        BedrockCharacterProfiles.loadActiveAvatar(account).whenComplete((encoded, error) -> minecraft.execute(() -> {
            if (minecraft.gui.screen() != this || avatarRequest != request) return;
            if (error != null) {
                ViaFabricPlusBedrock.impl().logger().warn("Could not load Bedrock character preview", error);
                avatarFailed = true;
            } else activeAvatar = encoded;
        }));
    }

    /**
     * Record equality compares all four components, which lets loadColors detect an unchanged
     * request.
     */
    private record ColorContext(BedrockAuthManager account, String profileHash, String pieceId, List<BedrockCharacterProfiles.ColorTarget> targets) {}

    /**
     * Works out which color targets apply to the selected slot and piece and loads which of them
     * the server offers.
     */
    private void loadColors() {
        final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
        final EditView origin = view == EditView.COLORS ? colorOrigin : view;
        final BedrockCharacterProfiles.Slot slot = wardrobe == null ? null : wardrobe.slots().get(selectedSlot);
        final BedrockCharacterProfiles.WardrobeItem item = items == null || items.isEmpty() ? null : items.get(selectedItem);
        // Piece colors are only offered for a piece that is equipped in the selected slot.
        final List<BedrockCharacterProfiles.ColorTarget> targets = origin == EditView.SLOTS
                ? List.of(BedrockCharacterProfiles.ColorTarget.SKIN)
                : origin == EditView.WARDROBE && item != null && slot != null && isEquipped(item, slot)
                ? category.colorTargets() : List.of();
        // Without a usable context the colors are cleared and colorRequest is bumped so any load
        // still running is ignored.
        if (account == null || loading || slot == null || !slot.occupied() || targets.isEmpty()) {
            colorContext = null;
            availableColors = List.of();
            colorsLoading = false;
            ++colorRequest;
            return;
        }
        // Skin colors belong to the slot, so no piece id is part of their key.
        final ColorContext context = new ColorContext(account, slot.profileHash(), origin == EditView.SLOTS ? "" : item.packId(), targets);
        if (context.equals(colorContext)) return;
        colorContext = context;
        availableColors = List.of();
        colorsLoading = true;
        final long request = ++colorRequest;
        BedrockCharacterProfiles.loadColorTargets(account, slot, targets,
                origin == EditView.SLOTS ? List.of() : items)
                .whenComplete((loaded, error) -> minecraft.execute(() -> {
                    // Checked before clearing colorsLoading, so a stale answer cannot end the
                    // loading state of a newer request.
                    if (request != colorRequest) return;
                    colorsLoading = false;
                    // Clearing colorContext makes the next updateControls request colors again
                    // once the screen and account are back.
                    if (minecraft.gui.screen() != this || ViaFabricPlusBedrock.impl().account().get() != account) {
                        colorContext = null;
                        return;
                    }
                    // On failure availableColors stays empty while colorContext stays set, so the
                    // same context is not retried until it changes or refresh clears it.
                    if (error != null) ViaFabricPlusBedrock.impl().logger().warn("Could not load Bedrock character colors", error);
                    else availableColors = loaded;
                    updateControls();
                }));
    }

    /**
     * Wraps around: on the last of 3 pages, +1 returns to page 0. The first item of the new page
     * becomes selected.
     */
    private void changePage(final int direction) {
        if (items == null || items.isEmpty()) return;
        final int pageCount = (items.size() + pageSize() - 1) / pageSize();
        itemPage = Math.floorMod(itemPage + direction, pageCount);
        selectedItem = Math.min(itemPage * pageSize(), items.size() - 1);
        updateControls();
    }

    /**
     * Central refresh of every widget from the state fields; called after nearly every state
     * change.
     */
    private void updateControls() {
        // Runs first so availableColors and colorsLoading match the current selection before the
        // color buttons read them.
        loadColors();
        updateColorSwatches();
        refreshButton.active = !loading && !saving && ViaFabricPlusBedrock.impl().account().get() != null;
        // True when the selected limb piece can be edited per side or the slot has a limb that can
        // be reset; otherwise the side is forced back to BOTH and only the BOTH button stays
        // enabled.
        final boolean limitedLimbType = isLimbCategory() && wardrobe != null && items != null && !items.isEmpty()
                && (BedrockCharacterProfiles.canEditLimbSides(wardrobe, wardrobe.slots().get(selectedSlot),
                items, items.get(selectedItem))
                || BedrockCharacterProfiles.canResetLimb(wardrobe.slots().get(selectedSlot), category, items, BedrockLimbSide.BOTH));
        if (isLimbCategory() && !limitedLimbType) limbSide = BedrockLimbSide.BOTH;
        // The full-width COLORS and PRESETS views hide the tabs and slot buttons.
        slotsTab.visible = view != EditView.COLORS && view != EditView.PRESETS;
        wardrobeTab.visible = view != EditView.COLORS && view != EditView.PRESETS;
        sizeTab.visible = view != EditView.COLORS && view != EditView.PRESETS;
        for (int i = 0; i < slotButtons.length; i++) {
            final Button button = slotButtons[i];
            button.visible = view != EditView.COLORS && view != EditView.PRESETS;
            final BedrockCharacterProfiles.Slot slot = wardrobe == null ? null : wardrobe.slots().get(i);
            final Component label = Component.translatable("bedrock_character_slots.viafabricplus.slot", i + 1);
            // activeSlot is one-based: the active slot's label is green, empty slots are gray.
            button.setMessage(slot == null ? label
                    : wardrobe.activeSlot() == i + 1 ? label.copy().withStyle(ChatFormatting.GREEN)
                    : slot.occupied() ? label : label.copy().withStyle(ChatFormatting.GRAY));
            button.setTooltip(slot == null ? null : Tooltip.create(Component.translatable(!slot.occupied()
                    ? "bedrock_character_slots.viafabricplus.empty"
                    : wardrobe.activeSlot() == i + 1
                    ? "bedrock_character_slots.viafabricplus.active"
                    : "bedrock_character_slots.viafabricplus.saved")));
        }
        for (final Button button : presetButtons) {
            button.visible = view == EditView.PRESETS;
            button.active = !saving;
        }
        categories.visible = view == EditView.WARDROBE;
        categories.active = !saving;
        // Keeps the list highlight on the current category, including when it changed from outside
        // the list.
        categories.show(category);
        for (int i = 0; i < emoteSlotButtons.length; i++) {
            emoteSlotButtons[i].visible = view == EditView.WARDROBE && category == BedrockCharacterProfiles.Category.EMOTES;
            emoteSlotButtons[i].active = !saving;
        }
        for (final BedrockLimbSide side : BedrockLimbSide.values()) {
            final Button button = limbSideButtons[side.ordinal()];
            button.visible = view == EditView.WARDROBE && isLimbCategory();
            button.active = !saving && (side == BedrockLimbSide.BOTH || limitedLimbType);
        }
        final BedrockCharacterProfiles.Slot sizeSlot = wardrobe == null ? null : wardrobe.slots().get(selectedSlot);
        final BedrockCharacterProfiles.Height currentHeight = sizeSlot == null ? null : BedrockCharacterProfiles.height(sizeSlot).orElse(null);
        for (int i = 0; i < heightButtons.length; i++) {
            heightButtons[i].visible = view == EditView.SIZE;
            // Height changes need an occupied slot with a known height.
            heightButtons[i].active = !saving && !loading && sizeSlot != null && sizeSlot.occupied() && currentHeight != null;
        }
        for (int i = 0; i < armSizeButtons.length; i++) {
            armSizeButtons[i].visible = view == EditView.SIZE;
            // Arm changes need an occupied slot whose arm is slim or wide.
            armSizeButtons[i].active = !saving && !loading && sizeSlot != null && sizeSlot.occupied() && ("wide".equals(sizeSlot.arm()) || "slim".equals(sizeSlot.arm()));
        }
        previewEmote.visible = view == EditView.WARDROBE && category == BedrockCharacterProfiles.Category.EMOTES;
        previewEmote.active = !saving && items != null && !items.isEmpty() && "persona_emote".equals(items.get(selectedItem).type());
        previousItem.visible = view == EditView.WARDROBE;
        nextItem.visible = view == EditView.WARDROBE;
        useSlot.visible = view == EditView.SLOTS;
        deleteSlot.visible = view == EditView.SLOTS;
        editPiece.visible = view == EditView.WARDROBE || view == EditView.COLORS;
        resetLimb.visible = view == EditView.WARDROBE && isLimbCategory();
        // Reset needs items that are loaded for the current category and a limb the library says
        // can be reset.
        resetLimb.active = !saving && !loading && !itemsLoading && wardrobe != null && items != null && loadedCategory == category && BedrockCharacterProfiles.canResetLimb(wardrobe.slots().get(selectedSlot), category, items, limbSide);
        // In COLORS it serves as the back button; in SLOTS and WARDROBE it appears while colors
        // are loading or available.
        colorButton.visible = view == EditView.COLORS || (colorsLoading || !availableColors.isEmpty()) && (view == EditView.SLOTS || view == EditView.WARDROBE);
        colorChannelButton.visible = view == EditView.COLORS && colorOrigin == EditView.WARDROBE && availableColors.size() > 1;
        colorChannelButton.setMessage(Component.translatable(colorLabel()));
        refreshButton.visible = view != EditView.COLORS && view != EditView.PRESETS;
        presetBackButton.visible = view == EditView.PRESETS;
        presetBackButton.active = !saving;
        colorButton.setMessage(Component.translatable(view == EditView.COLORS
                ? "bedrock_character_slots.viafabricplus.back"
                : view == EditView.SLOTS
                ? "bedrock_character_slots.viafabricplus.skin_tone"
                : category.colorTargets().isEmpty()
                ? "bedrock_character_slots.viafabricplus.choose_color"
                : colorLabel(category.colorTargets().getFirst())));
        // Outside COLORS it needs available colors and an occupied slot, and in the wardrobe also
        // a category with color targets and a selected piece worn in this slot.
        colorButton.active = !saving && !loading && (view == EditView.COLORS
                 || !availableColors.isEmpty() && wardrobe != null
                && wardrobe.slots().get(selectedSlot).occupied()
                && (view == EditView.SLOTS
                || view == EditView.WARDROBE && !category.colorTargets().isEmpty() && items != null && !items.isEmpty()
                && isEquipped(items.get(selectedItem), wardrobe.slots().get(selectedSlot))));
        final boolean slotActive = wardrobe != null && wardrobe.activeSlot() == selectedSlot + 1;
        final boolean slotOccupied = wardrobe != null && wardrobe.slots().get(selectedSlot).occupied();
        useSlot.setMessage(Component.translatable(!slotOccupied
                ? "bedrock_character_slots.viafabricplus.create"
                : slotActive
                ? characterSelected
                ? "bedrock_character_slots.viafabricplus.world_active"
                : "bedrock_character_slots.viafabricplus.use_in_worlds"
                : "bedrock_character_slots.viafabricplus.use_slot"));
        // Enabled unless the slot is already active and already used in worlds.
        useSlot.active = wardrobe != null && !saving && !loading && (!slotOccupied || !slotActive || !characterSelected);
        deleteSlot.setMessage(Component.translatable(!slotOccupied
                ? "bedrock_character_slots.viafabricplus.copy_active"
                : confirmDelete
                ? "bedrock_character_slots.viafabricplus.confirm_delete"
                : "bedrock_character_slots.viafabricplus.delete"));
        // Deleting needs at least two occupied slots. On an empty slot the button copies the
        // active character, which needs an active slot that is occupied; activeSlot 0 means none.
        deleteSlot.active = wardrobe != null && !saving && !loading && (slotOccupied
                ? wardrobe.slots().stream().filter(BedrockCharacterProfiles.Slot::occupied).count() > 1
                : wardrobe.activeSlot() > 0 && wardrobe.slots().get(wardrobe.activeSlot() - 1).occupied());
        final boolean paged = items != null && items.size() > pageSize();
        previousItem.active = paged;
        nextItem.active = paged;
        if (view == EditView.COLORS) {
            editPiece.setMessage(Component.translatable("bedrock_character_slots.viafabricplus.apply_color"));
            // Enabled only when a color is picked, its target is available, piece colors have
            // items, and the pick differs from the saved color.
            editPiece.active = !saving && !loading && selectedColor >= 0 && availableColors.contains(colorTarget)
                    && (colorTarget == BedrockCharacterProfiles.ColorTarget.SKIN || items != null)
                    && selectedColor != colorTarget.paletteIndex(currentColor());
        } else if (view == EditView.WARDROBE && wardrobe != null && items != null && !items.isEmpty()) {
            final BedrockCharacterProfiles.WardrobeItem item = items.get(selectedItem);
            final BedrockCharacterProfiles.Slot slot = wardrobe.slots().get(selectedSlot);
            final boolean equipped = isEquippedHere(item, slot);
            // Locked pieces offer get at price 0 and buy above it; other pieces offer use or
            // remove.
            editPiece.setMessage(!equipped && !item.canEquip() ? Component.translatable(item.price() == 0 ? "bedrock_character_slots.viafabricplus.get" : "bedrock_character_slots.viafabricplus.buy", item.price()) : Component.translatable(pieceActionLabel(equipped)));
            // A locked piece with a negative price is neither equipped nor free nor for sale, so
            // the button stays disabled.
            editPiece.active = !saving && !loading && slot.occupied() && (equipped || item.canEquip() || item.price() >= 0);
        } else editPiece.active = false;
        // Lays the visible footer buttons out centered with 4-pixel gaps and equal widths up to
        // 120. With a width of 400 and five buttons: (400 - 24 - 16) / 5 = 72 wide, starting at
        // (400 - 376) / 2 = 12.
        final List<Button> footer = List.of(previousItem, nextItem, useSlot, deleteSlot, editPiece, resetLimb, colorButton, refreshButton, presetBackButton, previewEmote).stream()
                .filter(button -> button.visible).toList();
        final int footerWidth = Math.min(120, (width - 24 - (footer.size() - 1) * 4) / footer.size());
        int footerX = (width - footer.size() * footerWidth - (footer.size() - 1) * 4) / 2;
        for (final Button button : footer) {
            button.setWidth(footerWidth);
            button.setX(footerX);
            footerX += footerWidth + 4;
        }
    }

    /**
     * Labels for emotes and capes differ from the generic piece wording.
     */
    private String pieceActionLabel(final boolean equipped) {
        return switch (category) {
            case EMOTES -> equipped
                    ? "bedrock_character_slots.viafabricplus.remove_emote"
                    : "bedrock_character_slots.viafabricplus.use_emote";
            case CAPES -> equipped
                    ? "bedrock_character_slots.viafabricplus.remove_cape"
                    : "bedrock_character_slots.viafabricplus.use_cape";
            default -> equipped
                    ? "bedrock_character_slots.viafabricplus.remove_piece"
                    : "bedrock_character_slots.viafabricplus.use_piece";
        };
    }

    /**
     * Does nothing when the arm already matches or a save is pending.
     */
    private void changeArmSize(final String arm) {
        if (wardrobe == null || saving || arm.equals(currentArm())) return;
        final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
        if (account == null) return;
        final BedrockCharacterProfiles.Slot slot = wardrobe.slots().get(selectedSlot);
        saveCharacterEdit(account, slot, BedrockCharacterProfiles.changeArmSize(account,
                slot.number(), slot.profileHash(), arm));
    }

    /**
     * Does nothing when the height already matches or a save is pending.
     */
    private void changeHeight(final BedrockCharacterProfiles.Height height) {
        if (wardrobe == null || saving || height == currentHeight()) return;
        final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
        if (account == null) return;
        final BedrockCharacterProfiles.Slot slot = wardrobe.slots().get(selectedSlot);
        saveCharacterEdit(account, slot, BedrockCharacterProfiles.changeHeight(account,
                slot.number(), slot.profileHash(), height));
    }

    /**
     * In COLORS the same button applies the picked color; otherwise it equips, removes or acquires
     * the selected piece.
     */
    private void changePiece() {
        if (view == EditView.COLORS) {
            applyColor();
            return;
        }
        final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
        if (account == null || wardrobe == null || items == null || items.isEmpty() || saving) return;
        final BedrockCharacterProfiles.WardrobeItem item = items.get(selectedItem);
        final BedrockCharacterProfiles.Slot slot = wardrobe.slots().get(selectedSlot);
        final boolean remove = isEquippedHere(item, slot);
        // Locked pieces: a positive price asks for confirmation, price 0 is acquired at once, and
        // a negative price does nothing.
        if (!remove && !item.canEquip()) {
            if (item.price() > 0) VFPScreen.setScreen(new ConfirmScreen(confirmed -> {
                // Comes back to this screen whether or not the purchase was confirmed.
                VFPScreen.setScreen(this);
                if (confirmed) acquireItem(account, category, item);
            }, Component.translatable("bedrock_character_slots.viafabricplus.buy_confirm", item.name()),
                    Component.translatable("bedrock_character_slots.viafabricplus.buy_explanation", item.price())));
            else if (item.price() == 0) acquireItem(account, category, item);
            return;
        }
        // Emotes, capes and limbs each have their own edit call; everything else uses the generic
        // piece edit.
        final CompletableFuture<BedrockCharacterProfiles.AccountWardrobe> operation = category == BedrockCharacterProfiles.Category.EMOTES
                ? BedrockCharacterProfiles.changeEmote(account, slot.number(), slot.profileHash(), items, item, selectedEmoteSlot, remove)
                : category == BedrockCharacterProfiles.Category.CAPES
                ? BedrockCharacterProfiles.changeCape(account, slot.number(), slot.profileHash(), items, item, remove)
                : isLimbCategory()
                ? BedrockCharacterProfiles.changeLimb(account, slot.number(), slot.profileHash(), items, item, limbSide, remove)
                : BedrockCharacterProfiles.changePiece(account, slot.number(), slot.profileHash(), items, item, remove);
        saveCharacterEdit(account, slot, operation);
    }

    private void resetLimb() {
        final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
        if (account == null || wardrobe == null || items == null || saving || loading || itemsLoading || loadedCategory != category) return;
        final BedrockCharacterProfiles.Slot slot = wardrobe.slots().get(selectedSlot);
        if (!BedrockCharacterProfiles.canResetLimb(slot, category, items, limbSide)) return;
        saveCharacterEdit(account, slot, BedrockCharacterProfiles.resetLimb(account,
                slot.number(), slot.profileHash(), category, items, limbSide));
    }

    /**
     * Shared by edits that replace the wardrobe: marks the save, then on success adopts the new
     * snapshot and updates the preview and world model.
     */
    private void saveCharacterEdit(final BedrockAuthManager account,
                                   final BedrockCharacterProfiles.Slot slot,
                                   final CompletableFuture<BedrockCharacterProfiles.AccountWardrobe> operation) {
        saving = true;
        editFailed = false;
        acquisitionFailed = false;
        updateControls();
        operation.whenComplete((loaded, error) -> minecraft.execute(() -> {
            // If the screen was left, the result is dropped, including the reset of saving.
            if (minecraft.gui.screen() != this) return;
            saving = false;
            if (error != null) {
                editFailed = true;
                ViaFabricPlusBedrock.impl().logger().warn("Could not edit Bedrock character piece", error);
            } else {
                wardrobe = loaded;
                // Only edits to the active slot change the preview and the model used in worlds.
                if (loaded.activeSlot() == slot.number()) {
                    loadAvatar(account);
                    // Returns without updateControls: refreshCharacter hands over to
                    // prepareCharacter, which sets saving and updates the controls itself.
                    if (characterSelected) {
                        refreshCharacter(account);
                        return;
                    }
                }
            }
            updateControls();
        }));
    }

    /**
     * Buys or claims a marketplace item, then refreshes the wallet and, if still relevant, shows
     * the new item list.
     */
    private void acquireItem(final BedrockAuthManager account,
                             final BedrockCharacterProfiles.Category acquiredCategory, final BedrockCharacterProfiles.WardrobeItem acquired) {
        // The account may have changed while the confirmation dialog was open.
        if (saving || loading || ViaFabricPlusBedrock.impl().account().get() != account) return;
        saving = true;
        acquiring = true;
        acquisitionFailed = false;
        editFailed = false;
        updateControls();
        BedrockMarketplaceTransactions.acquire(account, acquiredCategory, acquired).whenComplete((loaded, error) -> minecraft.execute(() -> {
            // These flags are cleared before the screen check, unlike the other save callbacks.
            saving = false;
            acquiring = false;
            wallet.refresh();
            if (ViaFabricPlusBedrock.impl().account().get() != account) return;
            if (error != null) {
                acquisitionFailed = true;
                ViaFabricPlusBedrock.impl().logger().warn("Could not acquire Bedrock wardrobe item", error);
            } else if (category == acquiredCategory) {
                items = loaded;
                loadedCategory = acquiredCategory;
                // Selects the acquired item by id and moves to its page; if it is not found, the
                // selection stays as it was.
                for (int i = 0; i < loaded.size(); i++) if (loaded.get(i).id().equals(acquired.id())) {
                    selectedItem = i;
                    itemPage = i / pageSize();
                    break;
                }
            }
            // Controls are only rebuilt while this screen is shown.
            if (minecraft.gui.screen() == this) updateControls();
        }));
    }

    /**
     * Skin color is sent without items; piece colors pass the current items.
     */
    private void applyColor() {
        final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
        if (account == null || wardrobe == null || saving || selectedColor < 0 || !availableColors.contains(colorTarget)) return;
        final BedrockCharacterProfiles.Slot slot = wardrobe.slots().get(selectedSlot);
        saving = true;
        editFailed = false;
        acquisitionFailed = false;
        updateControls();
        BedrockCharacterProfiles.changeColor(account, slot.number(), slot.profileHash(),
                        colorTarget, palette().get(selectedColor),
                        colorTarget == BedrockCharacterProfiles.ColorTarget.SKIN ? List.of() : items)
                .whenComplete((loaded, error) -> minecraft.execute(() -> {
                    if (minecraft.gui.screen() != this) return;
                    saving = false;
                    if (error != null) {
                        editFailed = true;
                        ViaFabricPlusBedrock.impl().logger().warn("Could not change Bedrock character color", error);
                    } else {
                        wardrobe = loaded;
                        if (loaded.activeSlot() == slot.number()) {
                            loadAvatar(account);
                            if (characterSelected) {
                                refreshCharacter(account);
                                return;
                            }
                        }
                    }
                    updateControls();
                }));
    }

    /**
     * Makes the selected slot active on the server.
     */
    private void selectSlot() {
        final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
        if (account == null || wardrobe == null || saving) return;
        final int slot = selectedSlot + 1;
        saving = true;
        selectionFailed = false;
        updateControls();
        BedrockCharacterProfiles.selectSlot(account, slot).whenComplete((loaded, error) -> minecraft.execute(() -> {
            if (minecraft.gui.screen() != this) return;
            if (error != null) {
                saving = false;
                selectionFailed = true;
                ViaFabricPlusBedrock.impl().logger().warn("Could not select Bedrock character slot", error);
            } else {
                wardrobe = loaded;
                loadAvatar(account);
                // If the previous character was in use for worlds, it is prepared again and saving
                // stays set until that finishes.
                if (characterSelected) {
                    refreshCharacter(account);
                    return;
                } else saving = false;
            }
            updateControls();
        }));
    }

    /**
     * Empty slot: open the starters. Active slot: prepare its character for worlds. Other slot:
     * make it active.
     */
    private void useSelectedSlot() {
        if (wardrobe != null && !wardrobe.slots().get(selectedSlot).occupied()) {
            changeView(EditView.PRESETS);
            return;
        }
        if (wardrobe != null && wardrobe.activeSlot() == selectedSlot + 1) {
            final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
            if (account != null) prepareCharacter(account);
        } else selectSlot();
    }

    /**
     * Either copies the active character or creates a starter in the selected slot, then returns
     * to the slot view.
     */
    private void createCharacter(final boolean copyActive, final BedrockCharacterProfiles.Starter preset) {
        final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
        if (account == null || wardrobe == null || saving) return;
        final BedrockCharacterProfiles.Slot created = wardrobe.slots().get(selectedSlot);
        saving = true;
        selectionFailed = false;
        updateControls();
        final CompletableFuture<BedrockCharacterProfiles.AccountWardrobe> operation = copyActive
                ? BedrockCharacterProfiles.copyActiveToSlot(account, created.number(), created.profileHash())
                : BedrockCharacterProfiles.createStarterCharacter(account, created.number(), created.profileHash(), preset);
        operation.whenComplete((loaded, error) -> minecraft.execute(() -> {
            if (minecraft.gui.screen() != this) return;
            if (error != null) {
                saving = false;
                selectionFailed = true;
                ViaFabricPlusBedrock.impl().logger().warn("Could not create Bedrock character", error);
            } else {
                wardrobe = loaded;
                view = EditView.SLOTS;
                loadAvatar(account);
                if (characterSelected) {
                    refreshCharacter(account);
                    return;
                } else saving = false;
            }
            updateControls();
        }));
    }

    /**
     * On an empty slot the button copies the active character; on an occupied slot the first press
     * only asks for confirmation.
     */
    private void deleteSelectedSlot() {
        if (wardrobe != null && !wardrobe.slots().get(selectedSlot).occupied()) {
            createCharacter(true, null);
            return;
        }
        if (!confirmDelete) {
            confirmDelete = true;
            updateControls();
            return;
        }
        final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
        if (account == null || wardrobe == null || saving) return;
        final BedrockCharacterProfiles.Slot deleted = wardrobe.slots().get(selectedSlot);
        // Worked out before the call, since the returned wardrobe can have a different active
        // slot.
        final boolean activeDeleted = wardrobe.activeSlot() == deleted.number();
        confirmDelete = false;
        saving = true;
        selectionFailed = false;
        updateControls();
        BedrockCharacterProfiles.deleteSlot(account, deleted.number(), deleted.profileHash())
                .whenComplete((loaded, error) -> minecraft.execute(() -> {
                    if (minecraft.gui.screen() != this) return;
                    if (error != null) {
                        saving = false;
                        selectionFailed = true;
                        ViaFabricPlusBedrock.impl().logger().warn("Could not delete Bedrock character", error);
                    } else {
                        wardrobe = loaded;
                        if (activeDeleted) {
                            loadAvatar(account);
                            if (characterSelected) {
                                refreshCharacter(account);
                                return;
                            }
                        }
                        saving = false;
                    }
                    updateControls();
                }));
    }

    /**
     * Resets the stored choice to STEVE and clears characterSelected, then prepares the current
     * character again; if storing the reset fails, the save ends with modelFailed.
     */
    private void refreshCharacter(final BedrockAuthManager account) {
        try {
            ViaFabricPlusBedrock.impl().appearances().select(BedrockAppearanceStore.accountId(account), BedrockAppearanceStore.Selection.STEVE);
            characterSelected = false;
            prepareCharacter(account);
        } catch (final IOException exception) {
            saving = false;
            modelFailed = true;
            ViaFabricPlusBedrock.impl().logger().warn("Could not retire the previous account character", exception);
            updateControls();
        }
    }

    /**
     * Loads the active slot's model, imports it into the appearance store, marks it used in worlds
     * and asks for a live skin change.
     */
    private void prepareCharacter(final BedrockAuthManager account) {
        saving = true;
        modelFailed = false;
        liveFailed = false;
        ++liveRequestGeneration;
        updateControls();
        final BedrockAppearanceStore store = ViaFabricPlusBedrock.impl().appearances();
        final String accountId = BedrockAppearanceStore.accountId(account);
        BedrockCharacterProfiles.loadActiveModel(account).whenComplete((prepared, error) -> minecraft.execute(() -> {
            // The result is dropped if the screen was left or the account id changed.
            if (minecraft.gui.screen() != this || !accountId.equals(BedrockAppearanceStore.accountId(ViaFabricPlusBedrock.impl().account().get()))) return;
            saving = false;
            if (error != null) {
                modelFailed = true;
                ViaFabricPlusBedrock.impl().logger().warn("Could not use Bedrock account character in worlds", error);
            } else {
                try {
                    // Once imported, characterSelected is set. BedrockSkinChange.request may
                    // return null, in which case no live confirmation is awaited.
                    final BedrockAppearanceStore.Appearance appearance = prepared.importInto(store, accountId);
                    characterSelected = true;
                    final int liveGeneration = liveRequestGeneration;
                    final CompletableFuture<Boolean> confirmation = BedrockSkinChange.request(appearance);
                    if (confirmation != null) confirmation.whenComplete((confirmed, liveError) -> minecraft.execute(() -> {
                        // Only the newest request can flag a live failure, and only when it failed
                        // or was not confirmed with TRUE.
                        if (minecraft.gui.screen() == this && liveRequestGeneration == liveGeneration && (liveError != null || !Boolean.TRUE.equals(confirmed))) liveFailed = true;
                    }));
                } catch (final IOException exception) {
                    modelFailed = true;
                    ViaFabricPlusBedrock.impl().logger().warn("Could not save the account character", exception);
                } catch (final RuntimeException exception) {
                    liveFailed = true;
                    ViaFabricPlusBedrock.impl().logger().warn("Could not request live Bedrock character skin", exception);
                }
            }
            updateControls();
        }));
    }

    /**
     * Synchronizes store purchases first and then reloads the wardrobe; ignored while a load or
     * save is pending.
     */
    private void refresh() {
        final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
        if (account == null || loading || saving) return;
        loading = true;
        purchaseStatus = Component.translatable("bedrock_marketplace.viafabricplus.synchronizing");
        // Clearing the color context and bumping colorRequest drops any color result for the old
        // data.
        colorContext = null;
        availableColors = List.of();
        colorsLoading = false;
        ++colorRequest;
        updateControls();
        failed = false;
        selectionFailed = false;
        modelFailed = false;
        confirmDelete = false;
        liveFailed = false;
        ++liveRequestGeneration;
        BedrockMarketplaceTransactions.redeemXbox(account).whenComplete((result, error) ->
                minecraft.execute(() -> {
                    // On account change or a closed screen the loading state ends without loading
                    // the wardrobe.
                    if (ViaFabricPlusBedrock.impl().account().get() != account || minecraft.gui.screen() != this) {
                        loading = false;
                        purchaseStatus = null;
                        return;
                    }
                    if (error != null) {
                        purchaseStatus = Component.translatable("bedrock_marketplace.viafabricplus.sync_failed");
                        ViaFabricPlusBedrock.impl().logger().warn("Could not synchronize Microsoft Store purchases", error);
                    } else purchaseStatus = result.failed() == 0 ? null
                           : Component.translatable("bedrock_marketplace.viafabricplus.sync_partial", result.failed());
                    wallet.refresh();
                    loadWardrobe(account);
                }));
    }

    /**
     * Loads the account's slots and works out whether the stored world character still matches the
     * active slot.
     */
    private void loadWardrobe(final BedrockAuthManager account) {
        BedrockCharacterProfiles.load(account).whenComplete((loaded, error) -> minecraft.execute(() -> {
            loading = false;
            if (minecraft.gui.screen() != this || ViaFabricPlusBedrock.impl().account().get() != account) return;
            if (error != null) {
                failed = true;
                ViaFabricPlusBedrock.impl().logger().warn("Could not load Bedrock character slots", error);
                updateControls();
            } else {
                // Only the first load jumps to the active slot, so later reloads keep the user's
                // choice; activeSlot 3 gives selectedSlot 2.
                if (wardrobe == null && loaded.activeSlot() > 0 && loaded.activeSlot() <= loaded.slots().size()) {
                    selectedSlot = loaded.activeSlot() - 1;
                }
                wardrobe = loaded;
                try {
                    final BedrockAppearanceStore.Appearance selected = ViaFabricPlusBedrock.impl().appearances().load(BedrockAppearanceStore.accountId(account));
                    // True only when a slot is active and the store uses that slot's character.
                    characterSelected = loaded.activeSlot() > 0
                            && ViaFabricPlusBedrock.impl().appearances().usesAccountCharacter(
                            BedrockAppearanceStore.accountId(account), loaded.slots().get(loaded.activeSlot() - 1));
                    // A stored PERSONA choice that no longer matches the active slot is reset to
                    // STEVE and reported as a model failure.
                    if (selected.selection() == BedrockAppearanceStore.Selection.PERSONA && !characterSelected) {
                        ViaFabricPlusBedrock.impl().appearances().select(BedrockAppearanceStore.accountId(account), BedrockAppearanceStore.Selection.STEVE);
                        modelFailed = true;
                    }
                } catch (final IOException exception) {
                    characterSelected = false;
                    ViaFabricPlusBedrock.impl().logger().warn("Could not load selected Bedrock character model", exception);
                }
                // Items from before the reload may be stale, so they are cleared and the wardrobe
                // view loads them again.
                items = null;
                loadedCategory = null;
                itemsFailed = false;
                updateControls();
                loadAvatar(account);
                if (view == EditView.WARDROBE) loadCategory();
            }
        }));
    }

    /**
     * SLOTS, WARDROBE and SIZE are the tabbed views; COLORS and PRESETS take the full width and
     * hide the tabs.
     */
    private enum EditView {
        SLOTS, WARDROBE, SIZE, COLORS, PRESETS
    }
}
