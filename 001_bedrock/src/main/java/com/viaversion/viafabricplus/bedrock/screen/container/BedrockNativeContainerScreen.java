package com.viaversion.viafabricplus.bedrock.screen.container;

import com.google.gson.JsonElement;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiAnimationLifecycle;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiCollectionWindow;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiImages;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiPresentation;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiRenderer;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.stream.IntStream;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.EnchantmentNames;
import net.minecraft.client.gui.screens.inventory.EnchantmentScreen;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.object.book.BookModel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundRenameItemPacket;
import net.minecraft.network.protocol.game.ServerboundSetBeaconPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BannerPatternTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.BeaconMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.CrafterMenu;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.inventory.LoomMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.draberia.viabedrock.api.model.NativeCookingAction;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.BedrockMappingData;
import net.draberia.viabedrock.protocol.model.FurnaceOptions;
import net.draberia.viabedrock.protocol.model.SavedItemStack;

public final class BedrockNativeContainerScreen extends AbstractContainerScreen<AbstractContainerMenu> implements NativeUiScreen {

    private record Prepared(Font font, int width, int height) {
    }


    private static final class DragInput {
        private final int button;
        private final ItemStack item;
        /**
         * A set, so dragging over the same slot twice records it once.
         */
        private final Set<Integer> slots = new HashSet<>();

        private DragInput(final int button, final ItemStack item) {
            this.button = button;
            this.item = item;
        }

        private int mode() {
            // Only button 3 gives mode 1, and every other button gives mode 0.
            return this.button == 3 ? 1 : 0;
        }

    }


    private record SlotInput(ContainerInput input, int button) {
    }


    /**
     * Set.of rejects duplicate elements, so a repeated renderer name fails when the class loads.
     */
    static final Set<String> RENDERERS = Set.of(
            "inventory_item_renderer", "hover_text_renderer", "progress_bar_renderer",
            "flying_item_renderer", "live_horse_renderer", "live_player_renderer",
            "bundle_tooltip_renderer", "equipment_preview_renderer", "gradient_renderer",
            "banner_pattern_renderer", "enchanting_book_renderer"
    );

    // Maps player inventory button names to the Java slot click they perform.
    private static final Map<String, SlotInput> PLAYER_SLOT_INPUTS = Map.of(
            "button.container_take_all_place_all", new SlotInput(ContainerInput.PICKUP, 0),
            "button.container_take_half_place_one", new SlotInput(ContainerInput.PICKUP, 1),
            "button.container_auto_place", new SlotInput(ContainerInput.QUICK_MOVE, 0),
            "button.container_auto_destroy", new SlotInput(ContainerInput.QUICK_MOVE, 0),
            "button.crafting_output_primary", new SlotInput(ContainerInput.PICKUP, 0),
            "button.crafting_output_secondary", new SlotInput(ContainerInput.PICKUP, 1),
            "button.crafting_output_tertiary", new SlotInput(ContainerInput.QUICK_MOVE, 0),
            "button.drop_one", new SlotInput(ContainerInput.THROW, 0),
            "button.drop_all", new SlotInput(ContainerInput.THROW, 1)
    );

    private static final int MAX_STRATUM_DRAWS = 32;
    private static final int COALESCE_STACK = NativeUiInput.symbol("button.coalesce_stack");
    private final int logicalJavaSlots;
    private final ClientPacketListener owner;
    private final AbstractContainerScreen<?> ordinary;
    private final List<Slot> sceneSlots;


    private final NativeLogicalContents<ClientPacketListener, AbstractContainerMenu> logical;
    private final NativeInventoryPresentation presentation;
    private final boolean nativeActions;
    private final long sequence;
    private final LongSupplier clock;
    private final NativeCookingHold cookingHold;
    private final NativeCookingSourceInput sourceInput;
    private final int inventoryInputMode;
    private DragInput dragInput;
    private final BooleanSupplier currentOwner;
    private ContainerUi.ActionScope actionScope = new ContainerUi.ActionScope(false, Set.of(), Set.of());
    private boolean activated;
    private boolean activationPending;
    private int activationTicks;

    private final NativeUiImages images = new NativeUiImages();
    private NativeUiRenderer renderer;
    private BedrockNativeContainerScreen.Prepared prepared;
    private NativeUiScene.Node scene;
    private NativeUiAnimationLifecycle lifecycle;
    private long animationStarted;
    private boolean exitFinished;

    private long layoutRevision;
    private long nativeInputRevision;
    private NativeUiLayout.Box root;
    private NativeUiLayout.Box windowRoot;
    private NativeUiScene.Node windowFocus;
    private NativeUiScene.Node windowScene;
    private final Map<NativeUiScene.Node, NativeUiCollectionWindow> windows = new IdentityHashMap<>();
    private NativeContainerGeometry geometry;
    private List<NativeUiPresentation.Draw> draws = List.of();
    private final NativeContainerDraws presentationDraws = new NativeContainerDraws();
    /**
     * Starting at -1 makes the first presentation revision always count as a change.
     */
    private long previousPresentationRevision = -1L;
    private Map<Integer, ItemStack> recipePreviews = Map.of();
    private Map<Integer, ItemStack> craftingPreview = Map.of();
    private Map<Integer, Set<String>> recipeActions = Map.of();
    private final Map<Integer, String> pointerSources = new HashMap<>();
    private final Map<Integer, String> dropSources = new HashMap<>();
    private long cookingUpdate = -1L;
    private double pointerX = -1.0D;
    private double pointerY = -1.0D;
    private double layoutPointerX = -1.0D;
    private double layoutPointerY = -1.0D;
    private boolean cursorPlacement;
    private final NativeInventorySourceState tooltipSources = new NativeInventorySourceState();
    private Map<NativeInventorySourceState.Source, Integer> tooltipSlots = Map.of();
    private long tooltipRevision;
    private ItemStack tooltipItem = ItemStack.EMPTY;
    private NativeInventoryItemPresentation.BundleTooltip tooltipData;
    private NativeInventoryItemPresentation.BundleTooltip renderedBundle;
    private final Set<Integer> capturedButtons = new HashSet<>();
    private final Set<Integer> nativeButtons = new HashSet<>();

    private final NativeContainerInput inventoryInput = new NativeContainerInput(this::revealFocus);
    private NativeContainerInput nativeInput = inventoryInput;
    private boolean helpView;
    private NativeUiAnimationLifecycle inventoryLifecycle;
    private long inventoryAnimationStarted;
    private boolean keyboardPressed;
    private final Set<Integer> consumedReleases = new HashSet<>();
    private RecipePress recipePress;
    private BedrockNativeContainerScreen.PreferenceChange preferenceChange;

    private record RecipePress(int button, int recipe, NativeCookingAction.Mode mode) {
    }


    private record PreferenceChange(long update, long sentAt, FurnaceOptions expected) {
    }


    /**
     * This compares identity, not equality.
     */
    boolean presents(final NativeInventoryPresentation candidate) {
        return this.presentation == candidate;
    }


    AbstractContainerScreen<?> original() {
        return this.ordinary;
    }

    /**
     * These are "disabled_button0" to "disabled_button8", and each index matches the crafter slot
     * of the same number.
     */
    private static final List<String> CRAFTER_SLOT_BUTTONS =
            IntStream.range(0, 9).mapToObj(slot -> "disabled_button" + slot).toList();
    private static final String STONE_SELECT = "button.stone_select";
    private static final String PATTERN_SELECT = "button.pattern_select";
    private static final String BANNER_PATTERN_RENDERER = "banner_pattern_renderer";

    private boolean crafter() {
        return this.presentation instanceof NativeContainerPresentation container
                && container.kind() == ContainerUi.Kind.CRAFTER;
    }

    private void crafterSlotState(final int slot, final boolean enabled) {
        // Only a crafter menu with a slot from 0 to 8 is handled, and anything else is ignored.
        if (!(this.menu instanceof CrafterMenu crafter) || slot < 0 || slot >= 9) {
            return;
        }
        // The local slot state is set first, then the hook is told, and then the view is refreshed
        // so the drawn slot matches.
        crafter.setSlotState(slot, enabled);
        this.handleSlotStateChanged(slot, this.menu.containerId, enabled);
        this.refreshSafely();
    }


    private boolean stonecutter() {
        return this.presentation instanceof NativeContainerPresentation container
                && container.kind() == ContainerUi.Kind.STONECUTTER;
    }

    private boolean loom() {
        return this.presentation instanceof NativeContainerPresentation container
                && container.kind() == ContainerUi.Kind.LOOM;
    }

    /**
     * These are menu slot indexes where the loom menu's main inventory and hotbar begin.
     */
    private static final int LOOM_MAIN = 4;
    private static final int LOOM_HOTBAR = 31;
    private List<Holder<BannerPattern>> loomOptions = List.of();
    private Holder<BannerPattern> loomPattern;

    /**
     * Selects the loom option at the given index. When the pattern slot's item has to be given
     * back, it is first moved to a free hotbar or main inventory slot; nothing happens while the
     * cursor holds an item or no slot is free.
     */
    private void selectPattern(final int index) {
        if (!(this.menu instanceof LoomMenu loom) || index < 0 || index >= this.loomOptions.size()) {
            return;
        }
        final Holder<BannerPattern> pattern = this.loomOptions.get(index);
        if (NativeLoomPatterns.returnsItem(loom.getSelectablePatterns(),
                loom.getPatternSlot().hasItem(), pattern)) {
            if (!this.menu.getCarried().isEmpty()) {
                return;
            }
            final List<Boolean> hotbar = new ArrayList<>();
            final List<Boolean> main = new ArrayList<>();
            // Hotbar slots run from 31 to 39, so this list holds 9 entries and its index 0 is slot
            // 31.
            for (int slot = LOOM_HOTBAR; slot < 40; slot++) {
                hotbar.add(!this.menu.getSlot(slot).hasItem());
            }
            // Main inventory slots run from 4 to 30, so this list holds 27 entries and its index 0
            // is slot 4.
            for (int slot = LOOM_MAIN; slot < 31; slot++) {
                main.add(!this.menu.getSlot(slot).hasItem());
            }
            final int target = NativeLoomPatterns.returnSlot(hotbar, main, LOOM_HOTBAR, LOOM_MAIN);
            if (target < 0) {
                return;
            }
            final int source = loom.getPatternSlot().index;
            // The cursor was checked empty above, so this first click only lifts the pattern item
            // and cannot swap or merge. The second click then places it whole into the free target
            // slot. Swapping the two clicks would put the wrong stack on the cursor.
            this.slotClicked(loom.getPatternSlot(), source, 0, ContainerInput.PICKUP);
            this.slotClicked(this.menu.getSlot(target), target, 0, ContainerInput.PICKUP);
        }
        // The pattern is selected even when no item had to be returned.
        this.loomPattern = pattern;
        this.refreshSafely();
    }


    private List<Holder<BannerPattern>> patternsWithoutItem() {
        return this.minecraft.level.registryAccess().lookupOrThrow(Registries.BANNER_PATTERN)
                .get(BannerPatternTags.NO_ITEM_REQUIRED)
                .map(patterns -> patterns.stream().toList())
                .orElse(List.of());
    }

    private static String patternName(final Holder<BannerPattern> pattern) {
        // Holders without a registry key give an empty name.
        return pattern.unwrapKey().map(key -> key.identifier().toString()).orElse("");
    }

    private String anvilName = "";
    private final NativeBeaconSelection beaconSelection = new NativeBeaconSelection();
    private ItemStack anvilInput = ItemStack.EMPTY;

    /**
     * Both constants name the same button, and what it does depends on which container kind is
     * shown.
     */
    private static final String ENCHANT_SELECT = "button.menu_ok";
    private static final String BEACON_PRESS = "button.menu_ok";

    /**
     * Stores the typed name and applies it to the anvil menu. A name equal to the item's
     * default hover name is sent as empty.
     */
    private void renameAnvilItem(final String value) {
        this.anvilName = value;
        if (!(this.menu instanceof AnvilMenu anvil)) {
            return;
        }
        final ItemStack input = anvil.getSlot(0).getItem();
        // The typed value is kept as it is when the input slot is empty, when the item already has
        // a custom name, or when the value differs from the default name. For example, typing the
        // exact default name of an unnamed item sends "".
        final String name = input.isEmpty() || input.has(DataComponents.CUSTOM_NAME)
                        || !value.equals(input.getHoverName().getString())
                ? value : "";
        if (anvil.setItemName(name)) {
            // Only send the rename when the menu accepted the name.
            this.minecraft.player.connection.send(new ServerboundRenameItemPacket(name));
        }
    }


    private static final Identifier ENCHANTING_BOOK =
            Identifier.withDefaultNamespace("textures/entity/enchantment/enchanting_table_book.png");
    private BookModel bookModel;

    private boolean beacon() {
        return this.presentation instanceof NativeContainerPresentation container
                && container.kind() == ContainerUi.Kind.BEACON;
    }

    private static final List<Holder<MobEffect>> BEACON_EFFECTS = List.of(
            MobEffects.SPEED, MobEffects.HASTE, MobEffects.RESISTANCE,
            MobEffects.JUMP_BOOST, MobEffects.STRENGTH, MobEffects.REGENERATION);


    /**
     * ARGB with full alpha.
     */
    private static final int LOOM_OPTION_WHITE = 0xFFF0F0F0;

    /**
     * Beacon effect codes are 0 for none, otherwise 1 plus the effect's index in
     * {@link #BEACON_EFFECTS}.
     */
    private static int beaconEffect(final Holder<MobEffect> effect) {
        // indexOf returns -1 for an effect not in the list, so that effect maps to 0, the same
        // code as none. SPEED gives 1 and REGENERATION gives 6.
        return effect == null ? 0 : BEACON_EFFECTS.indexOf(effect) + 1;
    }

    private static Optional<Holder<MobEffect>> beaconEffect(final int code) {
        // Valid codes are 0 to 6. Any other code makes List.get throw IndexOutOfBoundsException.
        return code == 0 ? Optional.empty() : Optional.of(BEACON_EFFECTS.get(code - 1));
    }

    /**
     * Resolves the node's {@code #item_id_aux} property (legacy id in the upper 16 bits, aux value
     * in the lower 16 bits) to a Java item stack. Returns null when the node has no such value.
     */
    private static ItemStack legacyItem(final NativeUiScene.Node node) {
        final JsonElement bag = node.get("property_bag");
        final JsonElement value = bag != null && bag.isJsonObject()
                ? bag.getAsJsonObject().get("#item_id_aux") : null;
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            return null;
        }

        final int idAux = value.getAsInt();
        // The arithmetic shift followed by the short cast keeps the upper 16 bits as the legacy
        // id, and the mask below keeps the lower 16 bits as aux. For example, 0x00050003 gives id
        // 5 and aux 3. Ids above 0x7FFF come out negative because of the cast.
        final String bedrock = SavedItemStack.legacyIdentifier((short) (idAux >> 16));
        final Map<Integer, BedrockMappingData.JavaItemMapping> variants = bedrock == null
                ? null : BedrockProtocol.MAPPINGS.getBedrockToJavaMetaItems().get(bedrock);
        final BedrockMappingData.JavaItemMapping mapping = variants == null ? null
                : variants.getOrDefault(idAux & 0xFFFF, variants.get(null));
        if (mapping == null) {
            // A missing property returns null, but a present value that cannot be mapped is an
            // error and throws.
            throw new IllegalArgumentException("Unknown legacy item in native inventory UI");
        }

        return new ItemStack(BuiltInRegistries.ITEM
                .getValue(Identifier.parse(mapping.identifier())));
    }

    private List<Integer> beaconData(final BeaconMenu beacon) {
        // The menu's current effects, as codes, are handed to the selection before the data for
        // the current levels is built.
        this.beaconSelection.block(beaconEffect(beacon.getPrimaryEffect()), beaconEffect(beacon.getSecondaryEffect()));
        return this.beaconSelection.data(beacon.getLevels());
    }

    /**
     * Passes a beacon button press to the local selection; a confirmation sends the selected
     * effects to the server, a close closes the screen.
     */
    private void beaconButton(final String button) {
        if (!(this.menu instanceof BeaconMenu beacon)) {
            return;
        }
        switch (this.beaconSelection.press(button, beacon.getLevels(), beacon.hasPayment())) {
            case CLOSE -> this.onClose();
            case CONFIRM -> {
                // The selection holds effect codes, and they are turned back into optional holders
                // here. Code 0 sends an empty effect.
                this.minecraft.getConnection().send(new ServerboundSetBeaconPacket(
                        beaconEffect(this.beaconSelection.primary()),
                        beaconEffect(this.beaconSelection.secondary())));
                this.refreshSafely();
            }
            case NONE -> this.refreshSafely();
            // Any other outcome changes nothing and skips the refresh.
            default -> {
            }
        }
    }


    private boolean enchanting() {
        return this.presentation instanceof NativeContainerPresentation container
                && container.kind() == ContainerUi.Kind.ENCHANTING;
    }

    /**
     * Seeds the enchantment name generator from the menu and builds one rune string per row,
     * empty for rows without a cost.
     */
    private List<String> enchantRunes(final EnchantmentMenu enchanting) {
        // The generator is reseeded on every call, so the same menu seed always yields the same
        // runes for each row.
        EnchantmentNames.getInstance().initSeed(enchanting.getEnchantmentSeed());
        final List<String> runes = new ArrayList<>();
        for (int index = 0; index < 3; index++) {
            final int cost = enchanting.costs[index];
            // The rune width is 86 pixels minus the width of the cost text. A cost whose text is
            // 12 pixels wide leaves 74 pixels for runes.
            runes.add(cost == 0 ? "" : EnchantmentNames.getInstance()
                    .getRandomName(this.font, 86 - this.font.width(Integer.toString(cost)))
                    .getString());
        }
        return runes;
    }

    /**
     * Clicks the enchant row on the client menu and, if it accepts the click, sends the button
     * click to the server.
     */
    private void enchant(final int index) {
        if (!(this.menu instanceof EnchantmentMenu enchanting) || index < 0 || index >= 3) {
            return;
        }
        // The click is checked on the client menu first, and only an accepted click reaches the
        // server. The view refreshes either way.
        if (enchanting.clickMenuButton(this.minecraft.player, index)) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, index);
        }
        this.refreshSafely();
    }


    private int hoveredEnchantRow(final int mouseX, final int mouseY) {
        // Draws are walked from last to first, so the topmost visible button wins where buttons
        // overlap. Fully transparent draws never count.
        for (final NativeUiPresentation.Draw draw : this.draws.reversed()) {
            final NativeUiScene.Node node = draw.box().node();
            if (node.type().equals("button") && node.string("collection", "")
                    .equals("#enchant_buttons") && draw.alpha() > 0.0F
                    && node.has("collection_index")
                    && draw.box().visibleBounds().contains(mouseX, mouseY)) {
                return node.get("collection_index").getAsInt();
            }
        }
        // -1 means no enchant row is under the pointer.
        return -1;
    }

    /** Builds the tooltip lines for one enchant row. */
    private List<Component> enchantTooltip(final EnchantmentMenu enchanting, final int row) {
        final int cost = enchanting.costs[row];
        final List<Component> lines = new ArrayList<>();
        // Rows without a positive cost, or whose clue id is not in the enchantment registry, get
        // an empty tooltip.
        if (cost <= 0) {
            return lines;
        }
        final Registry<Enchantment> registry = this.minecraft.level.registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT);
        final Optional<Holder.Reference<Enchantment>> clue = registry.get(enchanting.enchantClue[row]);
        if (clue.isEmpty()) {
            return lines;
        }
        lines.add(Component.translatable("container.enchant.clue",
                Enchantment.getFullname(clue.get(), enchanting.levelClue[row])).withStyle(ChatFormatting.WHITE));
        // With infinite materials only the clue line is shown, without any cost lines.
        if (this.minecraft.player.hasInfiniteMaterials()) {
            return lines;
        }
        lines.add(CommonComponents.EMPTY);
        if (this.minecraft.player.experienceLevel < cost) {
            lines.add(Component.translatable("container.enchant.level.requirement", cost)
                    .withStyle(ChatFormatting.RED));
        } else {
            // Row 0 costs one lapis and row 2 costs three. The same number is shown as the level
            // cost line.
            final int lapis = row + 1;
            lines.add((lapis == 1 ? Component.translatable("container.enchant.lapis.one")
                            : Component.translatable("container.enchant.lapis.many", lapis))
                    .withStyle(enchanting.getGoldCount() >= lapis ? ChatFormatting.GRAY : ChatFormatting.RED));
            lines.add((lapis == 1 ? Component.translatable("container.enchant.level.one")
                            : Component.translatable("container.enchant.level.many", lapis))
                    .withStyle(ChatFormatting.GRAY));
        }
        return lines;
    }

    private void enchantingBook(final GuiGraphicsExtractor graphics, final NativeUiLayout.Box box) {
        // The book is drawn only when the ordinary screen is an enchantment screen.
        if (!(this.ordinary instanceof EnchantmentScreen screen)) {
            return;
        }
        // The book model is baked once on first draw and reused afterwards.
        if (this.bookModel == null) {
            this.bookModel = new BookModel(this.minecraft.getEntityModels().bakeLayer(ModelLayers.BOOK));
        }
        final float partial = this.minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // The open and flip values are interpolated between the ordinary screen's previous and
        // current tick values, so the book moves smoothly between ticks.
        final float open = Mth.lerp(partial, screen.oOpen, screen.open);
        final float flip = Mth.lerp(partial, screen.oFlip, screen.flip);
        final NativeUiLayout.Rect bounds = box.bounds();
        // Box bounds are rounded to whole pixels for the book area.
        graphics.book(this.bookModel, ENCHANTING_BOOK, 40.0F, open, flip,
                Math.round(bounds.x()), Math.round(bounds.y()),
                Math.round(bounds.x() + bounds.width()), Math.round(bounds.y() + bounds.height()));
    }

}
