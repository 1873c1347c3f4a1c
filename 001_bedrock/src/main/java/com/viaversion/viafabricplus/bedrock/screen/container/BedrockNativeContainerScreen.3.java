package com.viaversion.viafabricplus.bedrock.screen.container;
import com.viaversion.viafabricplus.bedrock.creative.BedrockCreativeCatalog;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiAnimationLifecycle;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiCollectionWindow;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiImages;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiPresentation;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiRenderer;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScreen;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.Holder;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.BeaconMenu;
import net.minecraft.world.inventory.CrafterMenu;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.inventory.LoomMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;

public final class BedrockNativeContainerScreen extends AbstractContainerScreen<AbstractContainerMenu> implements NativeUiScreen {
    private final List<Slot> sceneSlots;
    private final NativeLogicalContents<ClientPacketListener, AbstractContainerMenu> logical;
    private final NativeInventoryPresentation presentation;
    private final boolean nativeActions;
    private final LongSupplier clock;
    private final NativeCookingHold cookingHold;
    private final int inventoryInputMode;
    private ContainerUi.ActionScope actionScope = new ContainerUi.ActionScope(false, Set.of(), Set.of());
    private boolean activated;
    private final NativeUiImages images = new NativeUiImages();
    private NativeUiRenderer renderer;
    private NativeUiScene.Node scene;
    private NativeUiAnimationLifecycle lifecycle;
    private long animationStarted;
    private NativeUiLayout.Box root;
    private NativeUiLayout.Box windowRoot;
    private NativeUiScene.Node windowFocus;
    private NativeUiScene.Node windowScene;
    private final Map<NativeUiScene.Node, NativeUiCollectionWindow> windows = new IdentityHashMap<>();
    private List<NativeUiPresentation.Draw> draws = List.of();
    private long previousPresentationRevision = -1L;
    private Map<Integer, ItemStack> recipePreviews = Map.of();
    private Map<Integer, ItemStack> craftingPreview = Map.of();
    private Map<Integer, Set<String>> recipeActions = Map.of();
    private long cookingUpdate = -1L;
    private final NativeInventorySourceState tooltipSources = new NativeInventorySourceState();
    private Map<NativeInventorySourceState.Source, Integer> tooltipSlots = Map.of();
    private long tooltipRevision;
    private ItemStack tooltipItem = ItemStack.EMPTY;
    private NativeInventoryItemPresentation.BundleTooltip tooltipData;
    private NativeInventoryItemPresentation.BundleTooltip renderedBundle;
    private final NativeContainerInput inventoryInput = new NativeContainerInput(this::revealFocus);
    private NativeContainerInput nativeInput = inventoryInput;
    private boolean helpView;
    private NativeUiAnimationLifecycle inventoryLifecycle;
    private long inventoryAnimationStarted;

    private List<Holder<BannerPattern>> loomOptions = List.of();
    private Holder<BannerPattern> loomPattern;

    private String anvilName = "";
    private ItemStack anvilInput = ItemStack.EMPTY;

    private List<ItemStack> stoneOptions = List.of();

    private List<ItemStack> previous = List.of();
    private ItemStack previousCarried = ItemStack.EMPTY;
    private final NativeContainerScroll scroll = new NativeContainerScroll();
    private final NativeInventoryFlights flights = new NativeInventoryFlights();
    private final Map<Integer, NativeInventoryFlights.Anchor> anchors = new HashMap<>();
    private long imageRevision;
    private Boolean showTags;

    private void refresh() {
        if (!current()) {
            throw new IllegalStateException("Native inventory no longer owns the current menu");
        }
        if (logical != null && !logical.received()) {
            throw new IllegalStateException("Logical native inventory contents are unavailable");
        }
        renderer.reset();
        showTags = showTags();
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
            // For example, if slots 0 and 4 are disabled the mask is 1 + 16 = 17. The second value
            // is 1 when powered and 0 otherwise.
            for (int slot = 0; slot < 9; slot++) {
                if (crafter.isSlotDisabled(slot)) {
                    disabled |= 1 << slot;
                }
            }
            container.data(List.of(disabled, crafter.isPowered() ? 1 : 0));
        }

        // Scene slots take indices 0 to sceneSlots.size() - 1. Stonecutter options, enchant runes
        // and loom placeholders are appended after them in that order.
        List<ContainerUi.Slot> slots = new ArrayList<>();
        for (int index = 0; index < sceneSlots.size(); index++) {
            slots.add(new ContainerUi.Slot(index, NativeInventoryItemPresentation.values(cookingHold.preview(index, sceneSlots.get(index).getItem()), false, showTags)));
        }
        if (stonecutter() && (Object) menu instanceof StonecutterMenu stonecutter) {
            stoneOptions = stoneOptions(stonecutter);
            // The button is applied to the local menu first. The server is told only if the local
            // menu accepted it, so both sides stay in step.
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
            // The editable name is reset only when the input stack changes, so a name typed by the
            // user survives later refreshes. Empty input gives an empty name.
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
            loomPattern = NativeLoomPatterns.selected(loomOptions, offered,
                    loom.getPatternSlot().hasItem(), loomPattern);
            int button = NativeLoomPatterns.button(offered, loomPattern);
            // A click is sent only when it changes the current selection, so repeated refreshes do
            // not resend it.
            if (button >= 0 && button != loom.getSelectedBannerPatternIndex() && loom.clickMenuButton(minecraft.player, button)) {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, button);
            }
            for (int index = 0; index < loomOptions.size(); index++) {
                // Empty placeholder slots keep one slot index per shown loom option.
                slots.add(new ContainerUi.Slot(slots.size(), Map.of()));
            }
            ((NativeContainerPresentation) presentation).data(List.of(
                    loomOptions.indexOf(loomPattern), loomOptions.size()));
        }
        // One instant is shared by every scene pass, so repeated passes do not advance animations.
        long instant = clock.getAsLong();
        // Each pass rebuilds the scene and then recomputes the collection windows, which depend on
        // the new layout and focus. Passes 0 and 1 may still change the windows. If pass 2 changes
        // them again, refresh fails, so there are at most three scene builds.
        for (int pass = 0; ; pass++) {
            refreshScene(slots, instant);
            if (!updateWindows()) {
                break;
            }
            if (pass >= 2) {
                throw new IllegalArgumentException("Native inventory collection windows did not converge");
            }
        }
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
        // Copies are taken because slot stacks change in place. The first refresh only seeds
        // previous and starts no flights.
        List<ItemStack> current = sceneSlots.stream().map(slot -> slot.getItem().copy()).toList();
        if (!previous.isEmpty()) {
            flights.update(previous, current, anchors(), clock.getAsLong());
        }
        previous = sceneSlots.stream().map(slot -> slot.getItem().copy()).toList();
        previousCarried = menu.getCarried().copy();
        previousPresentationRevision = presentation.revision();
        imageRevision = images.revision();
        // Once activated, outside help, the action scope must stay a subset. Logical contents
        // require a subset scope at all times.
        if (activated && !helping() && !actionScope.subset()) {
            throw new IllegalArgumentException("Native inventory action scope changed");
        }
        if (logical != null && !actionScope.subset()) {
            throw new IllegalArgumentException("Logical native inventory needs a count-one action scope");
        }
        requireSubsetCursor();
        if (authoredController()) {
            nativeInput.initialize();
        }
    }

    private boolean updateWindows() {
        if (!(presentation instanceof NativePlayerPresentation player) || player.helping()) {
            return false;
        }
        NativeUiScene.Node focused = nativeInput.focused();
        // The root box and focused node are compared by identity, so an unchanged layout and focus
        // skip the window update and end the loop.
        if (windowRoot == root && windowFocus == focused) {
            return false;
        }
        windowRoot = root;
        windowFocus = focused;
        // The window cache is an IdentityHashMap keyed by scene nodes. A freshly parsed scene
        // never reuses old node objects, so stale entries are dropped here.
        if (windowScene != scene) {
            windowScene = scene;
            windows.clear();
        }
        return player.windows(NativeUiCollectionWindow.visible(root, focused,
                node -> windows.computeIfAbsent(node, NativeUiCollectionWindow::from)));
    }

    private void refreshScene(List<ContainerUi.Slot> slots, long instant) {
        // The selected source is retained before sources are refreshed and published after, so the
        // selection is checked against the refreshed set.
        retainSelectedSource();
        tooltipSources.refresh(source -> tooltipData(source) != null);
        publishSelectedSource();
        NativeInventorySourceState.Source source = tooltipSources.bundle();
        NativeInventoryItemPresentation.BundleTooltip bundle = tooltipData(source);
        NativeInventoryPresentation.Frame frame = presentation.resolve(menu.containerId, title.getString(),
                slots, NativeInventoryItemPresentation.values(cookingHold.cursor(menu.getCarried()), true, showTags), showTags,
                tooltipSources.view(current -> bundle, showTags));
        // Records which bundle tooltip the scene was resolved with.
        renderedBundle = bundle;
        JsonObject resolved = frame.scene();
        recipePreviews = frame.recipes();
        craftingPreview = frame.craftingPreview();
        recipeActions = frame.recipeActions();
        cookingUpdate = presentation instanceof NativeCookingPresentation cooking ? cooking.message().updateSequence() : -1L;
        // Without native actions the scope is empty, with no referenced slots.
        actionScope = nativeActions ? ContainerUi.actionScope(resolved, frame.containerSlots())
                : new ContainerUi.ActionScope(false, Set.of(), Set.of());
        if (nativeActions) {
            // Every referenced slot index must exist in slots and carry #hover_text. An
            // out-of-range index throws from get.
            for (int slot : actionScope.referencedSlots()) {
                if (!slots.get(slot).presentation().containsKey("#hover_text")) {
                    throw new IllegalArgumentException("Unsupported native manual item description");
                }
            }
        }
        boolean help = helping();
        // True only on the refresh that enters help, so the initial help focus below is applied
        // once.
        boolean enteringHelp = help && !helpView;
        if (help) {
            NativeInventoryHelpText.resolve(resolved, this::nativeHelpKey);
        }
        scene = NativeUiScene.parse(resolved, RENDERERS).root();
        Map<NativeInventorySourceState.Source, Integer> sourceSlots = new HashMap<>();
        tooltipSlots(scene, sourceSlots);
        tooltipSlots = Map.copyOf(sourceSlots);
        tooltipRevision = tooltipSources.revision();
        // Switching into help parks the inventory's animation lifecycle, its start time and its
        // input. Leaving help restores all three, so inventory focus and running animations resume
        // where they stopped.
        if (helpView != help) {
            if (help) {
                inventoryLifecycle = lifecycle;
                inventoryAnimationStarted = animationStarted;
                // A null lifecycle forces the block below to start a new entrance animation for
                // the help scene.
                lifecycle = null;
                // Help gets its own input so help focus never overwrites inventory focus. The
                // pointer is copied so the cursor does not jump.
                nativeInput = new NativeContainerInput(this::revealFocus);
                nativeInput.copyPointerFrom(inventoryInput);
            } else {
                lifecycle = inventoryLifecycle;
                animationStarted = inventoryAnimationStarted;
                nativeInput = inventoryInput;
            }
            helpView = help;
        }
        // A screen that asks to close on player hurt is accepted only when native_hurt_policy is
        // exactly 1. A missing value counts as 0 and fails.
        if (scene.flag("close_on_player_hurt", false) && scene.number("native_hurt_policy", 0F) != 1F) {
            throw new IllegalArgumentException("Native player-hurt screen policy is unavailable");
        }
        // A new lifecycle fires the entrance event at time 0 relative to this instant. A replaced
        // root keeps the elapsed time, so animations already running continue.
        if (lifecycle == null) {
            animationStarted = instant;
            lifecycle = new NativeUiAnimationLifecycle(scene);
            lifecycle.animations().event(scene, "screen.entrance_push", 0L);
        } else {
            lifecycle.replaceRoot(scene, instant - animationStarted);
        }
        layout(instant - animationStarted, -1D, -1D);
        // On entering help, focus goes to the first drawn help_topic node whose toggle_state is
        // on, if there is one.
        if (enteringHelp) {
            draws.stream().map(draw -> draw.box().node()).filter(node -> node.has("help_topic")
                    && node.flag("toggle_state", false)).findFirst().ifPresent(nativeInput::focus);
        }
    }

    private long animationTime() {
        // Elapsed time since the current lifecycle started, in the clock's units.
        return clock.getAsLong() - animationStarted;
    }

    private void tooltipSlots(NativeUiScene.Node node, Map<NativeInventorySourceState.Source, Integer> slots) {
        if (node.has("inventory_slot")) {
            NativeInventorySourceState.Source source = new NativeInventorySourceState.Source(node.string("collection", ""),
                    node.has("collection_index") ? node.get("collection_index").getAsBigDecimal().intValueExact() : -1);
            int slot = node.get("inventory_slot").getAsInt();
            if (source.present()) {
                // Only present sources are bounds-checked and recorded. Slots of other nodes are
                // ignored here.
                if (slot < 0 || slot >= sceneSlots.size()) {
                    throw new IllegalArgumentException("Native tooltip slot is outside the menu");
                }
                Integer previous = slots.putIfAbsent(source, slot);
                // Both operands unbox to int, so values are compared, not Integer identity. The
                // same source on several nodes must name one slot.
                if (previous != null && previous != slot) {
                    throw new IllegalArgumentException("Native tooltip source has conflicting slots");
                }
            }
        }
        node.children().forEach(child -> tooltipSlots(child, slots));
    }

    private Integer sourceSlot(NativeInventorySourceState.Source source) {
        // An exact key match wins. Otherwise every equivalent alias must agree on one slot. Null
        // means the source maps to no slot.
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

    private ItemStack sourceItem(NativeInventorySourceState.Source source) {
        if (source.equals(NativeInventorySourceState.CURSOR)) {
            return menu.getCarried();
        }
        Integer slot = sourceSlot(source);
        return slot == null ? null : sceneSlots.get(slot).getItem();
    }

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
        // Help always uses input mode 1, whatever mode the inventory uses.
        return helping() ? 1 : inventoryInputMode;
    }

    private NativeInventoryItemPresentation.BundleTooltip tooltipData(NativeInventorySourceState.Source source) {
        return tooltipData(sourceItem(source));
    }

    private NativeInventoryItemPresentation.BundleTooltip tooltipData(ItemStack item) {
        // A null item, meaning an unmapped source, returns null and leaves the cache untouched.
        if (item == null) {
            return null;
        }
        // The bundle tooltip is cached by count plus item and components, and recomputed only when
        // these differ. The stored copy keeps the cache key from changing when the slot's stack is
        // later mutated.
        if (item.getCount() != tooltipItem.getCount()
                || !ItemStack.isSameItemSameComponents(item, tooltipItem)) {
            NativeInventoryItemPresentation.BundleTooltip data = NativeInventoryItemPresentation.bundleTooltip(item,
                    preview -> BedrockCreativeCatalog.toNative(preview, minecraft.level.registryAccess()));
            tooltipItem = item.copy();
            tooltipData = data;
        }
        return tooltipData;
    }

    private void scrollAnimation(boolean released) {
        NativeUiScene.Node target = scroll.animationTarget();
        // Does nothing when there is no scroll target or no lifecycle. On release, active and
        // released fire at the same timestamp, in that order.
        if (target == null || lifecycle == null) {
            return;
        }
        long now = animationTime();
        lifecycle.animations().event(target, "scrollbar.active", now);
        if (released) {
            lifecycle.animations().event(target, "scrollbar.released", now);
        }
    }
}
