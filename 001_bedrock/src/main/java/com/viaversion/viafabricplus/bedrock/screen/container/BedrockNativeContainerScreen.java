/*
 * Draws a Java container menu through an authored resource-pack UI scene and sends mouse, keyboard
 * and scroll input through that scene before the vanilla container code sees it. refresh()
 * rebuilds the data for each container kind, resolves the presentation into a scene, lays it out
 * and snapshots every slot stack. stale() compares the live menu against that snapshot, and
 * containerTick refreshes when anything differs. extractContents advances animations, lays the
 * scene out again fully or in part, and draws each box by its renderer, while geometry maps
 * pointer positions to slots, recipes and commands for mouseClicked. Press, release, drag, hold
 * and preference state is kept across events so each release matches its press. Many failures in
 * refresh, drawing and input go to fallback, which switches back to the ordinary screen.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.google.gson.JsonElement;
import com.viaversion.viafabricplus.api.settings.base.EnumSetting;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.creative.BedrockCreativeCatalog;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockGuiItemStyle;
import com.viaversion.viafabricplus.bedrock.screen.BedrockCartographyScreen;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiAnimationLifecycle;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiAnimations;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiCollectionWindow;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiCursorPlacement;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiFocus;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiImages;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiPresentation;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiRenderer;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScissor;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScreen;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiText;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiToggle;
import com.viaversion.viafabricplus.bedrock.settings.base.NativeCookingControlStyle;
import com.viaversion.viafabricplus.injection.access.core.IConnection;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import it.unimi.dsi.fastutil.ints.Int2ObjectMaps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.stream.IntStream;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.EnchantmentNames;
import net.minecraft.client.gui.screens.inventory.EnchantmentScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.object.book.BookModel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.HashedStack;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundRenameItemPacket;
import net.minecraft.network.protocol.game.ServerboundSetBeaconPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BannerPatternTags;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.BeaconMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.CrafterMenu;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.inventory.LoomMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.SelectableRecipe;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.draberia.viabedrock.api.model.NativeBundleAction;
import net.draberia.viabedrock.api.model.NativeContainerAction;
import net.draberia.viabedrock.api.model.NativeContainerData;
import net.draberia.viabedrock.api.model.NativeContainerStatus;
import net.draberia.viabedrock.api.model.NativeCookingAction;
import net.draberia.viabedrock.api.model.NativeCookingHoldAction;
import net.draberia.viabedrock.api.model.NativeCookingMessage;
import net.draberia.viabedrock.api.model.NativeCookingSourceAction;
import net.draberia.viabedrock.api.model.NativePlayerInventoryAction;
import net.draberia.viabedrock.api.resourcepack.ui.BundleTooltipLayout;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;
import net.draberia.viabedrock.api.resourcepack.ui.PlayerInventoryUi;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.BedrockMappingData;
import net.draberia.viabedrock.protocol.model.FurnaceOptions;
import net.draberia.viabedrock.protocol.model.InventoryOptions;
import net.draberia.viabedrock.protocol.model.SavedItemStack;
import net.draberia.viabedrock.protocol.storage.GameRulesStorage;
import org.lwjgl.glfw.GLFW;

/**
 * Renders a Java container with an authored Bedrock UI.
 *
 * Container screen that sends mouse and controller input through the native UI model first and
 * falls back to the vanilla container handling only when no native path consumes it. Press,
 * release and preference state is kept across events.
 */
public final class BedrockNativeContainerScreen extends AbstractContainerScreen<AbstractContainerMenu> implements NativeUiScreen {

    /**
     * Font and size that a prepare() call already laid the scene out for. init() reuses that work
     * only when all three still match and stale() reports no change.
     */
    private record Prepared(Font font, int width, int height) {
    }


    /**
     * Tracks one native quick-craft drag: the mouse button that began it, a copy of the carried
     * stack taken at the start, and the menu slots already visited. visitDragSlot never lets the
     * slot set grow beyond the copied stack's item count.
     */
    private static final class DragInput {
        private final int button;
        private final ItemStack item;
        private final Set<Integer> slots = new HashSet<>();

        private DragInput(final int button, final ItemStack item) {
            this.button = button;
            this.item = item;
        }

        private int mode() {
            // Only button 3 gives mode 1, and every other button gives mode 0.
            // The fourth button drags in mode 1; every other button uses mode 0.
            return this.button == 3 ? 1 : 0;
        }

    }


    /**
     * Java click type and button number that a native slot button stands for; playerSlotAction
     * passes both straight to slotClicked.
     */
    private record SlotInput(ContainerInput input, int button) {
    }


    /**
     * Custom renderer names that NativeUiScene.parse accepts in refreshScene. extractContents
     * draws the inventory item, progress bar, flying item, portrait, enchanting book and banner
     * renderers itself. hover_text_renderer decides tooltip ownership in ownsHoverText, and
     * bundle_tooltip_renderer nodes can be placed at the pointer by layout.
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

    /**
     * Largest number of draws in one graphics stratum. Example: 70 visible boxes on one layer are
     * split into strata of 32, 32 and 6 draws.
     */
    private static final int MAX_STRATUM_DRAWS = 32;
    /**
     * Symbol of the coalesce button. mouseClicked and keyboardEvents swallow its presses on slot
     * nodes without clicking the menu, and supportsKeyboardInput accepts it on slot nodes.
     */
    private static final int COALESCE_STACK = NativeUiInput.symbol("button.coalesce_stack");
    /**
     * Java chest slots that the logical contents replace, or 0 without logical contents. The 36
     * player slots of the menu start at this index.
     */
    private final int logicalJavaSlots;
    /**
     * Packet listener this screen was opened for. updateData and activationResult ignore any other
     * listener, and drag clicks are sent through this one.
     */
    private final ClientPacketListener owner;
    /**
     * Vanilla screen that fallback() switches back to. The constructor unwraps a native screen
     * here, so this field never holds one.
     */
    private final AbstractContainerScreen<?> ordinary;
    /**
     * Slots in scene order: the menu's own slots, or the logical slots followed by the 36 player
     * slots. The scene's inventory_slot values index this list, and they equal menu indices only
     * when there are no logical contents.
     */
    private final List<Slot> sceneSlots;


    /**
     * Contents shown in place of the Java chest slots, or null. When set, the constructor requires
     * native actions and refresh requires a subset action scope.
     */
    private final NativeLogicalContents<ClientPacketListener, AbstractContainerMenu> logical;
    private final NativeInventoryPresentation presentation;
    /**
     * Whether native container actions are in use. Without them the action scope stays the empty
     * non-subset one, and slot clicks go through the vanilla path.
     */
    private final boolean nativeActions;
    /**
     * Number that ties this screen to its native packets. Data and status updates that carry
     * another sequence are ignored.
     */
    private final long sequence;
    /**
     * Time source in nanoseconds for animations, holds, source input and timeouts;
     * System::nanoTime unless a constructor is given another supplier.
     */
    private final LongSupplier clock;
    /**
     * Hold-to-pick-up state for cooking screens. Its previews replace slot and cursor stacks both
     * in the scene values and in drawing.
     */
    private final NativeCookingHold cookingHold;
    /**
     * Source selection input, built only for cooking presentations and null otherwise, so every
     * use checks for null first.
     */
    private final NativeCookingSourceInput sourceInput;
    /**
     * Input mode from the cooking controls setting. Every other presentation, and a setting with
     * no value, uses 1; inputMode() also gives 1 while help is active.
     */
    private final int inventoryInputMode;
    /**
     * Active native drag, set in mouseClicked and cleared in finishDragInput. While it is set,
     * presses, drags and releases skip their usual paths.
     */
    private DragInput dragInput;
    /**
     * Tells whether this screen still owns the live menu. Most handlers return early when it
     * reports false, and refresh throws.
     */
    private final BooleanSupplier currentOwner;
    /**
     * The default scope is not a subset and names no slots.
     * The initial scope is not a subset, so activate() sends nothing until a subset scope is set.
     * No subset scope until the server supplies one.
     */
    private ContainerUi.ActionScope actionScope = new ContainerUi.ActionScope(false, Set.of(), Set.of());
    /**
     * Set once the server accepts ACTIVATE. From then on refresh throws if the scope stops being a
     * subset outside help.
     */
    private boolean activated;
    /**
     * True between activate() and the matching status. containerTick counts ticks while it is set
     * and falls back after 100.
     */
    private boolean activationPending;
    private int activationTicks;

    /**
     * Image cache shared by every renderer this screen creates. Its revision is part of stale(),
     * so a newly loaded image triggers a refresh.
     */
    private final NativeUiImages images = new NativeUiImages();
    /**
     * Scene renderer. prepare() and init() close it before replacing it, and discard() closes it
     * for the last time.
     */
    private NativeUiRenderer renderer;
    private BedrockNativeContainerScreen.Prepared prepared;
    /**
     * Root of the scene parsed by the latest refreshScene.
     */
    private NativeUiScene.Node scene;
    /**
     * Animation lifecycle of the visible view. While help is shown it belongs to the help view,
     * and the inventory lifecycle waits in inventoryLifecycle.
     */
    private NativeUiAnimationLifecycle lifecycle;
    /**
     * Clock time at which the current lifecycle began; every animation time is an offset from it.
     */
    private long animationStarted;
    /**
     * Set once super.onClose has run or the screen was removed, so neither onClose nor
     * containerTick closes a second time.
     */
    private boolean exitFinished;

    /**
     * Animation layout revision recorded at the last placement. extractContents lays the scene out
     * again when the live revision differs.
     */
    private long layoutRevision;
    /**
     * Visual revision of the native input recorded at the last placement, compared the same way as
     * layoutRevision.
     */
    private long nativeInputRevision;
    /**
     * Laid-out box tree from the latest full or partial layout.
     */
    private NativeUiLayout.Box root;
    /**
     * Root and focus seen by the last updateWindows call. When neither has changed, updateWindows
     * returns false without asking the presentation.
     */
    private NativeUiLayout.Box windowRoot;
    private NativeUiScene.Node windowFocus;
    /**
     * Scene that the cached windows belong to; a different scene clears the cache.
     */
    private NativeUiScene.Node windowScene;
    /**
     * Collection windows keyed by node identity. Each is built on first request and reused until
     * the scene changes.
     */
    private final Map<NativeUiScene.Node, NativeUiCollectionWindow> windows = new IdentityHashMap<>();
    /**
     * Hit-testing map from screen positions to slots, recipes, commands, preferences and help.
     * updateGeometry rebuilds it when draws change and keeps it when reusableFor allows.
     */
    private NativeContainerGeometry geometry;
    /**
     * Visible draws from the last layout, in paint order. Loops over the reversed list find the
     * topmost box under the pointer.
     */
    private List<NativeUiPresentation.Draw> draws = List.of();
    /**
     * Builds draws from the root box. extractContents compares the returned list by reference to
     * decide whether geometry must be rebuilt.
     */
    private final NativeContainerDraws presentationDraws = new NativeContainerDraws();
    /**
     * Starting at -1 makes the first presentation revision always count as a change.
     * -1 makes the first staleness check differ from any revision other than -1.
     * Set to -1 so it does not match any presentation revision before the first refresh.
     */
    private long previousPresentationRevision = -1L;
    /**
     * Preview stack for each recipe id in the last frame. item() throws for a recipe node with no
     * entry here.
     */
    private Map<Integer, ItemStack> recipePreviews = Map.of();
    /**
     * Ghost items keyed by slot.index. They are drawn in empty slots and shown as the tooltip for
     * those slots.
     */
    private Map<Integer, ItemStack> craftingPreview = Map.of();
    /**
     * Action button names each recipe id allows. keyboardEvents and supportsKeyboardInput only
     * accept recipe actions listed here.
     */
    private Map<Integer, Set<String>> recipeActions = Map.of();
    /**
     * Source name used for each mouse button's press. The release reports the same source, even
     * when modifiers changed in between.
     */
    private final Map<Integer, String> pointerSources = new HashMap<>();
    /**
     * Drop source chosen when a drop key was pressed, drop-all when Control was held. keyReleased
     * sends the same source on release.
     */
    private final Map<Integer, String> dropSources = new HashMap<>();
    /**
     * Cooking message update sequence seen at the last scene resolve, or -1 for other
     * presentations. Navigation and preference changes are ignored once the message has moved past
     * it.
     */
    private long cookingUpdate = -1L;
    /**
     * Last pointer position seen by extractContents or mouseMoved, -1 before any.
     */
    private double pointerX = -1.0D;
    private double pointerY = -1.0D;
    // Pointer position used by the last layout pass.
    private double layoutPointerX = -1.0D;
    private double layoutPointerY = -1.0D;
    /**
     * True when the last layout placed any node at the pointer. Only then does pointer movement
     * alone force a new layout.
     */
    private boolean cursorPlacement;
    /**
     * Tracks hovered, selected and bundle sources. A change in its revision during a frame forces
     * a refresh.
     */
    private final NativeInventorySourceState tooltipSources = new NativeInventorySourceState();
    /**
     * Scene slot for each tooltip source, collected from the parsed scene. sourceSlot falls back
     * to equivalent aliases when there is no exact entry.
     */
    private Map<NativeInventorySourceState.Source, Integer> tooltipSlots = Map.of();
    private long tooltipRevision;
    /**
     * Copy of the last item passed to bundleTooltip. It is the key of the one-entry cache in
     * tooltipData(ItemStack).
     */
    private ItemStack tooltipItem = ItemStack.EMPTY;
    private NativeInventoryItemPresentation.BundleTooltip tooltipData;
    /**
     * Bundle tooltip the current scene was resolved with. Bundle cells and bundle counts read from
     * it and throw while it is null.
     */
    private NativeInventoryItemPresentation.BundleTooltip renderedBundle;
    /**
     * Mouse buttons whose press was swallowed because input was busy or the press hit a recipe.
     * Their drags and releases are consumed, and a non-empty set disables component input.
     */
    private final Set<Integer> capturedButtons = new HashSet<>();
    /**
     * Mouse buttons whose press a native control handled. Their drags and releases are consumed
     * instead of reaching the vanilla container.
     */
    private final Set<Integer> nativeButtons = new HashSet<>();

    /**
     * Input state of the inventory view. The help view gets its own instance, and this one comes
     * back when help ends.
     */
    private final NativeContainerInput inventoryInput = new NativeContainerInput(this::revealFocus);
    /**
     * Input state now in use: inventoryInput or the help view's instance.
     */
    private NativeContainerInput nativeInput = inventoryInput;
    /**
     * Whether the shown scene is the help view. refreshScene swaps lifecycle and input when this
     * changes.
     */
    private boolean helpView;
    private NativeUiAnimationLifecycle inventoryLifecycle;
    private long inventoryAnimationStarted;
    /**
     * Set when key 40 or 44 is pressed in a native path, so keyReleased reports the matching
     * release as consumed.
     */
    private boolean keyboardPressed;
    /**
     * Buttons whose next release must be swallowed. Drags, holds, recipe presses and native
     * handling add to it, and a new press of the same button removes it.
     */
    private final Set<Integer> consumedReleases = new HashSet<>();
    /**
     * Cooking recipe action begun on press and waiting for its release. Button -1 marks a press
     * made from the keyboard.
     */
    private RecipePress recipePress;
    /**
     * Cooking preference change sent and not yet confirmed. Input waits while
     * waitingForPreference() reports it.
     */
    private BedrockNativeContainerScreen.PreferenceChange preferenceChange;

    private record RecipePress(int button, int recipe, NativeCookingAction.Mode mode) {
    }


    /**
     * Update sequence and clock time at sending, and the options a later cooking message must show
     * before the change counts as confirmed.
     */
    private record PreferenceChange(long update, long sentAt, FurnaceOptions expected) {
    }


    /**
     * Identity comparison, so only this exact presentation object matches.
     */
    boolean presents(final NativeInventoryPresentation candidate) {
        return this.presentation == candidate;
    }


    /**
     * Gives the unwrapped vanilla screen; the constructor uses it so a native screen is never
     * stored as the fallback.
     */
    AbstractContainerScreen<?> original() {
        return this.ordinary;
    }

    /**
     * These are "disabled_button0" to "disabled_button8", and each index matches the crafter slot
     * of the same number.
     * The crafter's nine slot toggles, disabled_button0 through disabled_button8.
     */
    private static final List<String> CRAFTER_SLOT_BUTTONS =
            IntStream.range(0, 9).mapToObj(slot -> "disabled_button" + slot).toList();
    /**
     * Command names that geometry reports for stonecutter and loom option cells. mouseClicked
     * compares the command string against them.
     */
    private static final String STONE_SELECT = "button.stone_select";
    private static final String PATTERN_SELECT = "button.pattern_select";
    private static final String BANNER_PATTERN_RENDERER = "banner_pattern_renderer";

    private boolean crafter() {
        return this.presentation instanceof NativeContainerPresentation container
                && container.kind() == ContainerUi.Kind.CRAFTER;
    }

    /**
     * Non-crafter menus and slots outside 0 to 8 are ignored. Otherwise the client menu changes
     * first, handleSlotStateChanged is called with the container id, and the refresh puts the new
     * disabled bitmask into the scene.
     */
    private void crafterSlotState(final int slot, final boolean enabled) {
        if (!(this.menu instanceof CrafterMenu crafter) || slot < 0 || slot >= 9) {
            return;
        }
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
     * First main inventory slot and first hotbar slot of the loom menu. selectPattern scans slots
     * 31 to 39 as the hotbar and 4 to 30 as the main inventory.
     */
    private static final int LOOM_MAIN = 4;
    private static final int LOOM_HOTBAR = 31;
    /**
     * Patterns shown as loom option cells, in display order. A node's option_slot value indexes
     * this list.
     */
    private List<Holder<BannerPattern>> loomOptions = List.of();
    /**
     * Pattern the player chose. refresh resolves it again against what the loom offers every time.
     */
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
        // returnsItem decides whether choosing this pattern gives the pattern slot's item back.
        // Only then must the item find a free slot, and the cursor must be empty.
        if (NativeLoomPatterns.returnsItem(loom.getSelectablePatterns(),
                loom.getPatternSlot().hasItem(), pattern)) {
            if (!this.menu.getCarried().isEmpty()) {
                return;
            }
            // Each list holds one free flag per slot in order, so index i stands for slot 31 + i
            // in the hotbar list and slot 4 + i in the main list. returnSlot gets both bases to
            // map an index back to a menu slot.
            final List<Boolean> hotbar = new ArrayList<>();
            final List<Boolean> main = new ArrayList<>();
            for (int slot = LOOM_HOTBAR; slot < 40; slot++) {
                hotbar.add(!this.menu.getSlot(slot).hasItem());
            }
            for (int slot = LOOM_MAIN; slot < LOOM_HOTBAR; slot++) {
                main.add(!this.menu.getSlot(slot).hasItem());
            }
            final int target = NativeLoomPatterns.returnSlot(hotbar, main, LOOM_HOTBAR, LOOM_MAIN);
            if (target < 0) {
                return;
            }
            // Two plain left clicks move the item: the first lifts the pattern slot's stack onto
            // the empty cursor, the second puts it down in the free target slot.
            final int source = loom.getPatternSlot().index;
            this.slotClicked(loom.getPatternSlot(), source, 0, ContainerInput.PICKUP);
            this.slotClicked(this.menu.getSlot(target), target, 0, ContainerInput.PICKUP);
        }
        // The choice is stored even when no item moved. The refresh then clicks the loom button
        // that matches it.
        this.loomPattern = pattern;
        this.refreshSafely();
    }


    /**
     * Reads the no-item-required pattern tag from the level's registries; an absent tag gives an
     * empty list.
     */
    private List<Holder<BannerPattern>> patternsWithoutItem() {
        return this.minecraft.level.registryAccess().lookupOrThrow(Registries.BANNER_PATTERN)
                .get(BannerPatternTags.NO_ITEM_REQUIRED)
                .map(patterns -> patterns.stream().toList())
                .orElse(List.of());
    }

    /**
     * Naming function passed to NativeLoomPatterns.shown. A holder without a registry key gives an
     * empty string.
     */
    private static String patternName(final Holder<BannerPattern> pattern) {
        return pattern.unwrapKey().map(key -> key.identifier().toString()).orElse("");
    }

    /**
     * Text shown in the anvil name field. refresh resets it to the input's hover name whenever the
     * input item changes.
     */
    private String anvilName = "";
    /**
     * Local beacon choices. beaconData tells it which effects the menu already has before it is
     * read.
     */
    private final NativeBeaconSelection beaconSelection = new NativeBeaconSelection();
    /**
     * Copy of the last seen anvil input, used by refresh to notice that a different item was
     * placed.
     */
    private ItemStack anvilInput = ItemStack.EMPTY;

    /**
     * Enchanting and beacon presses both arrive as button.menu_ok. mouseClicked tells them apart
     * by the container kind.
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
        // Example: for an item whose hover name is Sword and that has no custom name, typing Sword
        // sends an empty name and typing Blade sends Blade. An empty input slot or a custom-named
        // item always sends the typed text.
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
    /**
     * Book model, baked on the first enchanting book draw and reused afterwards.
     */
    private BookModel bookModel;

    private boolean beacon() {
        return this.presentation instanceof NativeContainerPresentation container
                && container.kind() == ContainerUi.Kind.BEACON;
    }

    /**
     * The order here defines the beacon effect codes: SPEED is 1 and REGENERATION is 6.
     */
    private static final List<Holder<MobEffect>> BEACON_EFFECTS = List.of(
            MobEffects.SPEED, MobEffects.HASTE, MobEffects.RESISTANCE,
            MobEffects.JUMP_BOOST, MobEffects.STRENGTH, MobEffects.REGENERATION);


    /**
     * Opaque near-white tint applied to flat pattern textures in loom option cells.
     */
    private static final int LOOM_OPTION_WHITE = 0xFFF0F0F0;

    /**
     * Beacon effect codes are 0 for none, otherwise 1 plus the effect's index in
     * {@link #BEACON_EFFECTS}.
     */
    private static int beaconEffect(final Holder<MobEffect> effect) {
        // An effect missing from the list has index -1, so it maps to 0 just like no effect.
        return effect == null ? 0 : BEACON_EFFECTS.indexOf(effect) + 1;
    }

    private static Optional<Holder<MobEffect>> beaconEffect(final int code) {
        // Example: code 3 gives JUMP_BOOST. Codes above 6, or below 0, make List.get throw.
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
        // Example: 0x00050002 gives legacy id 5 and aux value 2. The shift moves the upper half
        // down, and the cast to short keeps exactly 16 bits.
        final String bedrock = SavedItemStack.legacyIdentifier((short) (idAux >> 16));
        final Map<Integer, BedrockMappingData.JavaItemMapping> variants = bedrock == null
                ? null : BedrockProtocol.MAPPINGS.getBedrockToJavaMetaItems().get(bedrock);
        // An aux value that has no variant of its own uses the mapping stored under the null key.
        final BedrockMappingData.JavaItemMapping mapping = variants == null ? null
                : variants.getOrDefault(idAux & 0xFFFF, variants.get(null));
        // A numeric value that cannot be mapped throws instead of returning null; item() runs
        // inside extractContents, which sends the failure to fallback.
        if (mapping == null) {
            throw new IllegalArgumentException("Unknown legacy item in native inventory UI");
        }

        return new ItemStack(BuiltInRegistries.ITEM
                .getValue(Identifier.parse(mapping.identifier())));
    }

    /**
     * Tells the selection which effects the menu already has, then builds the data list for the
     * scene. stale() compares this list against the presentation data on every tick.
     */
    private List<Integer> beaconData(final BeaconMenu beacon) {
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
        // NONE still refreshes so the scene shows the changed choice. Any other result does
        // nothing.
        switch (this.beaconSelection.press(button, beacon.getLevels(), beacon.hasPayment())) {
            case CLOSE -> this.onClose();
            case CONFIRM -> {
                this.minecraft.getConnection().send(new ServerboundSetBeaconPacket(
                        beaconEffect(this.beaconSelection.primary()),
                        beaconEffect(this.beaconSelection.secondary())));
                this.refreshSafely();
            }
            case NONE -> this.refreshSafely();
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
        EnchantmentNames.getInstance().initSeed(enchanting.getEnchantmentSeed());
        final List<String> runes = new ArrayList<>();
        for (int index = 0; index < 3; index++) {
            // The rune width is 86 minus the width of the cost text. Example: a cost of 30
            // reserves the width of "30". Rows with cost 0 get an empty string.
            final int cost = enchanting.costs[index];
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
        // The server is told about the click only when the client menu accepted it; the refresh
        // runs either way.
        if (enchanting.clickMenuButton(this.minecraft.player, index)) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, index);
        }
        this.refreshSafely();
    }


    /**
     * Scans draws from the top down and returns the collection index of the first visible enchant
     * button under the pointer, or -1 when there is none.
     */
    private int hoveredEnchantRow(final int mouseX, final int mouseY) {
        for (final NativeUiPresentation.Draw draw : this.draws.reversed()) {
            final NativeUiScene.Node node = draw.box().node();
            if (node.type().equals("button") && node.string("collection", "")
                    .equals("#enchant_buttons") && draw.alpha() > 0.0F
                    && node.has("collection_index")
                    && draw.box().visibleBounds().contains(mouseX, mouseY)) {
                return node.get("collection_index").getAsInt();
            }
        }
        return -1;
    }

    /** Builds the tooltip lines for one enchant row. */
    private List<Component> enchantTooltip(final EnchantmentMenu enchanting, final int row) {
        final int cost = enchanting.costs[row];
        final List<Component> lines = new ArrayList<>();
        // Rows without a cost, or with a clue that is not in the registry, get an empty list and
        // so no tooltip.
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
        if (this.minecraft.player.hasInfiniteMaterials()) {
            return lines;
        }
        lines.add(CommonComponents.EMPTY);
        if (this.minecraft.player.experienceLevel < cost) {
            lines.add(Component.translatable("container.enchant.level.requirement", cost)
                    .withStyle(ChatFormatting.RED));
        } else {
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

    /**
     * Draws the book model with the vanilla enchanting screen's open and flip values, blended by
     * the partial tick. Those values move through the tickBook call in containerTick.
     */
    private void enchantingBook(final GuiGraphicsExtractor graphics, final NativeUiLayout.Box box) {
        if (!(this.ordinary instanceof EnchantmentScreen screen)) {
            return;
        }
        if (this.bookModel == null) {
            this.bookModel = new BookModel(this.minecraft.getEntityModels().bakeLayer(ModelLayers.BOOK));
        }
        final float partial = this.minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        final float open = Mth.lerp(partial, screen.oOpen, screen.open);
        final float flip = Mth.lerp(partial, screen.oFlip, screen.flip);
        final NativeUiLayout.Rect bounds = box.bounds();
        graphics.book(this.bookModel, ENCHANTING_BOOK, 40.0F, open, flip,
                Math.round(bounds.x()), Math.round(bounds.y()),
                Math.round(bounds.x() + bounds.width()), Math.round(bounds.y() + bounds.height()));
    }

    /**
     * Stack and optional count text actually drawn for a slot this frame. count() reads it so the
     * number matches the drawn item.
     */
    private record Preview(ItemStack stack, String count) {
    }

    /**
     * Snapshot of the selected source item, the showTags value it was built with, and the bindings
     * handed to the cooking presentation.
     */
    private record SelectedPreview(int slot, ItemStack stack, Boolean showTags, ContainerUi.SelectedItem bindings) {
    }

    // Draws either a loom option cell (single pattern on gray) or the loom's current result banner.
    private void bannerPattern(GuiGraphicsExtractor graphics, NativeUiLayout.Box box) {
        boolean optionCell = box.node().has("option_slot");
        DyeColor base;
        BannerPatternLayers layers;
        if (optionCell) {
            // option_slot indexes loomOptions; an index out of range draws nothing.
            int index = box.node().get("option_slot").getAsInt();
            if (index < 0 || index >= loomOptions.size()) {
                return;
            }
            base = DyeColor.GRAY;
            layers = new BannerPatternLayers.Builder().add(loomOptions.get(index), DyeColor.WHITE).build();
        } else {
            if (!(menu instanceof LoomMenu loom)) {
                return;
            }
            ItemStack result = loom.getResultSlot().getItem();
            if (!(result.getItem() instanceof BannerItem banner)) {
                return;
            }
            base = banner.getColor();
            layers = result.getOrDefault(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY);
        }
        NativeUiLayout.Rect bounds = box.bounds();
        // Scissor and pose are both restored in finally, so a failing sprite lookup leaks neither
        // into later draws.
        graphics.enableScissor(Math.round(bounds.x()), Math.round(bounds.y()), Math.round(bounds.x() + bounds.width()),
                Math.round(bounds.y() + bounds.height()));
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(bounds.x(), bounds.y());
            // Scaling by width / 20 and height / 40 maps a 20 by 40 unit banner face onto the box;
            // every layer is then drawn at -1, -1 with size 64.
            graphics.pose().scale(bounds.width() / 20.0F, bounds.height() / 40.0F);
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, graphics.getSprite(Sheets.BANNER_BASE), -1, -1, 64, 64,
                    base.getTextureDiffuseColor());
            for (BannerPatternLayers.Layer layer : layers.layers()) {
                // Option cells prefer a flat pattern texture from the resource pack when one exists.
                NativeUiImages.Image flat = optionCell
                        ? images.optionalImage(JsonUiProgram.textureId("textures/entity/banner/banner_"
                        + layer.pattern().value().assetId().getPath())) : null;
                if (flat != null) {
                    graphics.innerBlit(RenderPipelines.GUI_TEXTURED, flat.id(), -1, 63, -1, 63, 0.0F, 1.0F, 0.0F, 1.0F,
                            LOOM_OPTION_WHITE);
                    continue;
                }
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
                        graphics.getSprite(Sheets.getBannerSprite(layer.pattern())), -1, -1, 64, 64,
                        layer.color().getTextureDiffuseColor());
            }
        } finally {
            graphics.pose().popMatrix();
            graphics.disableScissor();
        }
    }

    private List<ItemStack> stoneOptions = List.of();

    /**
     * Resolves each visible stonecutter recipe's display to its first stack in the level's
     * context. The list order matches the recipe indices that clickMenuButton takes.
     */
    private List<ItemStack> stoneOptions(StonecutterMenu stonecutter) {
        ContextMap context = SlotDisplayContext.fromLevel(minecraft.level);
        List<ItemStack> options = new ArrayList<>();
        for (SelectableRecipe.SingleInputEntry<StonecutterRecipe> entry : stonecutter.getVisibleRecipes().entries()) {
            options.add(entry.recipe().optionDisplay().resolveForFirstStack(context));
        }
        return List.copyOf(options);
    }

    /**
     * Indices outside the visible recipe count are ignored. The server hears of the click only
     * when the client menu accepted it.
     */
    private void selectStone(int index) {
        if (menu instanceof StonecutterMenu stonecutter
                && (index >= 0 && index < stonecutter.getNumberOfVisibleRecipes())) {
            if (stonecutter.clickMenuButton(minecraft.player, index)) {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, index);
            }
            refreshSafely();
            return;
        }
    }

    private final NativeEquipmentPreview equipmentPreview = new NativeEquipmentPreview();

    /**
     * Non-null only when the fallback screen is the cartography screen, whose map name backs the
     * text field.
     */
    public BedrockCartographyScreen cartography() {
        return ordinary instanceof BedrockCartographyScreen cartography ? cartography : null;
    }

    /**
     * Copies of every scene slot's stack at the last refresh. stale() and the flights compare
     * against them; an empty list means no earlier snapshot exists.
     */
    private List<ItemStack> previous = List.of();
    private ItemStack previousCarried = ItemStack.EMPTY;
    /**
     * Set by the first fallback call and never cleared, so later fallback calls on this screen
     * return at once.
     */
    private boolean fallingBack;
    private final NativeContainerScroll scroll = new NativeContainerScroll();
    /**
     * Animates items moving between slots, fed with the slot differences found in refresh.
     */
    private final NativeInventoryFlights flights = new NativeInventoryFlights();
    /**
     * What item() drew for each scene slot in this frame. extractContents clears it before each
     * draw pass.
     */
    private final Map<Integer, Preview> previews = new HashMap<>();
    /**
     * On-screen origin and scale of each scene slot, used as flight end points; rebuilt whenever
     * root changes.
     */
    private final Map<Integer, NativeInventoryFlights.Anchor> anchors = new HashMap<>();
    /**
     * First flying_item_renderer node in the box tree. Flights are drawn only for this node, so
     * they appear once per frame.
     */
    private NativeUiScene.Node flightOwner;
    private NativeUiLayout.Box anchorsRoot;
    /**
     * Identity-based sets, so nodes are compared by reference and never by equals.
     */
    // Nodes covered by the vanilla cursor; these are skipped while drawing.
    private final Set<NativeUiScene.Node> vanillaCursor = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * follows_cursor nodes that contain a selected-slot node. layout places them at the pointer,
     * and cursor() keeps their subtrees out of vanillaCursor.
     */
    private final Set<NativeUiScene.Node> selectedCursorRoots = Collections.newSetFromMap(new IdentityHashMap<>());
    private SelectedPreview selectedPreview;
    /**
     * Slot that item() is drawing through the vanilla path. nativeDecorations records counts only
     * while it is set.
     */
    private Slot drawingSlot;
    /**
     * EditBox that takes typed text for the scene's single edit_box. It is created on first need
     * and moved over that box on every placement.
     */
    private EditBox search;
    /**
     * Whether the search field owns keyboard input; focusSearch sets it and releaseSearch clears
     * it.
     */
    private boolean searchInput;
    /**
     * Text-input focus state last reported to the client, so an inactive state is not reported
     * twice.
     */
    private boolean searchTextInput;
    private NativeUiLayout.Box searchBox;
    /**
     * Keeps the responder quiet while code sets the field's text, so such updates send no query.
     */
    private boolean synchronizingSearch;
    private long imageRevision;
    /**
     * Last read showTags game rule, null when unknown. Item values and selected previews are built
     * with it.
     */
    private Boolean showTags;
    /**
     * Layout solver kept for partial layouts. It is valid only for solvedScene at solvedWidth by
     * solvedHeight.
     */
    private NativeUiLayout solver;
    /**
     * Animation structure revision at the last full layout; a different live revision forces a
     * full layout.
     */
    private long structureRevision;
    private NativeUiScene.Node solvedScene;
    private int solvedWidth;
    private int solvedHeight;

    BedrockNativeContainerScreen(ClientPacketListener owner, AbstractContainerScreen<?> ordinary, Inventory inventory,
            Component title, ContainerUi program, ContainerUi.Kind kind, boolean nativeActions, long sequence,
            List<Integer> data) {
        this(owner, ordinary, inventory, title, program, kind, nativeActions, sequence, data, System::nanoTime);
    }

    BedrockNativeContainerScreen(ClientPacketListener owner, AbstractContainerScreen<?> ordinary, Inventory inventory,
            Component title, ContainerUi program, ContainerUi.Kind kind, boolean nativeActions, long sequence,
            List<Integer> data, int containerSlots,
            NativeLogicalContents<ClientPacketListener, AbstractContainerMenu> logical) {
        this(owner, ordinary, inventory, title, new NativeContainerPresentation(program, kind, containerSlots, data),
                nativeActions, sequence, System::nanoTime,
                () -> BedrockNativeContainers.current(owner, ordinary.getMenu()), logical);
    }

    BedrockNativeContainerScreen(ClientPacketListener owner, AbstractContainerScreen<?> ordinary, Inventory inventory,
            Component title, ContainerUi program, ContainerUi.Kind kind, boolean nativeActions, long sequence,
            List<Integer> data, LongSupplier clock) {
        this(owner, ordinary, inventory, title, new NativeContainerPresentation(program, kind, data), nativeActions,
                sequence, clock);
    }

    BedrockNativeContainerScreen(ClientPacketListener owner, AbstractContainerScreen<?> ordinary, Inventory inventory,
            Component title, NativeInventoryPresentation presentation, boolean nativeActions, long sequence,
            LongSupplier clock) {
        this(owner, ordinary, inventory, title, presentation, nativeActions, sequence, clock,
                () -> BedrockNativeContainers.current(owner, ordinary.getMenu()));
    }

    BedrockNativeContainerScreen(ClientPacketListener owner, AbstractContainerScreen<?> ordinary, Inventory inventory,
            Component title, NativeInventoryPresentation presentation, boolean nativeActions, long sequence,
            LongSupplier clock, BooleanSupplier currentOwner) {
        this(owner, ordinary, inventory, title, presentation, nativeActions, sequence, clock, currentOwner, null);
    }

    BedrockNativeContainerScreen(ClientPacketListener owner, AbstractContainerScreen<?> ordinary, Inventory inventory,
            Component title, NativeInventoryPresentation presentation, boolean nativeActions, long sequence,
            LongSupplier clock, BooleanSupplier currentOwner,
            NativeLogicalContents<ClientPacketListener, AbstractContainerMenu> logical) {
        super(ordinary.getMenu(), inventory, title);
        // Java chest slot count that matches the logical contents, or 0 without them.
        logicalJavaSlots = logical == null ? 0 : ContainerUi.Kind.LOGICAL_CHEST.javaContainerSlots(logical.size());
        // The menu must hold exactly those chest slots plus 36 player slots, and native actions
        // must be on, or construction fails.
        if (logical != null && (!nativeActions || menu.slots.size() != logicalJavaSlots + 36)) {
            throw new IllegalArgumentException("Logical native inventory needs native actions and matching chest rows");
        }
        this.logical = logical;
        if (logical == null) {
            sceneSlots = menu.slots;
        } else {
            // Logical slots replace the Java chest slots; the 36 player inventory slots follow them.
            List<Slot> slots = new ArrayList<>(logical.slots());
            slots.addAll(menu.slots.subList(logicalJavaSlots, logicalJavaSlots + 36));
            sceneSlots = List.copyOf(slots);
        }
        // Unwrapping keeps the fallback vanilla. original() of a native screen is already
        // unwrapped, so one step is enough.
        this.ordinary = ordinary instanceof BedrockNativeContainerScreen nativeScreen ? nativeScreen.original()
                : ordinary;
        // The anvil and cartography text fields are bridged here, so the presentation reads and
        // edits this screen's name state.
        if (presentation instanceof NativeContainerPresentation container && container.kind() == ContainerUi.Kind.ANVIL) {
            container.textField(new NativeContainerPresentation.TextField() {
                @Override
                public String value() {
                    return BedrockNativeContainerScreen.this.anvilName;
                }

                @Override
                public void edit(String value) {
                    BedrockNativeContainerScreen.this.renameAnvilItem(value);
                }
            });
        }
        if (presentation instanceof NativeContainerPresentation container1
                && container1.kind() == ContainerUi.Kind.CARTOGRAPHY
                && this.ordinary instanceof BedrockCartographyScreen cartography) {
            container1.textField(new NativeContainerPresentation.TextField() {
                @Override
                public String value() {
                    return cartography.mapName();
                }

                @Override
                public void edit(String value) {
                    cartography.editMapName(value);
                }
            });
        }
        this.owner = owner;
        this.presentation = presentation;
        this.nativeActions = nativeActions;
        this.sequence = sequence;
        this.clock = clock;
        // The hold is created with the clock's value at construction.
        cookingHold = new NativeCookingHold(clock.getAsLong());
        this.currentOwner = currentOwner;
        // The controls setting is read only for cooking presentations; all others use input mode
        // 1.
        EnumSetting<NativeCookingControlStyle> controls = presentation instanceof NativeCookingPresentation
                ? ViaFabricPlusBedrock.impl().settings().nativeCookingControls() : null;
        inventoryInputMode = controls != null && controls.value() != null
                ? controls.value().inputMode() : 1;
        tooltipSources.inputMode(inventoryInputMode);
        // The transport turns source input into packets. visit and finish send quick-craft drag
        // stages 1 and 2 with mode 0, pickup is a plain PICKUP click, and start sends a cooking
        // source action.
        sourceInput = presentation instanceof NativeCookingPresentation cooking
                ? new NativeCookingSourceInput(tooltipSources, this::sourceCell,
                new NativeCookingSourceInput.Transport() {
            @Override
            public boolean available() {
                return cooking.idle() && cooking.sourcesAvailable();
            }

            @Override
            public boolean drawing() {
                return cooking.sourceDrawing() && !cooking.expired();
            }

            @Override
            public boolean start(int source, int destination, int quantity, NativeCookingSourceAction.Kind kind) {
                return cooking.source(source, destination, quantity, kind,
                        action -> ClientPlayNetworking.send(new NativeCookingSourcePayload(action)));
            }

            @Override
            public void visit(int slot) {
                BedrockNativeContainerScreen.this.sendDragInput(slot, 1);
            }

            @Override
            public void pickup(int slot, int button) {
                BedrockNativeContainerScreen.this.slotClicked(BedrockNativeContainerScreen.this.menu.getSlot(slot),
                        slot, button, ContainerInput.PICKUP);
            }

            @Override
            public void finish() {
                // The end stage is sent only while this screen still owns the menu, but the
                // cooking side finishes either way.
                if (BedrockNativeContainerScreen.this.current()) {
                    BedrockNativeContainerScreen.this.sendDragInput(-999, 2);
                }
                cooking.finishSourceDrawing();
            }
        }) : null;
    }

    /**
     * Applies container data only when listener, ownership, menu id, sequence and kind all match,
     * and reports whether it did.
     */
    boolean updateData(ClientPacketListener owner, NativeContainerData update) {
        if (owner == this.owner && current() && update.menuId() == menu.containerId && update.sequence() == sequence
                && presentation instanceof NativeContainerPresentation container && update.kind() == container.kind()) {
            container.data(update.data());
            return true;
        }
        return false;
    }

    /**
     * Builds a renderer and refreshes before init runs. prepared is cleared first and set last, so
     * a failing refresh leaves nothing for init to reuse.
     */
    void prepare(Font font, int width, int height) {
        prepared = null;
        this.width = width;
        this.height = height;
        if (renderer != null) {
            renderer.close();
        }
        renderer = new NativeUiRenderer(font, images);
        refresh();
        prepared = new Prepared(font, width, height);
    }

    @Override
    protected void init() {
        // The native layout places everything in absolute screen coordinates, so the vanilla
        // offsets are zeroed.
        super.init();
        leftPos = 0;
        topPos = 0;
        // The prepared record is used up here either way. A match lets init skip the rebuild that
        // prepare already did.
        Prepared prepared = this.prepared;
        this.prepared = null;
        if (prepared != null && prepared.font() == font && prepared.width() == width && prepared.height() == height && !stale()) {
            return;
        }
        if (renderer != null) {
            renderer.close();
        }
        renderer = new NativeUiRenderer(font, images);
        refresh();
    }

    @Override
    protected void setInitialFocus() {
        // Authored controllers handle focus through their own input, so the vanilla initial focus
        // is skipped for them.
        if (!authoredController()) {
            super.setInitialFocus();
        }
    }

    @Override
    protected void repositionElements() {
        // Search focus is remembered across the vanilla rebuild and restored afterwards when still
        // allowed; a failure goes to fallback instead of propagating.
        boolean focused = search != null && getFocused() == search;
        try {
            super.repositionElements();
            if (focused && searchInput && search.visible && search.active && current() && !closing()) {
                focusSearch();
            }
        } catch (RuntimeException unsupported) {
            fallback(unsupported);
        }
    }

    /**
     * The flag is set before synchronizeSearchInput runs, so that call sees it and reports
     * text-input focus.
     */
    private void focusSearch() {
        searchInput = true;
        setFocused(search);
        synchronizeSearchInput();
    }

    /**
     * True when the visible, active search editor is hovered according to the native input.
     */
    private boolean searchHovered() {
        return search != null && search.visible && search.active
                && searchBox != null && nativeInput.hovered(searchBox.node(), NativeUiInput.symbol("button.search_bar_hovered"));
    }

    /**
     * Returns early only when inactive and nothing was reported before. An active state is
     * reported on every call, and a switch to inactive is reported once.
     */
    private void synchronizeSearchInput() {
        boolean active = current() && !closing() && search != null && search.visible && search.active
                && (searchInput || searchHovered());
        if (!active && !searchTextInput) {
            return;
        }
        searchTextInput = active;
        minecraft.onTextInputFocusChange(this, active);
    }

    private void releaseSearch() {
        searchInput = false;
        if (getFocused() == search) {
            setFocused(null);
        }
        if (searchTextInput) {
            searchTextInput = false;
            minecraft.onTextInputFocusChange(this, false);
        }
    }

    /**
     * Player, cooking and container presentations may each own help; any other presentation has
     * none.
     */
    private NativeInventoryHelp help() {
        if (presentation instanceof NativePlayerPresentation player) return player.help();
        if (presentation instanceof NativeCookingPresentation cooking) return cooking.help();
        if (presentation instanceof NativeContainerPresentation container) return container.help();
        return null;
    }

    private boolean helping() {
        return help() != null && help().active();
    }

    private void openHelp() {
        if (presentation instanceof NativePlayerPresentation player) {
            player.openHelp();
        } else if (presentation instanceof NativeCookingPresentation cooking) {
            cooking.openHelp();
        } else if (presentation instanceof NativeContainerPresentation container) {
            container.openHelp();
        }
    }

    /**
     * Cooking and player presentations are always authored. Containers are authored only with
     * local controls or while help is active, and authored screens send input through nativeInput.
     */
    private boolean authoredController() {
        return presentation instanceof NativeCookingPresentation
                || presentation instanceof NativePlayerPresentation
                || presentation instanceof NativeContainerPresentation container && (container.localControls() || helping());
    }

    private boolean current() {
        return currentOwner.getAsBoolean();
    }

    private void refresh() {
        // Both guards throw, so callers such as refreshSafely turn them into a fallback.
        if (!current()) {
            throw new IllegalStateException("Native inventory no longer owns the current menu");
        }
        if (logical != null && !logical.received()) {
            throw new IllegalStateException("Logical native inventory contents are unavailable");
        }
        renderer.reset();
        showTags = showTags();
        // Authored screens fill the bundle cache for the cursor item, while others pass the
        // carried item to requireTooltip.
        if (authoredController()) {
            tooltipData(NativeInventorySourceState.CURSOR);
        } else {
            NativeInventoryItemPresentation.requireTooltip(menu.getCarried());
        }
        if (presentation instanceof NativeContainerPresentation container
                && container.kind() == ContainerUi.Kind.SMITHING_TABLE) {
            container.data(List.of(NativeEquipmentPreview.templateType(menu.getSlot(0).getItem())));
        }
        if (presentation instanceof NativeContainerPresentation container
                && container.kind() == ContainerUi.Kind.CRAFTER && (Object) menu instanceof CrafterMenu crafter) {
            // Bitmask of the disabled crafter grid slots
            int disabled = 0;
            // Example: slots 0 and 4 disabled give 1 + 16 = 17. The second value is 1 while the
            // crafter is powered and 0 otherwise.
            for (int slot = 0; slot < 9; slot++) {
                if (crafter.isSlotDisabled(slot)) {
                    disabled |= 1 << slot;
                }
            }
            container.data(List.of(disabled, crafter.isPowered() ? 1 : 0));
        }

        // Slot values use the hold preview, so a held stack shows its previewed amount rather than
        // the menu's.
        List<ContainerUi.Slot> slots = new ArrayList<>();
        for (int index = 0; index < sceneSlots.size(); index++) {
            slots.add(new ContainerUi.Slot(index, NativeInventoryItemPresentation.values(cookingHold.preview(index, sceneSlots.get(index).getItem()), false, showTags)));
        }
        // Stonecutter option cells are added after the real slots, so option i sits at scene slot
        // sceneSlots.size() + i.
        if (stonecutter() && (Object) menu instanceof StonecutterMenu stonecutter) {
            stoneOptions = stoneOptions(stonecutter);
            // When the selection helper asks for a button, it is clicked on the client menu and,
            // if accepted, on the server.
            int stoneButton = NativeStonecutterSelection.button(stonecutter.getSelectedRecipeIndex(), stoneOptions.size());
            if (stoneButton >= 0 && stonecutter.clickMenuButton(minecraft.player, stoneButton)) {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, stoneButton);
            }
            for (ItemStack option : stoneOptions) {
                slots.add(new ContainerUi.Slot(slots.size(), NativeInventoryItemPresentation.values(option, false, showTags)));
            }
            ((NativeContainerPresentation) presentation).data(List.of(
                    stonecutter.getSelectedRecipeIndex() < stoneOptions.size() ? stonecutter.getSelectedRecipeIndex() : -1,
                    stoneOptions.size()));
        }
        if (presentation instanceof NativeContainerPresentation container && container.kind() == ContainerUi.Kind.ANVIL
                && (Object) menu instanceof AnvilMenu anvil) {
            ItemStack input = anvil.getSlot(0).getItem();
            // A different input resets the name to that item's hover name, and an empty slot gives
            // an empty name; the same input keeps what was typed.
            if (!ItemStack.matches(input, anvilInput)) {
                anvilInput = input.copy();
                anvilName = input.isEmpty() ? "" : input.getHoverName().getString();
            }
            container.data(List.of(anvil.getCost(), minecraft.player.experienceLevel,
                    minecraft.player.hasInfiniteMaterials() ? 1 : 0));
        }
        if (beacon() && (Object) menu instanceof BeaconMenu beacon) {
            ((NativeContainerPresentation) presentation).data(beaconData(beacon));
        }
        // Three rune strings are added as extra slots, one per enchant row, under the #runes key.
        if (enchanting() && (Object) menu instanceof EnchantmentMenu enchanting) {
            for (String rune : enchantRunes(enchanting)) {
                slots.add(new ContainerUi.Slot(slots.size(), Map.of("#runes", new JsonPrimitive(rune))));
            }
            ((NativeContainerPresentation) presentation).data(List.of(enchanting.costs[0], enchanting.costs[1],
                    enchanting.costs[2], enchanting.getGoldCount(), minecraft.player.experienceLevel,
                    minecraft.player.hasInfiniteMaterials() ? 1 : 0));
        }
        if (loom() && (Object) menu instanceof LoomMenu loom) {
            List<Holder<BannerPattern>> offered = loom.getSelectablePatterns();
            loomOptions = NativeLoomPatterns.shown(offered, patternsWithoutItem(), BedrockNativeContainerScreen::patternName);
            // The loom's own selection is brought in line with the chosen pattern, clicking only
            // when the selected index differs.
            loomPattern = NativeLoomPatterns.selected(loomOptions, offered,
                    loom.getPatternSlot().hasItem(), loomPattern);
            int button = NativeLoomPatterns.button(offered, loomPattern);
            if (button >= 0 && button != loom.getSelectedBannerPatternIndex() && loom.clickMenuButton(minecraft.player, button)) {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, button);
            }
            // Option cells get empty slot entries; bannerPattern draws them from loomOptions.
            for (int index = 0; index < loomOptions.size(); index++) {
                slots.add(new ContainerUi.Slot(slots.size(), Map.of()));
            }
            ((NativeContainerPresentation) presentation).data(List.of(
                    loomOptions.indexOf(loomPattern), loomOptions.size()));
        }
        // One instant serves every pass, so all passes see the same animation time.
        long instant = clock.getAsLong();
        // Windows depend on the laid-out scene and the scene depends on the windows, so the scene
        // is resolved again until updateWindows reports no change. If the third pass still changes
        // them, refresh throws.
        for (int pass = 0; ; pass++) {
            refreshScene(slots, instant);
            if (!updateWindows()) {
                break;
            }
            if (pass >= 2) {
                throw new IllegalArgumentException("Native inventory collection windows did not converge");
            }
        }
        // Checks the laid-out draws: unsupported cooking controls, menu_ok mappings that
        // supportsKeyboardInput rejects on enabled authored nodes, and a search clear button
        // without search all throw.
        for (NativeUiPresentation.Draw draw : draws) {
            NativeUiScene.Node node = draw.box().node();
            if (presentation instanceof NativeCookingPresentation && !helping() && (Set.of("slider", "slider_box").contains(node.type())
                    || node.type().equals("edit_box") && !cookingSearchEditor(node)
                    || !Set.of("button", "toggle").contains(node.type()) && node.has("button_mappings")
                    && !NativeCookingNavigation.host(node)
                    && !cookingSearchEditor(node))) {
                throw new IllegalArgumentException("Unsupported native cooking control");
            }
            if (authoredController() && draw.enabled()) {
                for (NativeUiInput.Mapping mapping : NativeUiInput.parse(node.properties()).mappings()) {
                    if (mapping.source() == NativeUiInput.symbol("button.menu_ok")
                            && !supportsKeyboardInput(node, mapping)) {
                        throw new IllegalArgumentException("Unsupported native inventory keyboard action on " + node.name() + ": " + mapping.target());
                    }
                }
            }
            if (presentation instanceof NativeCookingPresentation cooking && !cooking.searchAvailable() && NativeUiInput.parse(node.properties()).mappings()
                    .stream().anyMatch(mapping -> mapping.target() == NativeUiInput.symbol("button.search_bar_clear"))) {
                throw new IllegalArgumentException("Native cooking search is unavailable");
            }
            String custom = node.string("renderer", "");
            if (custom.equals("progress_bar_renderer")) {
                NativeInventoryProgress.quads(draw.box(), draw.alpha(), 1.0F);
            }
        }
        // Flights compare the earlier snapshot with the current items. The first refresh has no
        // earlier snapshot and starts none.
        List<ItemStack> current = sceneSlots.stream().map(slot -> slot.getItem().copy()).toList();
        if (!previous.isEmpty()) {
            flights.update(previous, current, anchors(), clock.getAsLong());
        }
        previous = sceneSlots.stream().map(slot -> slot.getItem().copy()).toList();
        previousCarried = menu.getCarried().copy();
        previousPresentationRevision = presentation.revision();
        imageRevision = images.revision();
        // Once activated, the scope must stay a subset outside help; logical contents need a
        // subset scope at all times.
        if (activated && !helping() && !actionScope.subset()) {
            throw new IllegalArgumentException("Native inventory action scope changed");
        }
        if (logical != null && !actionScope.subset()) {
            throw new IllegalArgumentException("Logical native inventory needs a count-one action scope");
        }
        requireSubsetCursor();
        // The input state is initialized only after the draws and the scope exist.
        if (authoredController()) {
            nativeInput.initialize();
        }
    }

    /**
     * Only player presentations outside help use collection windows. It returns the presentation's
     * answer for the new windows, and refresh treats true as a reason for another pass.
     */
    private boolean updateWindows() {
        if (!(presentation instanceof NativePlayerPresentation player) || player.helping()) {
            return false;
        }
        NativeUiScene.Node focused = nativeInput.focused();
        if (windowRoot == root && windowFocus == focused) {
            return false;
        }
        windowRoot = root;
        windowFocus = focused;
        // Cached windows belong to one scene, so a new scene clears them.
        if (windowScene != scene) {
            windowScene = scene;
            windows.clear();
        }
        return player.windows(NativeUiCollectionWindow.visible(root, focused,
                node -> windows.computeIfAbsent(node, NativeUiCollectionWindow::from)));
    }

    private void refreshScene(List<ContainerUi.Slot> slots, long instant) {
        // The cooking selection is copied into the source state, checked against which sources
        // still hold bundles, and written back before the frame is resolved with it.
        retainSelectedSource();
        tooltipSources.refresh(source -> tooltipData(source) != null);
        publishSelectedSource();
        NativeInventorySourceState.Source source = tooltipSources.bundle();
        NativeInventoryItemPresentation.BundleTooltip bundle = tooltipData(source);
        // The cursor value uses the hold preview, and the view reports the bundle chosen above for
        // every source.
        NativeInventoryPresentation.Frame frame = presentation.resolve(menu.containerId, title.getString(),
                slots, NativeInventoryItemPresentation.values(cookingHold.cursor(menu.getCarried()), true, showTags), showTags,
                tooltipSources.view(current -> bundle, showTags));
        renderedBundle = bundle;
        JsonObject resolved = frame.scene();
        recipePreviews = frame.recipes();
        craftingPreview = frame.craftingPreview();
        recipeActions = frame.recipeActions();
        cookingUpdate = presentation instanceof NativeCookingPresentation cooking ? cooking.message().updateSequence() : -1L;
        // Without native actions the scope is the empty non-subset one.
        actionScope = nativeActions ? ContainerUi.actionScope(resolved, frame.containerSlots())
                : new ContainerUi.ActionScope(false, Set.of(), Set.of());
        if (nativeActions) {
            // Every slot the action scope names must carry hover text, or the scene is rejected.
            for (int slot : actionScope.referencedSlots()) {
                if (!slots.get(slot).presentation().containsKey("#hover_text")) {
                    throw new IllegalArgumentException("Unsupported native manual item description");
                }
            }
        }
        // helpView still holds the previous state here, so entering help shows as help on while
        // helpView is still off.
        boolean help = helping();
        boolean enteringHelp = help && !helpView;
        if (help) {
            NativeInventoryHelpText.resolve(resolved, this::nativeHelpKey);
        }
        scene = NativeUiScene.parse(resolved, RENDERERS).root();
        Map<NativeInventorySourceState.Source, Integer> sourceSlots = new HashMap<>();
        tooltipSlots(scene, sourceSlots);
        tooltipSlots = Map.copyOf(sourceSlots);
        tooltipRevision = tooltipSources.revision();
        if (helpView != help) {
            // Entering help stores the inventory lifecycle and its start time and gives help a
            // fresh input that copies the pointer. Leaving restores both, so the inventory
            // animations go on from where they were.
            if (help) {
                inventoryLifecycle = lifecycle;
                inventoryAnimationStarted = animationStarted;
                lifecycle = null;
                nativeInput = new NativeContainerInput(this::revealFocus);
                nativeInput.copyPointerFrom(inventoryInput);
            } else {
                lifecycle = inventoryLifecycle;
                animationStarted = inventoryAnimationStarted;
                nativeInput = inventoryInput;
            }
            helpView = help;
        }
        // A scene may close on player hurt only when native_hurt_policy is 1.
        if (scene.flag("close_on_player_hurt", false) && scene.number("native_hurt_policy", 0F) != 1F) {
            throw new IllegalArgumentException("Native player-hurt screen policy is unavailable");
        }
        // A new lifecycle starts its clock now and fires the entrance event at time 0; an existing
        // one keeps its clock and swaps in the new root.
        if (lifecycle == null) {
            animationStarted = instant;
            lifecycle = new NativeUiAnimationLifecycle(scene);
            lifecycle.animations().event(scene, "screen.entrance_push", 0L);
        } else {
            lifecycle.replaceRoot(scene, instant - animationStarted);
        }
        layout(instant - animationStarted, -1D, -1D);
        // On entering help, focus goes to the first drawn help topic that is already toggled on.
        if (enteringHelp) {
            draws.stream().map(draw -> draw.box().node()).filter(node -> node.has("help_topic")
                    && node.flag("toggle_state", false)).findFirst().ifPresent(nativeInput::focus);
        }
    }

    private long animationTime() {
        return clock.getAsLong() - animationStarted;
    }

    /**
     * Walks the whole tree and maps each present source to its inventory_slot. A slot outside
     * sceneSlots, or one source with two different slots, throws; repeating the same slot is
     * allowed.
     */
    private void tooltipSlots(NativeUiScene.Node node, Map<NativeInventorySourceState.Source, Integer> slots) {
        if (node.has("inventory_slot")) {
            NativeInventorySourceState.Source source = new NativeInventorySourceState.Source(node.string("collection", ""),
                    node.has("collection_index") ? node.get("collection_index").getAsBigDecimal().intValueExact() : -1);
            int slot = node.get("inventory_slot").getAsInt();
            if (source.present()) {
                if (slot < 0 || slot >= sceneSlots.size()) {
                    throw new IllegalArgumentException("Native tooltip slot is outside the menu");
                }
                Integer previous = slots.putIfAbsent(source, slot);
                if (previous != null && previous != slot) {
                    throw new IllegalArgumentException("Native tooltip source has conflicting slots");
                }
            }
        }
        node.children().forEach(child -> tooltipSlots(child, slots));
    }

    /**
     * Tries the exact source first; otherwise every equivalent source is checked and all must
     * agree on one slot. Returns null when nothing matches.
     */
    private Integer sourceSlot(NativeInventorySourceState.Source source) {
        Integer slot = tooltipSlots.get(source);
        if (slot == null) {
            for (Map.Entry<NativeInventorySourceState.Source, Integer> entry : tooltipSlots.entrySet()) {
                if (source.equivalent(entry.getKey())) {
                    if (slot != null && !slot.equals(entry.getValue())) {
                        throw new IllegalArgumentException("Native tooltip aliases have conflicting slots");
                    }
                    slot = entry.getValue();
                }
            }
        }
        return slot;
    }

    /**
     * The cursor source reads the carried stack. An unknown source gives null, which tooltipData
     * treats as having no bundle.
     */
    private ItemStack sourceItem(NativeInventorySourceState.Source source) {
        if (source.equals(NativeInventorySourceState.CURSOR)) {
            return menu.getCarried();
        }
        Integer slot = sourceSlot(source);
        return slot == null ? null : sceneSlots.get(slot).getItem();
    }

    /**
     * Returns null for absent or unmapped sources. The cell is selectable only when its scene
     * index is not 2, the slot is active and pickable, it holds 1 to 255 items, and the item has
     * no bundle data.
     */
    private NativeCookingSourceInput.Cell sourceCell(NativeInventorySourceState.Source source) {
        Integer index = source.present() ? sourceSlot(source) : null;
        if (index == null) {
            return null;
        }
        Slot slot = sceneSlots.get(index);
        ItemStack item = slot.getItem();
        return new NativeCookingSourceInput.Cell(index, item.getCount(),
                index != 2 && slot.isActive() && !item.isEmpty() && item.getCount() <= 255
                        && slot.mayPickup(minecraft.player) && tooltipData(item) == null);
    }

    private int inputMode() {
        return helping() ? 1 : inventoryInputMode;
    }

    private NativeInventoryItemPresentation.BundleTooltip tooltipData(NativeInventorySourceState.Source source) {
        return tooltipData(sourceItem(source));
    }

    /**
     * One-entry cache keyed on count plus item and components, so asking for two different items
     * in turn recomputes both times. A null item returns null without touching the cache.
     */
    private NativeInventoryItemPresentation.BundleTooltip tooltipData(ItemStack item) {
        if (item == null) {
            return null;
        }
        if (item.getCount() != tooltipItem.getCount()
                || !ItemStack.isSameItemSameComponents(item, tooltipItem)) {
            NativeInventoryItemPresentation.BundleTooltip data = NativeInventoryItemPresentation.bundleTooltip(item,
                    preview -> BedrockCreativeCatalog.toNative(preview, minecraft.level.registryAccess()));
            tooltipItem = item.copy();
            tooltipData = data;
        }
        return tooltipData;
    }

    /**
     * Fires scrollbar.active, and scrollbar.released as well on release, on the scroll target at
     * the current animation time. Nothing fires without a target or lifecycle.
     */
    private void scrollAnimation(boolean released) {
        NativeUiScene.Node target = scroll.animationTarget();
        if (target == null || lifecycle == null) {
            return;
        }
        long now = animationTime();
        lifecycle.animations().event(target, "scrollbar.active", now);
        if (released) {
            lifecycle.animations().event(target, "scrollbar.released", now);
        }
    }

    private void layout(final long now, final double pointerX, final double pointerY) {
        final NativeUiAnimations animations = lifecycle.animations();
        // The lifecycle advances before the solve, so positions and sizes reflect the given time.
        lifecycle.advance(now);
        if (authoredController()) {
            nativeInput.prepare(scene);
        }
        renderer.prepare(scene);
        cursorPlacement = false;
        // Selected cursor roots are found first because cursor() needs them to decide which
        // follows_cursor nodes stay hidden.
        selectedCursorRoots.clear();
        selectedCursorNodes(scene);
        vanillaCursor.clear();
        cursor(scene, false, false);
        final var cursor = new NativeUiCursorPlacement((float) this.pointerX, (float) this.pointerY, true);
        solver = new NativeUiLayout(renderer, animations);
        solvedScene = scene;
        solvedWidth = width;
        solvedHeight = height;
        // The placement callback puts selected cursor roots, and bundle tooltips with at least one
        // visible node that is not ignored, at the pointer, and records that such placement
        // happened.
        root = solver.layout(scene, width, height, scroll.offsets(scene), node -> {
            if (selectedCursorRoots.contains(node)) {
                cursorPlacement = true;
                return cursor;
            }
            if (node.string("renderer", "").equals("bundle_tooltip_renderer")
                && !node.children().stream().noneMatch(child -> child.flag("visible", true) && !child.flag("ignored", false))) {
                cursorPlacement = true;
                return cursor;
            }
            return null;
        });
        // Pending visual, moved and resized changes are drained, so the next partialLayout sees
        // only changes made after this full layout.
        nativeInput.takeVisualChanges();
        animations.takeMoved();
        animations.takeResized();
        structureRevision = animations.structureRevision();
        placed(now, pointerX, pointerY);
    }

    /**
     * Returns false, asking for a full layout, when the solver belongs to another scene or size,
     * when the structure changed, or when animate or restate cannot update. Otherwise it reuses
     * the solver: animate for layout changes, restate for visual changes, and reposition when only
     * the pointer moved.
     */
    private boolean partialLayout(
        final long now,
        final double pointerX,
        final double pointerY,
        final boolean layoutChanged,
        final boolean visualChanged
    ) {
        if (solver == null || solvedScene != scene || solvedWidth != width || solvedHeight != height) return false;
        final NativeUiAnimations animations = lifecycle.animations();
        if (layoutChanged && animations.structureRevision() != structureRevision) return false;
        if (authoredController()) nativeInput.prepare(scene);
        final var cursor = new NativeUiCursorPlacement((float) this.pointerX, (float) this.pointerY, true);
        var root = (NativeUiLayout.Box) null;
        if (layoutChanged && (root = solver.animate(animations.takeMoved(), animations.takeResized(), cursor)) == null) return false;
        if (visualChanged) {
            final var buttons = nativeInput.takeVisualChanges();
            if (buttons == null || (root = solver.restate(buttons, cursor)) == null) return false;
        }
        if (root == null) root = solver.reposition(cursor);
        this.root = root;
        placed(now, pointerX, pointerY);
        return true;
    }

    /**
     * Shared tail of full and partial layout: stores the pointer used, rebuilds draws, input
     * layout, geometry and search, drops the anchors, and records both revisions for the next
     * comparison.
     */
    private void placed(final long now, final double pointerX, final double pointerY) {
        final NativeUiAnimations animations = lifecycle.animations();
        layoutPointerX = this.pointerX;
        layoutPointerY = this.pointerY;
        draws = updateDraws(pointerX, pointerY, animations, now);
        if (authoredController()) nativeInput.layout(root, draws, width, height);
        updateGeometry();
        reconcileSearch();
        // Clearing anchorsRoot makes anchors() rebuild on its next use.
        anchorsRoot = null;
        layoutRevision = animations.layoutRevision();
        nativeInputRevision = nativeInput.visualRevision();
    }

    /**
     * Maps help placeholder names to the text of the player's current key bindings; unknown names
     * give null.
     */
    private String nativeHelpKey(final String name) {
        final var options = Minecraft.getInstance().options;
        final var key = switch (name) {
            case "_input_key.inventory" -> options.keyInventory;
            case "_input_key.forward" -> options.keyUp;
            case "_input_key.back" -> options.keyDown;
            case "_input_key.left" -> options.keyLeft;
            case "_input_key.right" -> options.keyRight;
            case "_input_key.jump" -> options.keyJump;
            case "_input_key.sneak" -> options.keyShift;
            case "_input_key.sprint" -> options.keySprint;
            case "_input_key.attack" -> options.keyAttack;
            case "_input_key.use" -> options.keyUse;
            case "_input_key.chat" -> options.keyChat;
            default -> null;
        };
        return key == null ? null : key.getTranslatedKeyMessage().getString();
    }

    /**
     * Only the owning screen with a scene can close on hurt; refreshScene has already rejected the
     * flag unless the hurt policy is 1.
     */
    @Override
    public boolean closeOnPlayerHurt() {
        return current() && scene != null && scene.flag("close_on_player_hurt", false);
    }

    /**
     * True once the exit animation was requested; most handlers then consume input and do nothing.
     */
    public boolean closing() {
        return lifecycle != null && lifecycle.exiting();
    }

    @Override
    public void onClose() {
        // Ignored when this screen no longer owns the menu, is already exiting, or has already
        // closed.
        if (!current() || closing() || exitFinished) return;
        // An open help view closes first, and the screen itself stays open.
        if (help() != null && help().close()) {
            refreshSafely();
            return;
        }
        try {
            if (sourceInput != null && inputMode() == 2) sourceInput.finish();
            finishDragInput();
            // When the lifecycle starts an exit animation, input state is torn down and the real
            // close waits for containerTick. A pending recipe press is ended with action value 2.
            if (lifecycle != null && lifecycle.requestExit(animationTime())) {
                setDragging(false);
                scroll.release();
                releaseSearch();
                setFocused(null);
                final var press = recipePress;
                recipePress = null;
                if (press != null) BedrockNativeCooking.action(owner, menu, press.recipe, press.mode, 2);
                capturedButtons.clear();
                nativeButtons.clear();
                pointerSources.clear();
                dropSources.clear();
                keyboardPressed = false;
                deactivate();
                return;
            }
        } catch (RuntimeException closeFailure) {
            fallback(closeFailure);
            return;
        }
        // Without an exit animation the screen closes at once.
        exitFinished = true;
        super.onClose();
    }

    /**
     * Nothing is drawn in help. When the hold previews the cursor, that preview is drawn centred
     * on the pointer, 8 being half of the 16-pixel item, instead of the carried stack.
     */
    @Override
    public void extractCarriedItem(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        if (helpView) return;
        if (cookingHold.previewsCursor()) {
            final var item = cookingHold.cursor(menu.getCarried());
            if (!item.isEmpty()) {
                graphics.item(item, mouseX - 8, mouseY - 8);
                graphics.itemDecorations(font, item, mouseX - 8, mouseY - 8, null);
            }
        } else {
            super.extractCarriedItem(graphics, mouseX, mouseY);
        }
    }

    /**
     * TERTIARY maps to BULK; the other two modes keep their names.
     */
    private static NativePlayerInventoryAction.Kind playerMode(final NativeCookingAction.Mode mode) {
        return switch (mode) {
            case PRIMARY -> NativePlayerInventoryAction.Kind.PRIMARY;
            case SECONDARY -> NativePlayerInventoryAction.Kind.SECONDARY;
            case TERTIARY -> NativePlayerInventoryAction.Kind.BULK;
        };
    }

    private boolean cookingSearchEditor(final NativeUiScene.Node node) {
        return presentation instanceof NativeCookingPresentation cooking
            && cooking.searchAvailable()
            && node.type().equals("edit_box")
            && NativeContainerGeometry.cookingSearchEditor(node);
    }

    /**
     * Sends an empty query first. Only if it was sent is the field emptied, under the sync flag so
     * the responder does not send it again.
     */
    private boolean clearSearch() {
        if (!searchQuery("")) return false;
        if (search != null) {
            synchronizingSearch = true;
            try {
                search.setValue("");
            } finally {
                synchronizingSearch = false;
            }
        }
        return true;
    }

    /**
     * A container text field comes first, then the player query; any other presentation is cast to
     * a cooking presentation.
     */
    private String searchQuery() {
        if (presentation instanceof NativeContainerPresentation container && container.textField() != null) {
            return container.textField().value();
        }
        return presentation instanceof NativePlayerPresentation player
            ? player.query()
            : ((NativeCookingPresentation) presentation).query();
    }

    /**
     * Returns false only when the cooking query could not be sent.
     */
    private boolean searchQuery(final String value) {
        if (presentation instanceof NativeContainerPresentation container && container.textField() != null) {
            container.textField().edit(value);
            return true;
        }
        if (presentation instanceof NativePlayerPresentation) {
            BedrockNativePlayerInventory.query(owner, menu, value);
            return true;
        }
        return BedrockNativeCooking.query(owner, menu, value);
    }

    /**
     * Runs after each placement. It finds the single edit_box among the draws, creates and
     * registers the EditBox once, copies bounds, length, visibility, enabled state and alpha onto
     * it, and brings its text in line with the query.
     */
    private void reconcileSearch() {
        if (!authoredController()
            && (!(presentation instanceof NativeContainerPresentation container) || container.textField() == null)) {
            return;
        }
        searchBox = null;
        for (final var draw : draws) {
            if (!draw.box().node().type().equals("edit_box")) continue;
            // A second edit box in one scene throws.
            if (searchBox != null) throw new IllegalArgumentException("Multiple native player search editors");
            searchBox = draw.box();
            if (search == null) {
                search = new EditBox(font, 0, 0, 1, 1, Component.empty());
                search.setBordered(false);
                search.setResponder(value -> {
                    if (!synchronizingSearch) searchQuery(value);
                });
            }
            if (!children().contains(search)) addWidget(search);
            final var bounds = draw.box().bounds();
            // setRectangle takes width and height before x and y; both sizes are at least 1.
            search.setRectangle(Math.max(1, Math.round(bounds.width())), Math.max(1, Math.round(bounds.height())), Math.round(bounds.x()), Math.round(bounds.y()));
            final int maximum = Math.round(draw.box().node().number("max_length", 0.0F));
            // max_length must lie in 1 to 8192; a missing value reads as 0 and throws.
            if (maximum <= 0 || maximum > 8192) throw new IllegalArgumentException("Invalid native search editor length");
            search.setMaxLength(maximum);
            search.visible = draw.box().visibleBounds().width() > 0 && draw.box().visibleBounds().height() > 0;
            search.active = draw.enabled();
            search.setEditable(draw.enabled());
            search.setAlpha(draw.alpha());
            if (!search.getValue().equals(searchQuery())) {
                synchronizingSearch = true;
                try {
                    search.setValue(searchQuery());
                } finally {
                    synchronizingSearch = false;
                }
            }
        }
        // A scene without an edit box hides the field, which then releases search input on the
        // next line.
        if (search != null && searchBox == null) search.visible = false;
        if (searchInput && (!search.visible || !search.active)) releaseSearch();
        synchronizeSearchInput();
    }

    /**
     * Typing while the search is hovered focuses it, so the character goes straight into the
     * field; otherwise vanilla handles it.
     */
    @Override
    public boolean charTyped(final CharacterEvent event) {
        if (closing()) return true;
        if (!current()) return false;
        if (!searchInput && !searchHovered()) return super.charTyped(event);
        focusSearch();
        return search.charTyped(event);
    }

    /**
     * Folds toggle changes into one InventoryOptions value and sends it once if it differs from
     * the start. It also handles bundle tooltip hiding, tapped bundle items, host actions, hover
     * selection, search clearing and search focus, and returns whether any event was handled.
     */
    private boolean playerEvents(
        final NativePlayerPresentation player,
        final NativeContainerInput.Result result
    ) {
        final PlayerInventoryUi.State state = player.state();
        var options = new InventoryOptions(
            state.leftTab(),
            state.rightTab(),
            state.filtering(),
            state.inventoryLayout(),
            state.craftingLayout()
        );
        final var initial = options;
        var handled = false;
        for (final var event : result.events()) {
            // Only events in phase 0 or 1 are considered.
            if (event.button() != null && event.button().phase() != 0 && event.button().phase() != 1) continue;
            if (event.change() != null) {
                final var change = event.change();
                final String group = event.node().string("toggle_name", "");
                // The change's group must be the symbol of the node's toggle_name; a mismatch
                // throws.
                if (change.group() != NativeUiInput.symbol(group)) throw new IllegalArgumentException("Mismatched player preference group");
                // Changes apply only while the player presentation is idle, but count as handled
                // either way.
                if (player.idle()) switch (group) {
                    case "navigation_tab" -> options = new InventoryOptions(
                        change.index(),
                        options.rightTab(),
                        options.filtering(),
                        options.inventoryLayout(),
                        options.craftingLayout()
                    );
                    case "toggle.enableFiltering" -> options = new InventoryOptions(
                        options.leftTab(),
                        options.rightTab(),
                        change.checked(),
                        options.inventoryLayout(),
                        options.craftingLayout()
                    );
                    // Layout changes need an empty cursor. The workbench state decides whether the
                    // crafting layout or the inventory layout changes.
                    case "layout_toggle" -> {
                        if (menu.getCarried().isEmpty()) options = new InventoryOptions(
                            options.leftTab(),
                            options.rightTab(),
                            options.filtering(),
                            state.workbench() ? options.inventoryLayout() : change.index(),
                            state.workbench() ? change.index() : options.craftingLayout()
                        );
                    }
                    default -> throw new IllegalArgumentException("Unknown native player preference");
                }
                handled = true;
            } else if (event.button() != null
                && event.button().transition()
                && event.button().target() == NativeUiInput.symbol("button.hide_bundle_tooltip")) {
                handled = tooltipSources.hide() || handled;
            } else if (event.button() != null
                && event.button().pressed()
                && event.button().previous() != 1
                && event.button().target() == NativeUiInput.symbol("button.tapped_bundle_item_icon")
                && event.collection().equals("bundle_items")) {
                // In source mode 1, tapping a bundle item is unsupported and falls back.
                if (tooltipSources.mode() == 1) fallback(new IllegalArgumentException("Retained bundle detail input is not supported"));
                handled = true;
            } else if (event.button() != null
                && event.button().transition()
                && playerUnsupportedHostAction(event.button().target())) {
                // Host actions fall back only with a carried item; with an empty cursor they are
                // just consumed.
                if (!menu.getCarried().isEmpty()) fallback(new IllegalArgumentException("Native inventory host action is not supported"));
                handled = true;
            } else if (event.button() != null && event.button().target() == NativeUiInput.symbol("button.container_slot_hovered")) {
                if (event.button().pressed()) player.select(event.collection(), event.collectionIndex());
                else player.deselect(event.collection(), event.collectionIndex());
            } else if (event.button() != null && event.button().transition() && event.button().target() == NativeUiInput.symbol("button.search_bar_clear")) {
                BedrockNativePlayerInventory.query(owner, menu, "");
                handled = true;
            } else if (event.button() != null
                && event.button().pressed()
                && search != null
                && event.node().type().equals("edit_box")
                && event.button().target() == NativeUiInput.symbol("button.search_bar_selected")) {
                if (event.button().handleSelect()) {
                    focusSearch();
                    handled = true;
                } else if (event.button().handleDeselect()) {
                    setFocused(null);
                }
            }
        }
        if (!options.equals(initial)) BedrockNativePlayerInventory.preferences(owner, menu, options);
        return handled;
    }

    /**
     * Rebuilds geometry unless the old one can serve the new draws. The command set names the
     * buttons that count as commands for each kind, the old geometry is passed in, and coverage is
     * checked after every rebuild.
     */
    private void updateGeometry() {
        if (geometry != null && geometry.reusableFor(draws)) return;
        geometry = new NativeContainerGeometry(
            draws,
            sceneSlots.size(),
            recipeActions,
            presentation instanceof NativeCookingPresentation && !helping(),
            presentation instanceof NativePlayerPresentation || helping(),
            help() != null,
            crafter() ? Set.copyOf(CRAFTER_SLOT_BUTTONS)
                : stonecutter()
                ? Set.of(STONE_SELECT, "button.container_slot_hovered")
                : loom()
                    ? Set.of(PATTERN_SELECT, "button.container_slot_hovered")
                    : enchanting()
                        ? Set.of(ENCHANT_SELECT)
                        : beacon() ? Set.of(BEACON_PRESS) : Set.of(),
            geometry
        );
        requireCoverage();
    }

    /**
     * Player and help views skip coverage. A subset scope needs only its scoped slots covered and
     * its mappings checked; otherwise every scene slot must be covered, one fewer for a crafter.
     */
    private void requireCoverage() {
        if (presentation instanceof NativePlayerPresentation || helping()) return;
        if (presentation instanceof NativeCookingPresentation cooking
            && geometry.hasLayoutPreferences()
            && cooking.forcedRecipeBookLayout()) {
            throw new IllegalArgumentException("Forced native recipe-book layout controls are unsupported");
        }
        if (geometry.hasPreferences() && !BedrockFurnacePreferences.available(owner.getConnection())) throw new IllegalStateException("Native cooking preferences are unavailable");
        if (actionScope.subset()) {
            geometry.requireAuthoredCoverage(actionScope.slots(), sceneSlots.size());
            requireSubsetMappings();
        } else {
            geometry.requireComplete(sceneSlots.size() - (crafter() ? 1 : 0));
        }
    }

    /**
     * Outside help, a subset scope cannot hold a carried item.
     */
    private void requireSubsetCursor() {
        if (actionScope.subset() && !helping() && !menu.getCarried().isEmpty()) {
            throw new IllegalArgumentException("Native count-one scope cannot own a carried item");
        }
    }

    /**
     * In subset mode, slot nodes may not map cursor drops. inventory_actions may only target
     * container_slot_hovered, or container_auto_place_one as a pressed mapping from menu_select or
     * menu_ok.
     */
    private void requireSubsetMappings() {
        for (NativeUiPresentation.Draw draw : draws) {
            if (draw.box().node().has("inventory_slot") && NativeUiInput.parse(draw.box().node().properties())
                    .mappings().stream()
                    .anyMatch(mapping -> NativeContainerInput.cursorDropButton(mapping.target()) >= 0))
                throw new IllegalArgumentException("Native subset slot cursor drops are unavailable");
            if (!draw.box().node().has("inventory_actions")) continue;
            for (JsonElement value : draw.box().node().properties().getAsJsonArray("inventory_actions") ) {
                var mapping = value.getAsJsonObject();
                String target = mapping.get("to_button_id").getAsString();
                if (target.equals("button.container_slot_hovered") || target.equals("button.container_auto_place_one")
                        && mapping.get("mapping_type").getAsString().equals("pressed")
                        && Set.of("button.menu_select", "button.menu_ok")
                        .contains(mapping.get("from_button_id").getAsString())) continue;
                throw new IllegalArgumentException("Unsupported native subset input mapping");
            }
        }
    }

    /**
     * Only the owning screen with native actions and a subset scope activates. The tick counter
     * restarts, and ACTIVATE goes out with slot -1.
     */
    void activate() {
        if (!current() || !actionScope.subset() || !nativeActions) return;
        activationPending = true;
        activationTicks = 0;
        send(NativeContainerAction.Mode.ACTIVATE, -1);
    }

    /**
     * Statuses from another listener, menu or sequence, or arriving with nothing pending, are
     * ignored; a rejection falls back.
     */
    void activationResult(ClientPacketListener owner, NativeContainerStatus status) {
        if (owner != this.owner || !current() || !activationPending || status.menuId() != menu.containerId
                || status.sequence() != sequence) return;
        if (status.accepted()) {
            activationPending = false;
            activated = true;
            return;
        }
        fallback(new IllegalArgumentException("Server rejected native inventory action scope"));
    }

    /**
     * Each native action carries the container id, the sequence and the menu state id at the
     * moment of sending.
     */
    private void send(NativeContainerAction.Mode mode, int slot) {
        if (!current()) return;
        ClientPlayNetworking.send(new NativeContainerActionPayload(new NativeContainerAction(
                menu.containerId, sequence, menu.getStateId(), mode, slot)));
    }

    /**
     * The flags clear in finally, so a failing send still leaves the screen deactivated.
     */
    private void deactivate() {
        try {
            if (activated || activationPending) send(NativeContainerAction.Mode.DEACTIVATE, -1);
        } finally {
            activated = activationPending = false;
        }
    }

    /** Reads the server's `showTags` game rule, or null when it is unavailable. */
    private Boolean showTags() {
        if (!(owner.getConnection() instanceof IConnection connection)) return null;
        UserConnection user = connection.viaFabricPlus$getUserConnection();
        var rules = user == null ? null : user.get(GameRulesStorage.class);
        Object value = rules == null ? null : rules.getGameRule("showTags");
        return value instanceof Boolean rule ? rule : null;
    }

    @Override
    protected void containerTick() {
        // The vanilla enchanting screen's book is ticked so enchantingBook reads fresh open and
        // flip values.
        if (enchanting() && ordinary instanceof EnchantmentScreen book) book.tickBook();
        // Losing the menu makes authored screens fall back; other screens just stop ticking.
        if (!current()) {
            if (authoredController()) fallback(new IllegalStateException("Native cooking presentation retired"));
            return;
        }
        // While exiting, only the animation advances, and an error falls back.
        if (closing()) {
            try {
                lifecycle.advance(animationTime());
                // Close for real once the exit animations have finished.
                if (!exitFinished && lifecycle.exitComplete() && minecraft.gui.screen() == this) {
                    exitFinished = true;
                    super.onClose();
                }
            } catch (RuntimeException error) {
                fallback(error);
            }
            return;
        }
        // 100 ticks with no status end in fallback.
        if (activationPending && ++activationTicks >= 100) {
            fallback(new IllegalStateException("Native inventory activation timed out"));
            return;
        }
        // A preference change still unconfirmed after 10_000_000_000 clock units, ten seconds with
        // the nanosecond clock, falls back.
        if (waitingForPreference()
                && clock.getAsLong() - preferenceChange.sentAt >= 10_000_000_000L) {
            fallback(new IllegalStateException("Native cooking preference update timed out"));
            return;
        }
        if (geometry != null && geometry.hasPreferences()
                && !BedrockFurnacePreferences.available(owner.getConnection())) {
            fallback(new IllegalStateException("Native cooking preferences are unavailable"));
            return;
        }
        if (stale()) refreshSafely();
    }

    /**
     * Player presentations outside help also pass the selected cell and its revision.
     */
    private List<NativeUiPresentation.Draw> updateDraws(
            double x, double y, NativeUiAnimations animations, long now) {
        return presentation instanceof NativePlayerPresentation player && !helping()
                ? presentationDraws.update(root, x, y, animations, nativeInput, now,
                player::selectedCell, player.selectionRevision())
                : presentationDraws.update(root, x, y, animations, nativeInput, now);
    }

    /**
     * Reports a change when the presentation revision, slot count, carried stack, any slot stack,
     * beacon data, showTags rule or image revision differs from the last refresh. The slot loop
     * stops at the first difference.
     */
    private boolean stale() {
        boolean changed = presentation.revision() != previousPresentationRevision
                || previous.size() != sceneSlots.size()
                || !ItemStack.matches(previousCarried, menu.getCarried());
        for (int i = 0; !changed && i < previous.size(); i++)
            changed = !ItemStack.matches(previous.get(i), sceneSlots.get(i).getItem());
        if (!changed && beacon() && menu instanceof BeaconMenu beacon
                && presentation instanceof NativeContainerPresentation container)
            changed = !container.data().equals(beaconData(beacon));
        return changed || !Objects.equals(showTags, showTags())
                || images.revision() != imageRevision;
    }

    private void refreshSafely() {
        try { refresh(); } catch (RuntimeException error) { fallback(error); }
    }

    /**
     * Inactive slots are never reported as hovered.
     */
    public Slot nativeHoveredSlot(double x, double y) {
        if (!current() || closing() || geometry == null) return null;
        var index = geometry.hovered(x, y);
        return index >= 0 && sceneSlots.get(index).isActive() ? sceneSlots.get(index) : null;
    }

    public boolean nativeIsHovering(Slot slot, double x, double y) {
        int index = sceneIndex(slot);
        return index >= 0 && current() && !closing() && geometry != null && geometry.contains(index, x, y);
    }

    /**
     * Logical slots keep their own index. Player slot J + k maps to logical.size() + k, and Java
     * chest slots map to -1. Example with J = 27 and 30 logical slots: menu slot 32 becomes scene
     * slot 35.
     */
    private int sceneIndex(Slot slot) {
        // Java player inventory slots follow the logical contents in the scene.
        if (logical != null && !(slot instanceof NativeLogicalContents.LogicalSlot))
            return slot.index >= logicalJavaSlots && slot.index < logicalJavaSlots + 36 ? logical.size() + slot.index - logicalJavaSlots : -1;
        return slot.index;
    }

    @Override
    public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        if (!current() || geometry == null) return;
        // The frame position is stored so cursor-following nodes are placed at it.
        pointerX = mouseX;
        pointerY = mouseY;
        try {
        // Holds and source input advance first, since they can change the presentation and force a
        // refresh before drawing.
        advanceCookingInput();
        advanceSourceInput(mouseX, mouseY);
        tooltipSources.frame(clock.getAsLong());
        // Source state is checked before and after the lifecycle step, because retired popups can
        // change it in between.
        if (tooltipSources.revision() != tooltipRevision) refresh();
        long now = animationTime();
        lifecycle.advance(now);
        // Drop tooltip details owned by popups whose factory was retired.
        for (var retired : lifecycle.drainRetiredFactories())
            if (retired.name().equals("popup_tip_text"))
                tooltipSources.retireDetails(retired.get("factory_instance_id")
                        .getAsBigDecimal().longValueExact());
        if (tooltipSources.revision() != tooltipRevision) refresh();
        boolean layoutChanged = lifecycle.animations().layoutRevision() != layoutRevision;
        boolean visualChanged = nativeInput.visualRevision() != nativeInputRevision;
        // A new layout is needed for layout or visual changes, or for any pointer move while
        // something follows the cursor. A partial layout is tried first, and a full one runs when
        // it declines.
        if ((layoutChanged || visualChanged || cursorPlacement && (pointerX != layoutPointerX || pointerY != layoutPointerY))
                && !partialLayout(now, mouseX, mouseY, layoutChanged, visualChanged)) layout(now, mouseX, mouseY);
        if (!closing() && updateWindows()) refresh();
        List<NativeUiPresentation.Draw> previousDraws = draws;
        draws = updateDraws(mouseX, mouseY, lifecycle.animations(), now);
        // Compared by reference: an unchanged list keeps the current geometry.
        if (draws != previousDraws) {
            if (authoredController()) nativeInput.layout(root, draws, width, height);
            updateGeometry();
        }
        // Authored screens fill the bundle cache for the hovered item; others pass it to
        // requireTooltip.
        hoveredSlot = closing() ? null : nativeHoveredSlot(mouseX, mouseY);
        if (hoveredSlot != null)
            if (authoredController()) tooltipData(hoveredSlot.getItem());
            else NativeInventoryItemPresentation.requireTooltip(hoveredSlot.getItem());
        previews.clear();
        float layer = Float.NaN;
        int stratumDraws = 0;
        for (var draw : draws) {
            var box = draw.box();
            // Nodes under the vanilla cursor are skipped, except progress bars while the hold is
            // selecting.
            if (vanillaCursor.contains(box.node())
                    && !(cookingHold.selecting() && box.node().string("renderer", "")
                    .equals("progress_bar_renderer"))) continue;
            // Invisible or empty boxes are skipped before they count toward a stratum.
            if (draw.alpha() <= 0f || box.visibleBounds().width() <= 0f
                    || box.visibleBounds().height() <= 0f) continue;
            // Start a new stratum per layer and after every 32 draws.
            if (layer != box.layer() || stratumDraws >= MAX_STRATUM_DRAWS) {
                graphics.nextStratum();
                layer = box.layer();
                stratumDraws = 0;
            }
            stratumDraws++;
            var clip = box.clip();
            // Each box's clip is enabled here and disabled in finally, so one failing draw cannot
            // leave a scissor behind.
            NativeUiScissor.enable(graphics, clip);
            try {
            String custom = box.node().string("renderer", "");
            String countSource = box.node().string("inventory_count", "");
            // Dispatch order: count labels first, cursor counts skipped, then custom renderers by
            // name and type, and everything else to the generic renderer with the search field
            // drawn over its box. The equipment preview reads menu slot 3, so menus with three
            // slots or fewer use the generic renderer instead.
            if (countSource.equals("slot") || countSource.equals("bundle") || countSource.equals("selected")) count(graphics, box, draw.alpha());
            else if (countSource.equals("cursor")) { }
            else if (custom.equals("inventory_item_renderer")) item(graphics, box, mouseX, mouseY, draw.alpha());
            else if (custom.equals("progress_bar_renderer")) progress(graphics, box, draw.alpha());
            else if (custom.equals("flying_item_renderer") && box.node() == flightOwner()) flying(graphics, draw.alpha());
            else if (box.node().type().equals("custom")
                    && (custom.equals("live_horse_renderer") || custom.equals("live_player_renderer")))
                renderer.portrait(graphics, box, mouseX, mouseY, delta, draw.alpha());
            else if (box.node().type().equals("custom") && custom.equals("enchanting_book_renderer"))
                enchantingBook(graphics, box);
            else if (box.node().type().equals("custom") && custom.equals(BANNER_PATTERN_RENDERER))
                bannerPattern(graphics, box);
            else if (box.node().type().equals("custom") && custom.equals(NativeEquipmentPreview.RENDERER)
                    && menu.slots.size() > 3) equipmentPreview.draw(
                            graphics, box, menu.getSlot(3).getItem());
            else {
                renderer.draw(graphics, draw, lifecycle.animations());
                if (search != null && searchBox != null && box.node() == searchBox.node())
                    search.extractRenderState(graphics, mouseX, mouseY, delta);
            }
            } finally {
                graphics.disableScissor();
            }
        }
        } catch (RuntimeException error) {
            fallback(error);
        }
    }

    /**
     * Draw priority: selected image, stone option, bundle cell, skip for cursor nodes, recipe
     * preview, legacy item, held preview, crafting ghost, and last the real slot. Each branch
     * scales the box to 16 units so the item fills it.
     */
    private void item(GuiGraphicsExtractor graphics, NativeUiLayout.Box box, int mouseX, int mouseY, float alpha) {
        if (box.node().has("inventory_selected_slot")) {
            ItemStack stack = selectedItem(box.node());
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(box.bounds().x(), box.bounds().y());
                graphics.pose().scale(box.bounds().width() / 16.0F, box.bounds().height() / 16.0F);
                NativeInventoryItemStyle.extract((IBedrockGuiItemStyle) graphics, NativeInventoryItemStyle.from(box.node(), alpha), () -> graphics.item(stack, 0, 0));
            } finally {
                graphics.pose().popMatrix();
            }
            return;
        }
        if (box.node().has("option_slot")) {
            ItemStack stack = stoneOptions.get(box.node().get("option_slot").getAsInt());
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(box.bounds().x(), box.bounds().y());
                graphics.pose().scale(box.bounds().width() / 16.0F, box.bounds().height() / 16.0F);
                NativeInventoryItemStyle.extract((IBedrockGuiItemStyle) graphics, NativeInventoryItemStyle.from(box.node(), alpha), () -> graphics.item(stack, 0, 0));
            } finally {
                graphics.pose().popMatrix();
            }
            return;
        }
        if (box.node().has("bundle_slot")) {
            ItemStack stack = bundleItem(box.node());
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(box.bounds().x(), box.bounds().y());
                graphics.pose().scale(box.bounds().width() / 16.0F, box.bounds().height() / 16.0F);
                NativeInventoryItemStyle.extract((IBedrockGuiItemStyle) graphics, NativeInventoryItemStyle.from(box.node(), alpha), () -> graphics.item(stack, 0, 0));
            } finally {
                graphics.pose().popMatrix();
            }
            return;
        }
        if (box.node().flag("inventory_cursor", false)) return;

        if (box.node().has("recipe_id")) {
            ItemStack stack = recipePreviews.get(box.node().get("recipe_id").getAsInt());
            if (stack == null) throw new IllegalArgumentException("Recipe item has no authoritative preview");
            // The tooltip requirement applies only while the pointer is over this box.
            if (box.visibleBounds().contains(mouseX, mouseY)) NativeInventoryItemPresentation.requireTooltip(stack);
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(box.bounds().x(), box.bounds().y());
                graphics.pose().scale(box.bounds().width() / 16.0F, box.bounds().height() / 16.0F);
                NativeInventoryItemStyle.extract((IBedrockGuiItemStyle) graphics, NativeInventoryItemStyle.from(box.node(), alpha), () -> graphics.item(stack, 0, 0));
            } finally {
                graphics.pose().popMatrix();
            }
            return;
        }
        ItemStack legacy = legacyItem(box.node());
        if (legacy != null) {
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(box.bounds().x(), box.bounds().y());
                graphics.pose().scale(box.bounds().width() / 16.0F, box.bounds().height() / 16.0F);
                NativeInventoryItemStyle.extract((IBedrockGuiItemStyle) graphics, NativeInventoryItemStyle.from(box.node(), alpha), () -> graphics.item(legacy, 0, 0));
            } finally {
                graphics.pose().popMatrix();
            }
            return;
        }
        if (!box.node().has("inventory_slot")) throw new IllegalArgumentException("Inventory item has no actual slot");
        int sceneIndex = box.node().get("inventory_slot").getAsInt();
        Slot slot = sceneSlots.get(sceneIndex);
        ItemStack heldPreview = cookingHold.preview(sceneIndex, slot.getItem());
        // Reference comparison: the hold gives back the same object when it has no preview for
        // this slot.
        if (heldPreview != slot.getItem()) {
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(box.bounds().x(), box.bounds().y());
                graphics.pose().scale(box.bounds().width() / 16.0F, box.bounds().height() / 16.0F);
                NativeInventoryItemStyle.extract((IBedrockGuiItemStyle) graphics, NativeInventoryItemStyle.from(box.node(), alpha), () -> graphics.item(heldPreview, 0, 0));
                // The preview is stored without count text, so the count label matches the drawn
                // stack.
                previews.put(sceneIndex, new Preview(heldPreview, null));
            } finally {
                graphics.pose().popMatrix();
            }
            return;
        }
        ItemStack ghost = craftingGhost(slot);
        if (!ghost.isEmpty()) {
            if (box.visibleBounds().contains(mouseX, mouseY)) NativeInventoryItemPresentation.requireTooltip(ghost);
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(box.bounds().x(), box.bounds().y());
                graphics.pose().scale(box.bounds().width() / 16.0F, box.bounds().height() / 16.0F);
                NativeInventoryItemStyle.extract((IBedrockGuiItemStyle) graphics, NativeInventoryItemStyle.from(box.node(), alpha), () -> graphics.item(ghost, 0, 0));
                previews.put(sceneIndex, new Preview(ghost.copy(), null));
            } finally {
                graphics.pose().popMatrix();
            }
            return;
        }
        drawingSlot = slot;
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(box.bounds().x(), box.bounds().y());
            graphics.pose().scale(box.bounds().width() / 16.0F, box.bounds().height() / 16.0F);
            // The vanilla slot draw works at slot.x and slot.y; moving back by those puts it at
            // the box origin.
            graphics.pose().translate(-slot.x, -slot.y);
            NativeInventoryItemStyle.extract((IBedrockGuiItemStyle) graphics, NativeInventoryItemStyle.from(box.node(), alpha), () -> super.extractSlot(graphics, slot, mouseX, mouseY));
        } finally {
            graphics.pose().popMatrix();
            drawingSlot = null;
        }
    }
    /**
     * Stores the count text drawn for the slot item() is drawing; calls outside that window are
     * ignored.
     */
    public void nativeDecorations(ItemStack stack, String count) {
        if (drawingSlot != null) previews.put(sceneIndex(drawingSlot), new Preview(stack.copy(), count));
    }
    /**
     * Priority: a crafting ghost in an empty hovered slot, authored hover text, a stonecutter
     * option, an enchant row, and last the vanilla tooltip unless the scene draws its own hover
     * text for that slot.
     */
    @Override protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // craftingPreview is keyed by slot.index here, as in craftingGhost.
        ItemStack ghost = hoveredSlot != null && !hoveredSlot.hasItem() ? craftingPreview.get(hoveredSlot.index) : null;
        if (ghost != null && !isQuickCrafting && !closing()) {
            NativeInventoryItemPresentation.requireTooltip(ghost);
            graphics.setTooltipForNextFrame(font, ghost, mouseX, mouseY);
            return;
        }
        NativeUiScene.Node authored = current() && !closing() ? NativeUiPresentation.hoverText(draws) : null;
        ItemStack option = authored == null && current() && !closing() ? hoveredStoneOption(mouseX, mouseY) : null;
        if (authored != null) graphics.setTooltipForNextFrame(font, NativeUiText.hoverTextLines(font, authored, width), mouseX, mouseY);
        else if (option != null && !option.isEmpty()) graphics.setTooltipForNextFrame(font, option, mouseX, mouseY);
        else if (enchanting() && menu instanceof EnchantmentMenu enchanting && hoveredEnchantRow(mouseX, mouseY) >= 0) {
            List<Component> lines = enchantTooltip(enchanting, hoveredEnchantRow(mouseX, mouseY));
            if (!lines.isEmpty()) graphics.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
        } else if (hoveredSlot == null || !ownsHoverText(scene, sceneIndex(hoveredSlot))) super.extractTooltip(graphics, mouseX, mouseY);
    }

    /**
     * The topmost visible option cell under the pointer decides. Outside a stonecutter, or with an
     * index out of range, it gives null and no lower cell is tried.
     */
    private ItemStack hoveredStoneOption(int mouseX, int mouseY) {
        for (NativeUiPresentation.Draw draw : draws.reversed()) {
            NativeUiScene.Node node = draw.box().node();
            if (node.has("option_slot") && draw.alpha() > 0.0F && draw.box().visibleBounds().contains(mouseX, mouseY)) {
                int index = node.get("option_slot").getAsInt();
                return stonecutter() && index >= 0 && index < stoneOptions.size() ? stoneOptions.get(index) : null;
            }
        }
        return null;
    }

    /**
     * Depth-first search for a hover_text_renderer custom node bound to this scene slot; a
     * negative slot never matches.
     */
    private static boolean ownsHoverText(NativeUiScene.Node node, int slot) {
        if (node == null || slot < 0) return false;
        if (node.type().equals("custom") && node.string("renderer", "").equals("hover_text_renderer")
            && node.has("inventory_slot") && node.get("inventory_slot").getAsInt() == slot) return true;
        for (NativeUiScene.Node child : node.children()) if (ownsHoverText(child, slot)) return true;
        return false;
    }

    /**
     * Ghosts show only in empty slots, and not in slots the running quick craft covers.
     */
    private ItemStack craftingGhost(Slot slot) {
        ItemStack ghost = craftingPreview.get(slot.index);
        return ghost != null && !slot.hasItem() && (!isQuickCrafting || !quickCraftSlots.contains(slot)) ? ghost : ItemStack.EMPTY;
    }

    /**
     * Prefers what item() drew this frame; otherwise the ghost or the hold preview, the same
     * choice item() would make.
     */
    private Preview displayPreview(int index) {
        Preview rendered = previews.get(index);
        if (rendered != null) return rendered;
        Slot slot = sceneSlots.get(index);
        ItemStack ghost = craftingGhost(slot);
        return new Preview(ghost.isEmpty() ? cookingHold.preview(index, slot.getItem()) : ghost, null);
    }

    /**
     * Counts come from the bundle cell, the selected image, or the slot's displayed preview; empty
     * count text draws nothing.
     */
    private void count(GuiGraphicsExtractor graphics, NativeUiLayout.Box box, float alpha) {
        Preview preview = box.node().string("inventory_count", "").equals("bundle") ? new Preview(bundleItem(box.node()), null)
            : box.node().string("inventory_count", "").equals("selected") ? new Preview(selectedItem(box.node()), null)
            : displayPreview(box.node().get("inventory_slot").getAsInt());
        String count = NativeInventoryItemPresentation.countText(preview.stack.getCount(), preview.count);
        if (count.isEmpty()) return;
        renderer.label(graphics, box, alpha, renderer.styled(box.node(), Component.literal(count)));
    }

    private ItemStack bundleItem(NativeUiScene.Node node) {
        if (renderedBundle == null) throw new IllegalArgumentException("Native bundle preview has no retained source");
        return renderedBundle.item(node);
    }

    /**
     * Returns a copy, and throws when the node's slot differs from the snapshot's slot.
     */
    private ItemStack selectedItem(NativeUiScene.Node node) {
        if (selectedPreview == null || node.get("inventory_selected_slot").getAsInt() != selectedPreview.slot) {
            throw new IllegalArgumentException("Selected item image has no current source snapshot");
        }
        return selectedPreview.stack.copy();
    }
    /**
     * Durability bars take their values from the displayed stack: visible when damaged, total
     * equal to max damage, current equal to what remains. Example: max 250 with 50 damage shows
     * 200 of 250. The properties are copied so the scene node is left as it was.
     */
    private void progress(GuiGraphicsExtractor graphics, NativeUiLayout.Box box, float alpha) {
        NativeUiLayout.Box progress = box;
        com.google.gson.JsonObject bag = box.node().properties().getAsJsonObject("property_bag");
        if (bag != null && bag.has("is_durability") && bag.get("is_durability").getAsBoolean() && box.node().has("inventory_slot")) {
            Preview preview = displayPreview(box.node().get("inventory_slot").getAsInt());
            com.google.gson.JsonObject props = box.node().properties().deepCopy();
            props.addProperty("touch_progress_bar_visible", preview.stack.isDamageableItem() && preview.stack.isDamaged());
            props.addProperty("progress_bar_total_amount", preview.stack.getMaxDamage());
            props.addProperty("progress_bar_current_amount", preview.stack.getMaxDamage() - preview.stack.getDamageValue());
            NativeUiScene.Node node = new NativeUiScene.Node(box.node().name(), box.node().type(), props, box.node().children(), box.node().action());
            progress = new NativeUiLayout.Box(node, box.bounds(), box.clip(), box.content(), box.scrollViewport(), box.layer(), box.children());
        }
        // Each quad is a unit square fill scaled to its bounds.
        for (NativeInventoryProgress.Quad quad : NativeInventoryProgress.quads(progress, alpha, minecraft.getWindow().getGuiScale())) {
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(quad.bounds().x(), quad.bounds().y());
                graphics.pose().scale(quad.bounds().width(), quad.bounds().height());
                graphics.fill(0, 0, 1, 1, quad.color().argb());
            } finally { graphics.pose().popMatrix();
            }
        }
    }
    /**
     * Draws every active flight at its own position and scale with the box's alpha.
     */
    private void flying(GuiGraphicsExtractor graphics, float alpha) {
        for (NativeInventoryFlights.Frame frame : flights.frames(clock.getAsLong())) {
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(frame.x(), frame.y());
                graphics.pose().scale(frame.scale(), frame.scale());
                NativeInventoryItemStyle.extract((IBedrockGuiItemStyle) graphics, new NativeInventoryItemStyle(alpha, 1.0F), () -> graphics.item(frame.stack(), 0, 0));
            } finally { graphics.pose().popMatrix();
            }
        }
    }

    /**
     * Post-order walk: a node counts as selected when it or any descendant has
     * inventory_selected_slot, and a selected follows_cursor node becomes a root. Returns whether
     * the subtree had one.
     */
    private boolean selectedCursorNodes(NativeUiScene.Node node) {
        boolean selected = node.has("inventory_selected_slot");
        for (NativeUiScene.Node child : node.children()) selected |= selectedCursorNodes(child);
        if (selected && node.flag("follows_cursor", false)) selectedCursorRoots.add(node);
        return selected;
    }

    /**
     * Marks every node at or below a follows_cursor node as vanilla cursor, except inside selected
     * cursor roots.
     */
    private void cursor(NativeUiScene.Node node, boolean inherited, boolean selectedParent) {
        boolean cursor = inherited || node.flag("follows_cursor", false);
        boolean selected = selectedParent || selectedCursorRoots.contains(node);
        if (cursor && !selected) vanillaCursor.add(node);
        for (NativeUiScene.Node child : node.children()) cursor(child, cursor, selected);
    }

    /**
     * Cached per root; a new root rebuilds both the anchors and the flight owner.
     */
    private Map<Integer, NativeInventoryFlights.Anchor> anchors() {
        if (anchorsRoot != root) {
            anchors.clear();
            flightOwner = null;
            if (root != null) anchors(root);
            anchorsRoot = root;
        }
        return anchors;
    }

    private NativeUiScene.Node flightOwner() {
        anchors();
        return flightOwner;
    }

    /**
     * putIfAbsent keeps the first box found for each slot in depth-first order; boxes with zero
     * size are skipped.
     */
    private void anchors(NativeUiLayout.Box box) {
        NativeUiScene.Node node = box.node();
        if (flightOwner == null && node.string("renderer", "").equals("flying_item_renderer")) flightOwner = node;
        if (node.has("inventory_slot") && node.has("collection")
            && box.bounds().width() > 0.0F && box.bounds().height() > 0.0F) {
            anchors.putIfAbsent(node.get("inventory_slot").getAsInt(), new NativeInventoryFlights.Anchor(box.bounds().x(), box.bounds().y(), box.bounds().width() / 16.0F));
        }
        for (NativeUiLayout.Box child : box.children()) anchors(child);
    }

    /**
     * Clicks act only outside subset scopes and without logical contents, and are dropped
     * otherwise. An empty, enabled crafter grid slot clicked with an empty cursor is disabled
     * instead of clicked. A player quick move on a node that maps auto destroy destroys natively,
     * or falls back when that is unavailable.
     */
    @Override protected void slotClicked(Slot slot, int index, int button, ContainerInput input) {
        if (closing()) return;
        if (!current()) return;
        if (!actionScope.subset() && logical == null) {
            if (crafter() && slot != null && slot.index < 9 && !slot.hasItem() && input == ContainerInput.PICKUP && menu.getCarried().isEmpty() && menu instanceof CrafterMenu crafter && !crafter.isSlotDisabled(slot.index)) { crafterSlotState(slot.index, false); return; }
            if (presentation instanceof NativePlayerPresentation && input == ContainerInput.QUICK_MOVE
                && draws.stream().map(draw -> draw.box().node()).anyMatch(node -> node.has("inventory_slot") && node.get("inventory_slot").getAsInt() == index
                    && NativeUiInput.parse(node.properties()).mappings().stream().anyMatch(mapping -> mapping.target() == NativeUiInput.symbol("button.container_auto_destroy")))) {
                if (!BedrockNativePlayerInventory.autoDestroyAvailable(owner, menu)) fallback(new IllegalArgumentException("Native Creative hotbar destruction is unavailable"));
                else { BedrockNativePlayerInventory.action(owner, menu, index, NativePlayerInventoryAction.Kind.AUTO_DESTROY); refreshSafely(); }
                return;
            }
            super.slotClicked(slot, index, button, input);
            refreshSafely();
            return;
        }
    }
    /**
     * Empty on purpose of layout: the scene draws the whole screen.
     */
    @Override public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) { }

    /**
     * Anything outside the root box counts as outside, and so does every point before the first
     * layout.
     */
    protected boolean hasClickedOutside(double x, double y, int left, int top) { return root == null || !root.bounds().contains(x, y); }
    /**
     * Scroll input is consumed while a preference change is pending, and scroll containers take
     * the wheel before vanilla does.
     */
    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (closing()) return true;
        if (!current()) return false;
        if (waitingForPreference()) return true;
        if (!scroll.wheel(root, x, y, horizontal, vertical)) return super.mouseScrolled(x, y, horizontal, vertical);
        scrollAnimation(true);
        refreshSafely();
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (closing()) return true;
        if (!current()) return false;
        // A new press clears any pending swallow of this button's release.
        consumedReleases.remove(event.button());
        // During a drag or a busy hold, the press only updates the pointer and native button state
        // and is always consumed.
        if (dragInput != null || cookingHold.busy()) {
            mouseMoved(event.x(), event.y());
            String source = source(event.button());
            pointerSources.put(event.button(), source);
            var controls = nativeInput.button(source, true, inputMode(), clock.getAsLong(), viewInputEnabled());
            if (!waitingForPreference()) bookkeepingEvents(controls);
            nativeButtons.add(event.button());
            return true;
        }
        // On cooking screens a press on the search clear control enables component input for this
        // press, but only when no button is captured and no preference is pending.
        boolean clearSearch = presentation instanceof NativeCookingPresentation
                && geometry.clearsSearch(event.x(), event.y(), source(event.button()));
        boolean editorInput = clearSearch && !waitingForPreference() && capturedButtons.isEmpty();
        // Clicks inside the visible search box go to the EditBox first.
        if (!clearSearch && search != null && search.visible && searchBox != null
                && searchBox.visibleBounds().contains(event.x(), event.y())
                && search.mouseClicked(event, doubleClick)) {
            focusSearch();
            return true;
        }
        // A click on any focusable target while searching releases the search.
        if (!clearSearch && searchInput && NativeUiFocus.targets(
                root,
                node -> true
        ).stream().anyMatch(target -> target.box().visibleBounds().contains(
                event.x(),
                event.y()
        ))) releaseSearch();
        // Any press that got this far drops widget focus.
        setFocused(null);
        String legacySource = source(event.button());
        // On player screens, Shift with the right button or button 4 over a recipe or slot becomes
        // button.menu_auto_place.
        String componentSource = presentation instanceof NativePlayerPresentation
                && event.hasShiftDown()
                && (geometry.recipe(event.x(), event.y()) != null
                || geometry.hovered(event.x(), event.y()) >= 0)
                && (event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT
                || event.button() == GLFW.GLFW_MOUSE_BUTTON_4)
                ? "button.menu_auto_place" : legacySource;
        pointerSources.put(event.button(), componentSource);
        NativeContainerInput.Result componentEvent = null;
        if (authoredController()) {
            // Pointer and then button are fed to the native input; hover events apply now unless a
            // preference is pending.
            var hover = nativeInput.pointer(event.x(), event.y(), inputMode(), clock.getAsLong(), editorInput
                    || pointerEnabled());
            componentEvent = nativeInput.button(componentSource, true, inputMode(), clock.getAsLong(), editorInput
                    || viewInputEnabled());
            if (!waitingForPreference()) componentEvents(hover);
        }
        // While waiting for a preference, while the player screen is busy, or while a cooking
        // bundle action is pending, the press is captured after bookkeeping so its drag and
        // release are swallowed.
        if (waitingForPreference() || presentation instanceof NativePlayerPresentation player && !player.idle() || presentation instanceof NativeCookingPresentation cooking && cooking.bundlePending()) {
            if (componentEvent != null && !waitingForPreference()) bookkeepingEvents(componentEvent);
            capturedButtons.add(event.button());
            return true;
        }
        // Once any button is captured, further presses are captured as well.
        if (!capturedButtons.isEmpty()) {
            if (componentEvent != null) bookkeepingEvents(componentEvent);
            capturedButtons.add(event.button());
            return true;
        }
        // The right button on a scrollbar grabs it.
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT && scroll.press(root, event.x(), event.y())) {
            if (componentEvent != null) bookkeepingEvents(componentEvent);
            scrollAnimation(false);
            refreshSafely();
            return true;
        }
        String input = componentSource;
        // Coalesce presses on slots are consumed without any click.
        if (componentEvent != null && componentEvent.events().stream().anyMatch(control -> control.button() != null
                && control.button().pressed()
                && control.button().target()
                == COALESCE_STACK
                && control.node().has("inventory_slot"))) {
            nativeButtons.add(event.button());
            return true;
        }
        if (componentEvent != null && (componentEvents(componentEvent) || bundleEvents(componentEvent))) {
            nativeButtons.add(event.button());
            return true;
        }
        // Player quick-move buttons on slots go through playerSlotAction.
        if (componentEvent != null && presentation instanceof NativePlayerPresentation) for (var control : componentEvent.events()) {
            if (control.button() == null || !control.button().transition()) continue;
            var slot = playerSlotInput(control.button().target());
            if (slot != null
                    && slot.input() == ContainerInput.QUICK_MOVE
                    && control.node().has("inventory_slot")
                    && playerSlotAction(control.node().get("inventory_slot").getAsInt(), control.button().target())) {
                nativeButtons.add(event.button());
                return true;
            }
        }
        // Help, commands for each kind, crafter toggles, close, preference and recipe hits are
        // tried in this order, and each consumes the press.
        if (help() != null && geometry.help(event.x(), event.y(), input)) {
            openHelp();
            nativeButtons.add(event.button());
            return true;
        }
        var command = geometry.command(event.x(), event.y(), input);
        if (STONE_SELECT.equals(command) && stonecutter()) {
            selectStone(geometry.commandIndex(event.x(), event.y(), input));
            nativeButtons.add(event.button());
            return true;
        }
        if (BEACON_PRESS.equals(command) && beacon()) {
            beaconButton(geometry.commandCollection(event.x(), event.y(), input));
            nativeButtons.add(event.button());
            return true;
        }
        if (ENCHANT_SELECT.equals(command) && enchanting()) {
            enchant(geometry.commandIndex(event.x(), event.y(), input));
            nativeButtons.add(event.button());
            return true;
        }
        if (PATTERN_SELECT.equals(command) && loom()) {
            selectPattern(geometry.commandIndex(event.x(), event.y(), input));
            nativeButtons.add(event.button());
            return true;
        }
        // Any other command on a crafter is a disabled_button name, whose list index is the slot
        // to enable again; an unknown command gives -1, which crafterSlotState ignores.
        if (command != null && crafter()) {
            crafterSlotState(CRAFTER_SLOT_BUTTONS.indexOf(command), true);
            nativeButtons.add(event.button());
            return true;
        }
        if (geometry.closes(event.x(), event.y(), input)) {
            onClose();
            return true;
        }
        // Preference toggles were already applied through component events, so the press is only
        // consumed here.
        var preference = geometry.preference(event.x(), event.y());
        if (preference != null) {
            nativeButtons.add(event.button());
            return true;
        }
        var recipe = geometry.recipe(event.x(), event.y());
        // Recipe presses are captured. Cooking recipes store a RecipePress so the release sends
        // the ending action.
        if (recipe != null) {
            capturedButtons.add(event.button());
            var mode = recipe.inputs().get(input);
            if (presentation instanceof NativePlayerPresentation) {
                if (mode != null) BedrockNativePlayerInventory.action(owner, menu, recipe.id(), playerMode(mode));
            } else if (mode != null && BedrockNativeCooking.action(owner, menu, recipe.id(), mode, 0)) {
                recipePress = new RecipePress(event.button(), recipe.id(), mode);
            }
            return true;
        }
        if (helpView) {
            nativeButtons.add(event.button());
            return true;
        }
        // Subset scopes never click the menu. Once activated, the right button sends
        // AUTO_PLACE_ONE for an active scoped slot.
        if (actionScope.subset()) {
            if (activated && event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
                int slot = geometry.hovered(event.x(), event.y());
                if (actionScope.slots().contains(slot) && sceneSlots.get(slot).isActive()) send(
                        NativeContainerAction.Mode.AUTO_PLACE_ONE,
                        slot
                );
            }
            return true;
        }
        // Only the first take-all/place-all slot event may start a cooking hold
        if (presentation instanceof NativeCookingPresentation cooking && cooking.holdsAvailable() && cooking.idle() && event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT
                && !event.hasShiftDown() && !doubleClick && menu.getCarried().isEmpty() && componentEvent != null) for (var control : componentEvent.events()) {
            if (control.button() == null || !control.button().transition()
                    || control.button().target()
                    != NativeUiInput.symbol(
                    "button.container_take_all_place_all")
                    || !control.node().has(
                    "inventory_slot")
            ) continue;
            int slot = control.node().get("inventory_slot").getAsInt();
            var menuSlot = menu.getSlot(slot);
            // A slot that cannot be picked up ends the search and the press falls through to
            // vanilla.
            if (!menuSlot.isActive() || !menuSlot.hasItem()
                    || !menuSlot.mayPickup(minecraft.player)) break;
            // The hold is recorded first, then the slot is picked up with a left click.
            cookingHold.pickup(
                    event.button(),
                    slot,
                    menuSlot.getItem(),
                    cooking.message().updateSequence(),
                    clock.getAsLong(),
                    event.x(),
                    event.y()
            );
            cooking.holdInput(true);
            nativeButtons.add(event.button());
            slotClicked(menuSlot, slot, 0, ContainerInput.PICKUP);
            return true;
        }
        // Vanilla may begin quick crafting here. If it just began with the right button or button
        // 4 over a slot, the native drag takes over when its payload can be sent and the carried
        // item is not a bundle.
        boolean wasQuickCrafting = isQuickCrafting;
        boolean handled = super.mouseClicked(event, doubleClick);
        if (!wasQuickCrafting && isQuickCrafting && !doubleClick
                && (event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT || event.button() == GLFW.GLFW_MOUSE_BUTTON_4)
                && geometry.hovered(event.x(), event.y()) >= 0) {
            if (!ClientPlayNetworking.canSend(NativeInventoryDragPayload.TYPE)
                    || menu.getCarried().has(DataComponents.BUNDLE_CONTENTS)) {
                // Otherwise vanilla sees an immediate drag of zero distance.
                super.mouseDragged(event, 0, 0);
            } else {
                // The vanilla quick craft is cancelled and the start stage is sent. Example:
                // button 3 gives mode 1, so the start, add and end buttons are 4, 5 and 6.
                dragInput = new DragInput(event.button(), menu.getCarried().copy());
                isQuickCrafting = false;
                quickCraftSlots.clear();
                sendDragInput(
                        AbstractContainerMenu.SLOT_CLICKED_OUTSIDE,
                        dragInput.mode() << 2
                );
                visitDragSlot(event.x(), event.y());
            }
        }
        return handled;
    }

    /**
     * Adds the hovered slot to the drag when it is new, active and accepts the item, and the drag
     * has fewer slots than the item count; then sends the add stage for it. Example: a stack of 2
     * covers at most 2 slots.
     */
    private void visitDragSlot(double x, double y) {
        DragInput drag = dragInput;
        if (drag == null || !current()) return;
        int slot = geometry.hovered(x, y);
        if (slot < 0 || slot >= menu.slots.size() || drag.slots.size()
                >= drag.item.getCount()) return;
        Slot target = menu.getSlot(slot);
        if (drag.slots.contains(slot) || !target.isActive() || !target.mayPlace(drag.item)
                || !menu.canDragTo(target)
                || !AbstractContainerMenu.canItemQuickReplace(
                target,
                drag.item,
                true
        )) return;
        drag.slots.add(slot);
        sendDragInput(slot, (drag.mode() << 2) | 1);
    }

    /**
     * Sends a QUICK_CRAFT click with the carried stack's hash and no changed slots; the button
     * value carries mode and stage.
     */
    private void sendDragInput(int slot, int button) {
        owner.send(new ServerboundContainerClickPacket(
                menu.containerId,
                menu.getStateId(),
                (short) slot,
                (byte) button,
                ContainerInput.QUICK_CRAFT,
                Int2ObjectMaps.emptyMap(), HashedStack.create(menu.getCarried(), owner.decoratedHashOpsGenenerator())
        ));
    }

    /**
     * Clears the drag first, marks its button's release as consumed, and sends the end stage only
     * while still current.
     */
    private void finishDragInput() {
        DragInput drag = dragInput;
        if (drag == null) return;
        dragInput = null;
        consumedReleases.add(drag.button);
        if (current()) sendDragInput(AbstractContainerMenu.SLOT_CLICKED_OUTSIDE, (drag.mode() << 2) | 2);
    }

    /**
     * The right button maps to menu_select and button 4 to the secondary select; any other button
     * gets an empty source.
     */
    private static String source(int button) {
        return switch (button) {
            case GLFW.GLFW_MOUSE_BUTTON_RIGHT -> "button.menu_select";
            case GLFW.GLFW_MOUSE_BUTTON_4 -> "button.menu_secondary_select";
            default -> "";
        };
    }

    /**
     * Updates the hold pointer and quantity, feeds native hover, extends a drag, and then passes
     * the move to vanilla.
     */
    @Override
    public void mouseMoved(double x, double y) {
        if (closing()) return;
        pointerX = x;
        pointerY = y;
        if (current() && cookingHold.busy() && presentation instanceof NativeCookingPresentation cooking) {
            cookingHold.pointer(
                    x,
                    y,
                    geometry.contains(
                            cookingHold.slot(),
                            x,
                            y
                    )
            );
            cookingHold.flush(cooking, menu.getCarried(), this::sendCookingHold);
            cooking.quantity(cookingHold.quantity());
        }
        if (current() && authoredController()) {
            var controls = nativeInput.pointer(x, y, inputMode(), clock.getAsLong(), pointerEnabled());
            if (helping()) nativeInput.focusHovered();
            if (!waitingForPreference()) componentEvents(controls);
            synchronizeSearchInput();
        }
        visitDragSlot(x, y);
        super.mouseMoved(x, y);
    }

    /**
     * Component input needs help, or an idle presentation of a matching kind with no busy hold,
     * plus no pending preference and no captured button.
     */
    private boolean componentEnabled() {
        return (helping() || (presentation instanceof NativeCookingPresentation cooking && (cooking.idle() && !cookingHold.busy()))
                || (presentation instanceof NativePlayerPresentation player && (player.helping() || player.idle()))
                || (presentation instanceof NativeContainerPresentation container && container.localControls()))
                && !waitingForPreference() && capturedButtons.isEmpty();
    }

    /**
     * Cooking view input works even while components are disabled, as long as no preference is
     * pending.
     */
    private boolean viewInputEnabled() {
        return presentation instanceof NativeCookingPresentation && !waitingForPreference() || componentEnabled();
    }

    /**
     * In mode 2, hover counts only while the right button or button 4 is held. During a drag, only
     * a pending preference stops it.
     */
    private boolean pointerEnabled() {
        if (inputMode() == 2 && !pointerSources.containsKey(GLFW.GLFW_MOUSE_BUTTON_RIGHT) && !pointerSources.containsKey(GLFW.GLFW_MOUSE_BUTTON_4)) return false;
        if (dragInput != null) return !waitingForPreference();
        return (presentation instanceof NativePlayerPresentation
                || presentation instanceof NativeCookingPresentation) && !waitingForPreference()
                || componentEnabled();
    }

    private boolean cookingHoldInside() {
        return cookingHold.inside(geometry);
    }

    /**
     * Runs each frame: advances the hold with whether the pointer is inside its slot, syncs busy
     * state and quantity, and refreshes only when something changed.
     */
    void advanceCookingInput() {
        if (!current() || closing() || !(presentation instanceof NativeCookingPresentation cooking)) return;
        boolean changed = cookingHold.frame(
                clock.getAsLong(),
                cookingHoldInside(),
                menu.getCarried(),
                cooking,
                this::sendCookingHold
        );
        cooking.holdInput(cookingHold.busy());
        if (!changed) return;
        cooking.quantity(cookingHold.quantity());
        refresh();
    }

    private void sendCookingHold(NativeCookingHoldAction action) {
        ClientPlayNetworking.send(new NativeCookingHoldPayload(action));
    }

    /**
     * Copies the cooking selection into the source state; publishSelectedSource copies it back, so
     * the two are called in pairs around source changes.
     */
    private void retainSelectedSource() {
        if (presentation instanceof NativeCookingPresentation cooking) {
            var selected = cooking.selectedSource();
            tooltipSources.primary(new NativeInventorySourceState.Source(
                    selected.collection(),
                    selected.index()
            ));
        }
    }

    /**
     * Also builds the selected item preview in mode 2 with an empty cursor, rebuilt only when
     * slot, count, showTags or item changes. Example: selecting 5 of a 64-item stack previews a
     * copy with count 5.
     */
    private void publishSelectedSource() {
        if (presentation instanceof NativeCookingPresentation cooking) {
            var selected = tooltipSources.primary();
            cooking.selectedSource(new CookingUi.Selection(
                    selected.collection(),
                    selected.index()
            ));
            NativeCookingSourceInput.Cell source = sourceInput != null && inputMode()
                    == 2 && menu.getCarried().isEmpty()
                    ? sourceInput.selection()
                    : null;
            if (source == null) selectedPreview = null;
            else {
                ItemStack item = menu.getSlot(source.slot()).getItem();
                if (selectedPreview == null || selectedPreview.slot != source.slot()
                        || selectedPreview.stack.getCount()
                        != source.count()
                        || !Objects.equals(selectedPreview.showTags, showTags)
                        || !ItemStack.isSameItemSameComponents(
                        selectedPreview.stack,
                        item
                )) {
                    ItemStack preview = item.copyWithCount(source.count());
                    selectedPreview = new SelectedPreview(
                            source.slot(),
                            preview,
                            showTags,
                            new ContainerUi.SelectedItem(
                                    source.slot(),
                                    source.count(),
                                    NativeInventoryItemPresentation.values(preview, true, showTags)
                            )
                    );
                }
            }
            cooking.selectedItem(selectedPreview == null ? null : selectedPreview.bindings);
        }
    }

    /**
     * Mode 2 feeds pointer positions scaled to window pixels, plus whether a pointer button is
     * held; other modes only tick. A revision change then refreshes.
     */
    void advanceSourceInput(double x, double y) {
        if (sourceInput == null || !current() || closing()) return;
        if (inputMode() == 2 && !helping() && !helpView && !closing()) {
            // The GUI scale is taken as at least 1.
            float scale = Math.max(1, minecraft.getWindow().getGuiScale());
            sourceInput.frame(
                    clock.getAsLong(),
                    x * scale,
                    y * scale,
                    scale,
                    pointerSources.containsKey(GLFW.GLFW_MOUSE_BUTTON_RIGHT) || pointerSources.containsKey(GLFW.GLFW_MOUSE_BUTTON_4)
            );
        } else sourceInput.frame();
        publishSelectedSource();
        if (presentation.revision() != previousPresentationRevision) refresh();
    }

    /**
     * Returns false when a reset does not apply. An empty-source edge empties the selection. A
     * complete edge ends source input, drag, hold and recipe, finishes the source operation if any
     * of them was active, and frees the recipe press's button.
     */
    private boolean resetCooking(NativeContainerInput.Event event) {
        if (!(presentation instanceof NativeCookingPresentation cooking) || helping()
                || helpView || !current() || closing()
                || !nativeInput.enabled(event.node())) return false;
        switch (NativeCookingReset.edge(event.button())) {
            case EMPTY_SOURCE -> {
                retainSelectedSource();
                tooltipSources.emptySource();
                publishSelectedSource();
            }
            case COMPLETE -> {
                boolean source = sourceInput != null && inputMode() == 2 && sourceInput.finish();
                boolean dragging = dragInput != null;
                finishDragInput();
                cookingHold.reset();
                cookingHold.flush(cooking, menu.getCarried(), this::sendCookingHold);
                cooking.holdInput(cookingHold.busy());
                cooking.quantity(cookingHold.quantity());
                boolean recipe = cooking.resetRecipe(action -> ClientPlayNetworking.send(new NativeCookingActionPayload(
                        action
                )));
                if (source || dragging || recipe) {
                    retainSelectedSource();
                    tooltipSources.finishOperation(
                            tooltipData(tooltipSources.primary())
                                    != null
                    );
                    publishSelectedSource();
                }
                if (recipe) {
                    var pending = recipePress;
                    recipePress = null;
                    if (pending != null && pending.button >= 0) {
                        capturedButtons.remove(pending.button);
                        nativeButtons.remove(pending.button);
                        consumedReleases.add(pending.button);
                    }
                }
            }
            default -> {
            }
        }
        return true;
    }

    /**
     * Handles controller targets in order: source input, reset, navigation, hold return,
     * unregistered cooking targets, exit and cursor drop. Returns whether any event was handled.
     */
    private boolean controllerEvents(final NativeContainerInput.Result result) {
        final boolean available = !helpView && !helping() && dragInput == null;
        boolean handled = false;
        for (final NativeContainerInput.Event event : result.events()) {
            final NativeUiInput.ButtonEvent input = event.button();
            if (input == null || input.phase() != 0 && input.phase() != 1) continue;
            // Every control event reaches source input before the checks below.
            if (sourceInput != null) sourceInput.control(input);
            if (authoredController() && input.target() == NativeUiInput.symbol("button.arrow_key")) {
                tooltipSources.arrowInput(input, clock.getAsLong());
            }
            // Input mode 2 is touch
            if (sourceInput != null && inputMode() == 2 && !helping() && !helpView
                    && current() && !closing() && nativeInput.enabled(event.node())
                    && sourceInput.event(input, new NativeInventorySourceState.Source(
                    event.collection(), event.collectionIndex()), menu.getCarried().isEmpty())) {
                handled = true;
                continue;
            }
            if (NativeCookingReset.target(input.target()) && presentation instanceof NativeCookingPresentation) {
                // Resets count as handled only when the result was consumed.
                handled |= resetCooking(event) && result.consumed();
                continue;
            }
            if (authoredController() && NativeInventorySourceState.navigation(input.target())) {
                if (!input.transition() || !input.pressed() || !available || !current()
                        || closing() || !componentEnabled() || !nativeInput.enabled(event.node())) continue;
                try {
                    final ItemStack selected = sourceItem(tooltipSources.selected(menu.getCarried().isEmpty()));
                    final NativeInventoryItemPresentation.BundleTooltip contents = tooltipData(tooltipSources.bundle());
                    // Bundle navigation in source mode 2 needs the selection transport.
                    if (tooltipSources.mode() == 2 && contents != null && !bundleInputAvailable(true)) {
                        throw new IllegalArgumentException("Native bundle selection transport is unavailable");
                    }
                    handled |= tooltipSources.navigate(input.target(),
                            selected != null && selected.isEmpty(),
                            contents == null ? null : BundleTooltipLayout.resolve(contents.contents()));
                } catch (final RuntimeException unsupported) {
                    fallback(unsupported);
                    handled = true;
                }
                continue;
            }
            if ((presentation instanceof NativeCookingPresentation cooking)
                    && NativeCookingHold.returnTarget(input.target())) {
                if (current() && !closing() && nativeInput.enabled(event.node())) {
                    cookingHold.returnInput(input);
                    cookingHold.flush(cooking, menu.getCarried(), this::sendCookingHold);
                    cooking.holdInput(cookingHold.busy());
                    cooking.quantity(cookingHold.quantity());
                }
                handled |= result.consumed();
                continue;
            }
            if ((presentation instanceof NativeCookingPresentation) && NativeCookingNavigation.unregistered(input.target())) {
                handled |= result.consumed();
                continue;
            }
            // Exit targets close only on a transition, and the inventory exit is ignored while the
            // search is hovered; both cases are consumed.
            if (NativeContainerInput.exitTarget(input.target())) {
                if (input.transition() && current() && !closing() && nativeInput.enabled(event.node())
                        && (input.target() != NativeUiInput.symbol("button.menu_inventory_exit") || !searchHovered()))
                    onClose();
                handled = true;
                continue;
            }
            // Targets that are not cursor drops fall through. Drop targets with a carried item
            // drop it outside the menu, outside subset scopes.
            final int button = NativeContainerInput.cursorDropButton(input.target());
            if (button < 0) continue;
            if (input.transition() && available && current() && !closing() && componentEnabled()
                    && nativeInput.enabled(event.node()) && !actionScope.subset()
                    && !menu.getCarried().isEmpty())
                slotClicked(null, AbstractContainerMenu.SLOT_CLICKED_OUTSIDE, button, ContainerInput.PICKUP);
            handled = true;
        }
        return handled;
    }

    /**
     * Runs source bookkeeping for every event and then controller handling. A bookkeeping error
     * falls back and counts as handled.
     */
    private boolean bookkeepingEvents(final NativeContainerInput.Result result) {
        // Toggle changes on a disabled cooking screen are undone.
        if (presentation instanceof NativeCookingPresentation && !componentEnabled()
                && result.events().stream().anyMatch(event -> event.change() != null)) {
            nativeInput.restoreToggleBindings();
        }
        retainSelectedSource();
        try {
            for (final NativeContainerInput.Event event : result.events()) {
                // A first phase 1 press of take-all or take-half records its source before the
                // press is handled.
                if (event.button() != null && event.button().phase() == 1
                        && event.button().previous() != 1
                        && (event.button().target() == NativeUiInput.symbol("button.container_take_all_place_all")
                        || event.button().target() == NativeUiInput.symbol("button.container_take_half_place_one")))
                    tooltipSources.prePress(new NativeInventorySourceState.Source(
                            event.collection(), event.collectionIndex()));
                if (event.button() == null
                        || event.button().target() != NativeUiInput.symbol("button.container_slot_hovered")
                        || event.button().phase() != 0 && event.button().phase() != 1) continue;
                final NativeInventorySourceState.Source source = new NativeInventorySourceState.Source(
                        event.collection(), event.collectionIndex());
                if (event.button().pressed()) tooltipSources.hover(source, tooltipData(source) != null);
                else tooltipSources.leave(source);
            }
        } catch (final RuntimeException error) {
            fallback(error);
            return true;
        }
        final boolean handled = controllerEvents(result);
        publishSelectedSource();
        return handled;
    }

    /**
     * In help every event is consumed: checking a topic selects it, and a close or exit closes
     * help. Outside help the help button opens it; otherwise bookkeeping runs and the presentation
     * kind handles the rest.
     */
    private boolean componentEvents(final NativeContainerInput.Result result) {
        if (helping()) {
            for (final NativeContainerInput.Event event : result.events()) {
                if (event.button() != null && event.button().phase() != 0 && event.button().phase() != 1) continue;
                if (event.change() != null && event.change().checked() && event.node().has("help_topic")) {
                    help().select(event.node().get("help_topic").getAsInt());
                    continue;
                }
                if (event.button() != null && event.button().transition() && (event.node().flag("help_close", false)
                        || NativeContainerInput.exitTarget(event.button().target()))) {
                    help().close();
                    break;
                }
            }
            return true;
        }
        if (help() != null && componentEnabled())
            for (final NativeContainerInput.Event event : result.events())
                if (event.button() != null && (event.button().phase() == 0 || event.button().phase() == 1)
                        && event.button().transition()
                        && event.button().target() == NativeUiInput.symbol("button.help")) {
                    openHelp();
                    return true;
                }
        final boolean controllerHandled = bookkeepingEvents(result);
        if (presentation instanceof NativePlayerPresentation player) return playerEvents(player, result) || controllerHandled;
        if (presentation instanceof NativeContainerPresentation container) {
            final boolean changed = container.toggles(nativeInput.toggleBindings());
            if (changed) refreshSafely();
            return changed || controllerHandled;
        }
        if (presentation instanceof NativeCookingPresentation cooking) {
            final NativeCookingMessage message = cooking.message();
            // Preference changes are folded starting from a snapshot and sent once at the end,
            // stored with the update sequence and send time so input waits until they are
            // confirmed.
            final FurnaceOptions initial = NativeCookingPreferenceControl.snapshot(
                    cooking.view().family(), cooking.view().book());
            FurnaceOptions desired = initial;
            boolean handled = controllerHandled;
            for (final NativeContainerInput.Event event : result.events()) {
                if (event.button() != null && (event.button().phase() != 0 && event.button().phase() != 1)) continue;
                if (event.change() != null) {
                    if (!componentEnabled()) continue;
                    final NativeCookingPreferenceControl preference = NativeCookingPreferenceControl.parse(event.node());
                    if (preference != null) {
                        desired = changePreference(preference, event.change(), desired);
                        handled = true;
                    }
                    continue;
                }
                if (event.button() != null && event.button().target() == NativeUiInput.symbol("button.search_bar_clear") && event.button().transition()) {
                    handled |= clearSearch();
                    continue;
                }
                if (event.button() != null && event.button().target() == NativeUiInput.symbol("button.text_edit_box_clear")
                        && event.button().transition() && geometry.clearsSearch(event.node())) {
                    // Consumed even when there is no search input to clear
                    if (searchInput) clearSearch();
                    handled = true;
                    continue;
                }
                if (event.button() != null && event.node().type().equals("edit_box")
                        && event.button().target() == NativeUiInput.symbol("button.search_bar_selected")
                        && event.button().pressed() && search != null) {
                    if (event.button().handleSelect()) {
                        focusSearch();
                        handled = true;
                        continue;
                    }
                    if (event.button().handleDeselect()) setFocused(null);
                    continue;
                }
                if (event.button() != null && event.node().type().equals("edit_box") && event.button().pressed()
                        && event.button().target() == NativeUiInput.symbol("button.search_bar_deselected")) {
                    if (event.button().handleDeselect()) setFocused(null);
                    handled = true;
                    continue;
                }
                // Navigation applies only while idle, enabled, with the message unchanged since
                // the last resolve and this screen open; the event is consumed either way.
                if (event.button() != null && NativeCookingNavigation.supports(event.button().target())) {
                    if (cooking.idle() && nativeInput.enabled(event.node())
                            && message.updateSequence() == cookingUpdate
                            && Minecraft.getInstance().gui.screen() == this) {
                        final NativeCookingNavigation.Transition transition = NativeCookingNavigation.transition(
                                desired, cooking.view().book(), event.button());
                        desired = transition.options();
                        if (transition.refresh()) tooltipSources.clearHover();
                    }
                    handled = true;
                }
            }
            if (!desired.equals(initial)) {
                preferenceChange = new PreferenceChange(message.updateSequence(), clock.getAsLong(), desired);
                try {
                    // A send that reports false is turned into a failure so it falls back as well.
                    if (!BedrockFurnacePreferences.change(owner.getConnection(), desired))
                        throw new IllegalStateException("Unable to send native cooking preference");
                } catch (final RuntimeException error) {
                    fallback(error);
                }
            }
            return handled;
        }
        return controllerHandled;
    }

    /**
     * Every event is tried, even after one was handled.
     */
    private boolean bundleEvents(final NativeContainerInput.Result result) {
        boolean handled = false;
        for (final NativeContainerInput.Event event : result.events()) handled |= bundleEvent(event);
        return handled;
    }

    /**
     * With selection true it checks the selection transport instead of plain bundle transport.
     */
    private boolean bundleInputAvailable(final boolean selection) {
        if (presentation instanceof NativePlayerPresentation)
            return selection
                    ? BedrockNativePlayerInventory.bundleSelectionAvailable(owner, menu)
                    : BedrockNativePlayerInventory.bundlesAvailable(owner, menu);
        return presentation instanceof NativeCookingPresentation cooking && cooking.bundlesAvailable();
    }

    /**
     * Treats take-all or take-half transitions on authored screens as bundle actions when the
     * source state yields a kind; the cursor becomes the root when it holds an item. It returns
     * true once a kind applies, including after a fallback, and false for unknown sources or no
     * kind.
     */
    private boolean bundleEvent(final NativeContainerInput.Event event) {
        if (authoredController() && !helping() && !helpView && event.button() != null && event.button().transition() && (event.button().target() == NativeUiInput.symbol("button.container_take_all_place_all") || event.button().target() == NativeUiInput.symbol("button.container_take_half_place_one"))) {
            try {
                final NativeInventorySourceState.Source source = new NativeInventorySourceState.Source(event.collection(), event.collectionIndex());
                final ItemStack clicked = sourceItem(source);
                if (clicked == null) return false;
                final NativeBundleAction.Kind kind = tooltipSources.desktopBundleInput(event,
                        tooltipData(NativeInventorySourceState.CURSOR) != null, menu.getCarried().isEmpty(),
                        tooltipData(source) != null, clicked.isEmpty());
                if (kind == null) return false;
                if (!bundleInputAvailable(false)) {
                    if (presentation instanceof NativeCookingPresentation)
                        throw new IllegalArgumentException("Native cooking bundle transport is unavailable");
                    return false;
                }
                final NativeInventorySourceState.Source root = menu.getCarried().isEmpty() ? source : NativeInventorySourceState.CURSOR;
                // A selected cell is sent only with SECONDARY actions.
                final int selectedCell = kind == NativeBundleAction.Kind.SECONDARY
                        ? tooltipSources.selectedCell(root)
                        : -1;
                if (selectedCell >= 0 && !bundleInputAvailable(true))
                    throw new IllegalArgumentException("Native bundle selection transport is unavailable");
                if (presentation instanceof NativePlayerPresentation player && player.idle()) {
                    if (selectedCell >= 0) BedrockNativePlayerInventory.bundle(owner, menu, source, kind, tooltipSources.mode(), selectedCell);
                    else BedrockNativePlayerInventory.bundle(owner, menu, source, kind, tooltipSources.mode());
                } else if (presentation instanceof NativeCookingPresentation cooking) {
                    cooking.bundle(source.collection(), source.index(), kind, tooltipSources.mode(), selectedCell,
                        action -> ClientPlayNetworking.send(new NativeCookingBundlePayload(action)));
                }
            } catch (final RuntimeException unsupported) {
                fallback(unsupported);
            }
            return true;
        }
        return false;
    }

    /**
     * Applies one toggle change when allowed and the message is unchanged, otherwise returns the
     * options untouched; errors fall back and also leave them untouched.
     */
    private FurnaceOptions changePreference(final NativeCookingPreferenceControl control,
                                            final NativeUiToggle.Change change,
                                            final FurnaceOptions current) {
        // Layout changes are only accepted while the cursor is empty
        if (presentation instanceof NativeCookingPresentation cooking
                && (cooking.idle() && Minecraft.getInstance().gui.screen() == this
                && (control.kind() != NativeCookingPreferenceControl.Kind.LAYOUT
                || menu.getCarried().isEmpty()))) {
            final NativeCookingMessage message = cooking.message();
            if (message.updateSequence() != cookingUpdate) return current;
            try {
                return control.options(current, cooking.view().book().forcedRecipeBookLayout(),
                        change);
            } catch (final RuntimeException error) {
                fallback(error);
            }
        }
        return current;
    }

    /**
     * Clears once a newer message shows the expected tab, filtering and layout. Until then it
     * returns true, also for a message with the same sequence.
     */
    private boolean waitingForPreference() {
        if (preferenceChange == null || !(presentation instanceof NativeCookingPresentation cooking)) return false;
        final NativeCookingMessage message = cooking.message();
        final CookingUi.Book book = cooking.view().book();
        final FurnaceOptions expected = preferenceChange.expected;
        if (message.updateSequence() > preferenceChange.update && book.tab() == expected.leftTab()
                && book.filtering() == expected.filtering()
                && book.effectiveLayout() == expected.layout()) {
            preferenceChange = null;
            return false;
        }
        return true;
    }

    /**
     * Authored screens treat drags as moves. A native drag only grows with its own button,
     * captured and native buttons swallow drags, a right drag scrolls, and subset scopes never
     * drag in vanilla.
     */
    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double progressX, final double progressY) {
        if (closing()) return true;
        if (authoredController()) mouseMoved(event.x(), event.y());
        if (dragInput != null) {
            if (dragInput.button == event.button()) visitDragSlot(event.x(), event.y());
            return true;
        }
        if (capturedButtons.contains(event.button()) || nativeButtons.contains(event.button())) return true;
        if (!current()) return false;
        if (event.button() == 1 && scroll.drag(root, event.x(), event.y())) {
            scrollAnimation(false);
            refreshSafely();
            return true;
        }
        return actionScope.subset() || super.mouseDragged(event, progressX, progressY);
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        if (closing()) return true;
        boolean gestureReleaseDelivered = !authoredController();
        // In mode 2 the source stays in place until hover is replayed below, then it is removed.
        final boolean touch = inputMode() == 2;
        final String pressedSource = touch
                ? pointerSources.get(event.button())
                : pointerSources.remove(event.button());
        final String componentSource = pressedSource == null ? source(event.button()) : pressedSource;
        if (current() && authoredController()) {
            // In help the inventory input also receives the release.
            if (helpView)
                inventoryInput.button(componentSource, false, 1, clock.getAsLong(), false);
            final NativeContainerInput.Result hover = nativeInput.pointer(event.x(), event.y(), inputMode(),
                    clock.getAsLong(), pointerEnabled());
            final NativeContainerInput.Result released = nativeInput.button(componentSource, false, inputMode(),
                    clock.getAsLong(), viewInputEnabled() || dragInput != null || cookingHold.busy());
            if (!waitingForPreference()) {
                componentEvents(hover);
                componentEvents(released);
            }
            // Delivered means a phase 0 event completed a cooking reset, or released take-all or
            // take-half on a slot; non-authored screens always count as delivered.
            gestureReleaseDelivered = released.events().stream().anyMatch(control -> control.button() != null
                    && control.button().phase() == 0
                    && ((presentation instanceof NativeCookingPresentation
                    && NativeCookingReset.edge(control.button()) == NativeCookingReset.Edge.COMPLETE)
                    || (control.node().has("inventory_slot")
                    && (control.button().target() == NativeUiInput.symbol("button.container_take_all_place_all")
                    || control.button().target() == NativeUiInput.symbol("button.container_take_half_place_one")))));
        }
        if (touch) {
            pointerSources.remove(event.button());
            if (current() && inputMode() == 2 && !waitingForPreference())
                componentEvents(nativeInput.pointer(event.x(), event.y(), inputMode(), clock.getAsLong(), pointerEnabled()));
        }
        // A hold that ends on this release consumes it.
        if (current() && presentation instanceof NativeCookingPresentation cooking
                && cookingHold.release(event.button(), gestureReleaseDelivered)) {
            nativeButtons.remove(event.button());
            consumedReleases.add(event.button());
            cookingHold.flush(cooking, menu.getCarried(), this::sendCookingHold);
            cooking.holdInput(cookingHold.busy());
            cooking.quantity(cookingHold.quantity());
            refreshSafely();
            return true;
        }
        // Authored screens end a drag on any button, others only on the drag's own button, and
        // only after the gesture release arrived.
        if (dragInput != null && (authoredController() || dragInput.button == event.button())) {
            if (gestureReleaseDelivered) {
                finishDragInput();
                consumedReleases.add(event.button());
            }
            return true;
        }
        if (nativeButtons.remove(event.button())) {
            consumedReleases.add(event.button());
            return true;
        }
        // A captured release also ends a pending mouse recipe press with action value 2.
        if (capturedButtons.remove(event.button())) {
            consumedReleases.add(event.button());
            final RecipePress press = recipePress;
            if (press != null && press.button == event.button()) {
                recipePress = null;
                BedrockNativeCooking.action(owner, menu, press.recipe, press.mode, 2);
            }
            return true;
        }
        // Releases already consumed by this screen must not reach the container
        if (consumedReleases.contains(event.button())) return true;
        if (!current()) return false;
        // Releasing the right button ends a scrollbar drag.
        if (event.button() == 1 && scroll.release()) {
            scrollAnimation(true);
            return true;
        }
        return actionScope.subset() || super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (closing()) return true;
        if (!current()) return false;
        // Key 41 closes while a hold is busy.
        if (cookingHold.busy() && event.key() == 41) {
            onClose();
            return true;
        }
        // While searching, keys other than 41 go to the field and are consumed; 41 only unfocuses
        // the search when it holds focus.
        if (searchInput) {
            if (event.key() != 41) {
                if (search.isFocused()) {
                    search.keyPressed(event);
                }
                return true;
            }
            if (getFocused() == search) {
                setFocused(null);
                return true;
            }
        }
        // The normal path runs when no preference is pending, the player screen is idle and no
        // cooking bundle action is pending.
        if (!waitingForPreference()
                && (!(presentation instanceof NativePlayerPresentation player)
                || player.idle())
                && (!(presentation instanceof NativeCookingPresentation cooking)
                || !cooking.bundlePending())) {
            if (authoredController()) {
                var exit = exitSource(event);
                if (exit != null) {
                    // Inventory cancel is swallowed while the search is hovered.
                    if (exit.equals("button.menu_inventory_cancel") && searchHovered()) return true;
                    keyboardExit(exit);
                    return true;
                }
            }
            // The drop key picks drop-all when Control is down at press time, and keyReleased
            // reuses that choice.
            if (authoredController() && !helpView && Minecraft.getInstance().options.keyDrop.matches(event)) {
                var source = this.dropSources.computeIfAbsent(event.key(), ignored -> event.hasControlDown()
                        ? "button.menu_inventory_drop_all"
                        : "button.menu_inventory_drop");
                keyboardInput(source, true);
                return true;
            }
            if (authoredController()) {
                var source = keyboardSource(event.key());
                if (source != null) {
                    // Cooking screens press the alias first, then the menu source.
                    var alias = keyboardAlias(event.key());
                    if (alias != null) keyboardInput(alias, true);
                    if (event.key() == 40
                            || event.key() == 44) keyboardPressed = true;
                    return keyboardInput(source, true);
                }
            }
            if (helpView) {
                if (event.key() == 41) onClose();
                return true;
            }
            // Unhandled keys go to vanilla outside subset scopes; in a subset scope only 41 or the
            // inventory key closes.
            if (!actionScope.subset()) return super.keyPressed(event);
            if (event.key() == 41 || minecraft.options.keyInventory.matches(event)) onClose();
            return true;
        }
        // Busy path: 41 closes, and other mapped keys only do bookkeeping.
        if (event.key() == 41) {
            onClose();
        } else {
            var source = keyboardSource(event.key());
            if (source != null) {
                var alias = keyboardAlias(event.key());
                if (alias != null) {
                    var state = nativeInput.button(alias, true, inputMode(),
                            clock.getAsLong(), viewInputEnabled());
                    if (!waitingForPreference()) bookkeepingEvents(state);
                }
                var result = nativeInput.button(source, true, inputMode(),
                        clock.getAsLong(), viewInputEnabled());
                if (!waitingForPreference()) bookkeepingEvents(result);
            }
            if (event.key() == 40
                    || event.key() == 44) keyboardPressed = true;
        }
        return true;
    }

    /**
     * Returns false only for targets that are not pickup mappings or for nodes without a slot;
     * otherwise it consumes the event even when it cannot act. A left pickup of a stack starts a
     * hold at the slot's centre before the click.
     */
    private boolean cookingKeyboardSlot(NativeContainerInput.Event event) {
        var action = cookingSlotInput(event.button().target());
        if (action == null || !event.node().has("inventory_slot")) return false;
        if (!(presentation instanceof NativeCookingPresentation cooking)
                || !cooking.idle() || cookingHold.busy() || actionScope.subset()) return true;
        var slotIndex = event.node().get("inventory_slot").getAsInt();
        var slot = menu.getSlot(slotIndex);
        if (!slot.isActive()
                || (menu.getCarried().isEmpty() && slot.hasItem() && !slot.mayPickup(minecraft.player))) return true;
        if (action.button() == 0 && menu.getCarried().isEmpty() && slot.hasItem() && cooking.holdsAvailable()) {
            var bounds = nativeInput.bounds(event.node());
            if (bounds != null && cookingHold.pickupReturn(slotIndex, slot.getItem(),
                    cooking.message().updateSequence(), clock.getAsLong(),
                    bounds.x() + bounds.width() / 2f, bounds.y() + bounds.height() / 2f)) cooking.holdInput(true);
        }
        slotClicked(slot, slotIndex, action.button(), action.input());
        return true;
    }

    /**
     * Disabled or dragging cooking screens get bookkeeping only. Otherwise component events run,
     * then each event is tried as a drop, recipe, bundle, coalesce, cooking slot, player slot,
     * auto place one or close.
     */
    private boolean keyboardEvents(NativeContainerInput.Result result) {
        if (presentation instanceof NativeCookingPresentation
                && (!componentEnabled() || dragInput != null)) return bookkeepingEvents(result) || result.consumed();
        boolean handled = componentEvents(result);
        for (var event : result.events()) {
            var button = event.button();
            if (button == null) continue;
            if (button.phase() == 0 || button.phase() == 1) {
                var node = event.node();
                if (authoredController() && !helpView
                        && isDropTarget(button.target())) {
                    if (button.transition()) {
                        // With a carried item only drop_one acts, dropping one item outside the
                        // menu; with an empty cursor the slot's drop runs.
                        if (!menu.getCarried().isEmpty()) {
                            if (button.target() == NativeUiInput.symbol("button.drop_one")) {
                                slotClicked(null, -999,
                                        1, ContainerInput.PICKUP);
                            }
                        } else if (node.has("inventory_slot")) {
                            playerSlotAction(node.get("inventory_slot").getAsInt(), button.target());
                        }
                    }
                    handled = true;
                    continue;
                }
                if (node.has("recipe_id")) {
                    var recipe = node.get("recipe_id").getAsInt();
                    var mode = Arrays.stream(NativeCookingAction.Mode.values())
                            .filter(candidate -> NativeUiInput.symbol(candidate.button()) == button.target())
                            .findFirst()
                            .orElse(null);
                    if (mode == null && button.transition()
                            && presentation instanceof NativePlayerPresentation
                            && NativeContainerGeometry.RECIPE_AUXILIARY_ACTIONS.stream()
                            .anyMatch(action -> NativeUiInput.symbol(action) == button.target())) {
                        fallback(new IllegalArgumentException(
                                "Native recipe auxiliary input is not supported"));
                        handled = true;
                        continue;
                    }
                    // Only actions listed for the recipe run. Cooking allows one keyboard recipe
                    // press at a time, stored with button -1.
                    if (mode != null && recipeActions.getOrDefault(recipe, Set.of()).contains(mode.button())) {
                        if (presentation instanceof NativePlayerPresentation) {
                            if (button.transition()) BedrockNativePlayerInventory.action(owner, menu,
                                    recipe, playerMode(mode));
                        } else if (button.transition() && recipePress == null
                                && BedrockNativeCooking.action(owner, menu, recipe, mode,
                                0)) {
                            recipePress = new RecipePress(-1, recipe, mode);
                        }
                        handled = true;
                    }
                    continue;
                }
                if (bundleEvent(event)) {
                    handled = true;
                    continue;
                }
                if (button.target() == COALESCE_STACK && node.has("inventory_slot")) {
                    handled = true;
                    continue;
                }
                if (button.transition()
                        && presentation instanceof NativeCookingPresentation
                        && cookingKeyboardSlot(event)) {
                    handled = true;
                    continue;
                }
                if (button.transition()
                        && presentation instanceof NativePlayerPresentation
                        && node.has("inventory_slot")
                        && playerSlotAction(node.get("inventory_slot").getAsInt(), button.target())) {
                    handled = true;
                } else if (button.transition()
                        && button.target() == NativeUiInput.symbol("button.container_auto_place_one")
                        && node.has("inventory_slot")) {
                    var slot = node.get("inventory_slot").getAsInt();
                    if (activated && actionScope.slots().contains(slot) && sceneSlots.get(slot).isActive()) {
                        send(NativeContainerAction.Mode.AUTO_PLACE_ONE, slot);
                    }
                    handled = true;
                } else if (button.transition()
                        && node.string("inventory_command", "").equals("close")
                        && button.target() == NativeUiInput.symbol("button.try_menu_exit")) {
                    onClose();
                    handled = true;
                }
            }
        }
        return handled || result.consumed();
    }

    private static boolean isDropTarget(int target) {
        return target == NativeUiInput.symbol("button.drop_one")
                || target == NativeUiInput.symbol("button.drop_all");
    }

    /**
     * Returns false for unmapped targets or slots outside the menu.
     */
    private boolean playerSlotAction(int slot, int target) {
        var action = playerSlotInput(target);
        if (action == null || slot < 0 || slot >= menu.slots.size()) return false;
        slotClicked(menu.getSlot(slot), slot, action.button(), action.input());
        return true;
    }

    /**
     * Linear search that turns each of the nine names into a symbol and compares.
     */
    private static SlotInput playerSlotInput(int target) {
        for (var entry : PLAYER_SLOT_INPUTS.entrySet()) {
            if (NativeUiInput.symbol(entry.getKey()) == target) return entry.getValue();
        }
        return null;
    }

    /**
     * Only PICKUP mappings apply to cooking slots.
     */
    private static SlotInput cookingSlotInput(int target) {
        var action = playerSlotInput(target);
        return action != null && action.input() == ContainerInput.PICKUP ? action : null;
    }

    private static boolean playerUnsupportedHostAction(int target) {
        return NativeContainerGeometry.PLAYER_FALLBACK_ACTIONS.stream()
                .anyMatch(action -> NativeUiInput.symbol(action) == target);
    }

    /**
     * Decides whether a menu_ok mapping on a node can be handled; refresh rejects the scene when
     * this returns false. View scope, exit, cooking, toggle, hover, recipe, navigation, slot,
     * search, help, bundle, drop and close targets are checked in this order.
     */
    private boolean supportsKeyboardInput(NativeUiScene.Node node, NativeUiInput.Mapping mapping) {
        if (mapping.scope() == NativeUiInput.Scope.VIEW) return NativeContainerInput.supportsViewTarget(mapping.target());
        int target = mapping.target();
        if (NativeContainerInput.exitTarget(target)) return true;
        if (presentation instanceof NativeCookingPresentation
                && NativeCookingNavigation.unregistered(target)) return true;
        if (presentation instanceof NativeCookingPresentation
                && NativeCookingSourceInput.controlTarget(target)) return true;
        if (presentation instanceof NativeCookingPresentation
                && (NativeCookingHold.returnTarget(target)
                || NativeCookingReset.target(target))) return true;
        if (presentation instanceof NativeContainerPresentation && actionScope.subset()
                && target == NativeUiInput.symbol("button.destroy_selection")) return true;
        if (target == COALESCE_STACK && node.has("inventory_slot")) return true;
        if (node.type().equals("toggle")) return true;
        if (target == NativeUiInput.symbol("button.container_slot_hovered")
                || NativeCookingNavigation.supports(target)) return true;
        if (node.has("recipe_id")) {
            var recipe = node.get("recipe_id").getAsInt();
            return authoredController() && isDropTarget(target) || recipeActions.getOrDefault(recipe, Set.of()).stream()
                    .anyMatch(action -> NativeUiInput.symbol(action) == target);
        }
        if (authoredController() && NativeInventorySourceState.navigation(target)) return true;
        if (presentation instanceof NativePlayerPresentation && playerUnsupportedHostAction(target)) return true;
        if (node.has("inventory_slot")) {
            return presentation instanceof NativePlayerPresentation
                    && playerSlotInput(target) != null
                    || presentation instanceof NativeCookingPresentation
                    && (isDropTarget(target) || cookingSlotInput(target) != null)
                    || nativeActions && actionScope.subset()
                    && target == NativeUiInput.symbol("button.container_auto_place_one");
        }
        if (presentation instanceof NativeCookingPresentation cooking
                && cooking.searchAvailable()
                && target == NativeUiInput.symbol("button.search_bar_clear")) return true;
        if (help() != null && target == NativeUiInput.symbol("button.help")) return true;
        if (presentation instanceof NativePlayerPresentation
                && target == NativeUiInput.symbol("button.hide_bundle_tooltip")) return true;
        if (presentation instanceof NativePlayerPresentation
                && target == NativeUiInput.symbol("button.tapped_bundle_item_icon")) return true;
        if (authoredController() && NativeContainerInput.cursorDropButton(target) >= 0) return true;
        if (authoredController() && node.type().equals("edit_box")
                && target == NativeUiInput.symbol("button.search_bar_selected")) return true;
        return (node.string("inventory_command", "").equals("close") || node.flag("help_close", false))
                && (target == NativeUiInput.symbol("button.menu_exit")
                || target == NativeUiInput.symbol("button.try_menu_exit"));
    }

    /**
     * Sends the exit press, then closes when every event is a search deselect; that includes a
     * result with no events, since allMatch on an empty stream is true.
     */
    private void keyboardExit(String source) {
        var result = nativeInput.button(source, true, inputMode(), clock.getAsLong(), componentEnabled());
        keyboardEvents(result);
        if (result.events().stream().allMatch(event -> event.button() != null
                && event.button().target() == NativeUiInput.symbol("button.search_bar_deselected")))
            onClose();
        if (updateWindows()) refreshSafely();
    }

    /**
     * Cooking screens only: key 40 also presses button.return, and keys 79 to 82 press the arrow
     * buttons.
     */
    private String keyboardAlias(int key) {
        if (!(presentation instanceof NativeCookingPresentation) || helpView) return null;
        return switch (key) {
            case 40 -> "button.return";
            case 79 -> "button.arrow_right";
            case 80 -> "button.arrow_left";
            case 81 -> "button.arrow_down";
            case 82 -> "button.arrow_up";
            default -> null;
        };
    }

    /**
     * Key 44 is not a menu_ok source on cooking screens outside help.
     */
    private String keyboardSource(int key) {
        return switch (key) {
            case 40 -> "button.menu_ok";
            case 44 -> presentation instanceof NativeCookingPresentation && !helpView
                    ? null : "button.menu_ok";
            case 82 -> "button.menu_up";
            case 81 -> "button.menu_down";
            case 80 -> "button.menu_left";
            case 79 -> "button.menu_right";
            default -> null;
        };
    }

    /**
     * Releases during a hold are delivered even when view input is off. The key counts as handled
     * when events were handled, focus moved or the input was consumed.
     */
    private boolean keyboardInput(String source, boolean pressed) {
        var previous = nativeInput.focused();
        var result = nativeInput.button(source, pressed, inputMode(), clock.getAsLong(),
                viewInputEnabled() || !pressed && cookingHold.busy());
        boolean handled = !waitingForPreference() && keyboardEvents(result);
        if (updateWindows()) refreshSafely();
        return handled || previous != nativeInput.focused() || result.consumed();
    }

    // Scrolls the newly focused node into view and lays the scene out again.
    private void revealFocus(NativeUiScene.Node focused) {
        if (scroll.reveal(root, focused)) scrollAnimation(true);
        layout(animationTime(), -1, -1);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        if (closing()) return true;
        // Drop keys release the source chosen at press time.
        var dropSource = dropSources.remove(event.key());
        if (dropSource != null) {
            if (current()) keyboardInput(dropSource, false);
            return true;
        }
        var exit = exitSource(event);
        var source = exit != null ? exit : keyboardSource(event.key());
        if (current() && authoredController() && source != null) {
            if (helpView) inventoryInput.button(source, false, 1, clock.getAsLong(), false);
            var alias = keyboardAlias(event.key());
            if (alias != null) keyboardInput(alias, false);
            boolean handled = keyboardInput(source, false);
            if (event.key() != 40
                    && event.key() != 44) return handled;
            // Releasing key 40 or 44 ends a keyboard recipe press with action value 2.
            var press = recipePress;
            if (press != null && press.button == -1) {
                recipePress = null;
                BedrockNativeCooking.action(owner, menu, press.recipe, press.mode, 2);
            }
            var consumed = keyboardPressed;
            keyboardPressed = false;
            return consumed || handled;
        }
        return super.keyReleased(event);
    }

    /**
     * Key 41 is menu cancel, and the inventory key binding is inventory cancel.
     */
    private String exitSource(KeyEvent event) {
        if (event.key() == 41) return "button.menu_cancel";
        return minecraft.options.keyInventory != null && minecraft.options.keyInventory.matches(event)
                ? "button.menu_inventory_cancel" : null;
    }

    // Keep the live packet menu authoritative when an incomplete presentation fails.
    void fallback(RuntimeException error) {
        // Runs at most once per screen.
        if (fallingBack) return;
        fallingBack = true;
        try {
            if (sourceInput != null && inputMode() == 2) sourceInput.finish();
            finishDragInput();
            deactivate();
            retireCooking();
        } catch (RuntimeException transportError) {
            // A cleanup error is attached to the original error; the return still runs finally,
            // which logs and switches screens.
            if (transportError != error) error.addSuppressed(transportError);
            return;
        } finally {
            ViaFabricPlusBedrock.impl().logger().warn(
                    "Unsupported native inventory presentation; retaining ordinary menu controls", error);
            var client = Minecraft.getInstance();
            // Switches only while this screen is open, the connection is the same one and still
            // connected, and the player's menu is unchanged.
            if (client.gui.screen() == this && client.getConnection() == owner
                    && owner.getConnection().isConnected()
                    && client.player != null && client.player.containerMenu == menu)
                BedrockNativeContainers.replace(ordinary);
        }
    }

    /**
     * Drops all press, drag, hold and preference state and retires the presentation's native side.
     */
    private void retireCooking() {
        dragInput = null;
        cookingHold.clear();
        capturedButtons.clear();
        nativeButtons.clear();
        pointerSources.clear();
        dropSources.clear();
        keyboardPressed = false;
        consumedReleases.clear();
        recipePress = null;
        preferenceChange = null;
        if (presentation instanceof NativeCookingPresentation cooking) {
            BedrockNativeCooking.retire(owner, menu, cooking);
        }
        if (presentation instanceof NativePlayerPresentation player) {
            BedrockNativePlayerInventory.retire(player);
        }
    }

    /**
     * Releases text input focus and closes the renderer and the image cache.
     */
    void discard() {
        releaseSearch();
        if (renderer != null) renderer.close();
        images.close();
    }

    /**
     * Marked closed first. Cleanup failures are logged, and discard and super.removed run
     * regardless through the nested finally blocks.
     */
    @Override
    public void removed() {
        exitFinished = true;
        try {
            deactivate();
            retireCooking();
        } catch (RuntimeException error) {
            ViaFabricPlusBedrock.impl().logger().warn("Unable to retire native inventory activation", error);
        } finally {
            try {
                discard();
            } finally {
                super.removed();
            }
        }
    }

}
