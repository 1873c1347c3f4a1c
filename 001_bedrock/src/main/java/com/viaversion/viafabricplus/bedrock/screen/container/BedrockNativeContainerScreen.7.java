package com.viaversion.viafabricplus.bedrock.screen.container;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiFocus;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScreen;

import it.unimi.dsi.fastutil.ints.Int2ObjectMaps;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.LongSupplier;
import java.util.stream.IntStream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.HashedStack;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.draberia.viabedrock.api.model.NativeContainerAction;
import net.draberia.viabedrock.api.model.NativeCookingAction;
import net.draberia.viabedrock.api.model.NativeCookingHoldAction;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;
import org.lwjgl.glfw.GLFW;

public final class BedrockNativeContainerScreen extends AbstractContainerScreen<AbstractContainerMenu>
        implements NativeUiScreen {

    private static final int COALESCE_STACK = NativeUiInput.symbol("button.coalesce_stack");
    private final ClientPacketListener owner;
    private final List<Slot> sceneSlots;
    private final NativeInventoryPresentation presentation;
    private final LongSupplier clock;
    private final NativeCookingHold cookingHold;
    private final NativeCookingSourceInput sourceInput;
    private DragInput dragInput;
    /**
     * No subset scope until the server supplies one.
     */
    private ContainerUi.ActionScope actionScope = new ContainerUi.ActionScope(false, Set.of(), Set.of());
    private boolean activated;
    private NativeUiLayout.Box root;
    private NativeContainerGeometry geometry;
    /**
     * Set to -1 so it does not match any presentation revision before the first refresh.
     */
    private long previousPresentationRevision = -1;
    private final Map<Integer, String> pointerSources = new HashMap<>();
    /**
     * Both set to -1 until the first pointer move.
     */
    private double pointerX = -1;
    private double pointerY = -1;
    private final NativeInventorySourceState tooltipSources = new NativeInventorySourceState();
    private NativeInventoryItemPresentation.BundleTooltip tooltipData;
    /**
     * Buttons whose presses were captured; while any remain, component input stays disabled.
     */
    private final Set<Integer> capturedButtons = new HashSet<>();
    private final Set<Integer> nativeButtons = new HashSet<>();
    private NativeContainerInput nativeInput = inventoryInput;
    private boolean helpView;
    /**
     * Buttons whose next release should be ignored.
     */
    private final Set<Integer> consumedReleases = new HashSet<>();
    private RecipePress recipePress;

    private record RecipePress(int button, int recipe, NativeCookingAction.Mode mode) {
    }

    private static final List<String> CRAFTER_SLOT_BUTTONS = IntStream.range(0, 9)
            .mapToObj(slot -> "disabled_button" + slot).toList();
    private final NativeContainerScroll scroll = new NativeContainerScroll();
    private SelectedPreview selectedPreview;
    private EditBox search;
    private boolean searchInput;
    private NativeUiLayout.Box searchBox;
    private Boolean showTags;

    private record SlotInput(ContainerInput input, int button) {
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (closing()) return true;
        if (!current()) return false;
        // A new press clears any consumed release left over from an earlier gesture on this
        // button.
        consumedReleases.remove(event.button());
        // While a drag or a cooking hold is running, presses go only to native input and never
        // reach vanilla slot handling.
        if (dragInput != null || cookingHold.busy()) {
            mouseMoved(event.x(), event.y());
            String source = source(event.button());
            pointerSources.put(event.button(), source);
            var controls = nativeInput.button(source, true, inputMode(), clock.getAsLong(), viewInputEnabled());
            if (!waitingForPreference()) bookkeepingEvents(controls);
            nativeButtons.add(event.button());
            return true;
        }
        boolean clearSearch = presentation instanceof NativeCookingPresentation
                && geometry.clearsSearch(event.x(), event.y(), source(event.button()));
        // Clearing the search may force input through even if the view is otherwise disabled, but
        // only when nothing waits for a preference and no button is captured.
        boolean editorInput = clearSearch && !waitingForPreference() && capturedButtons.isEmpty();
        if (!clearSearch && search != null && search.visible && searchBox != null
                && searchBox.visibleBounds().contains(event.x(), event.y())
                && search.mouseClicked(event, doubleClick)) {
            focusSearch();
            return true;
        }
        // Clicking any other focus target releases the search field.
        if (!clearSearch && searchInput && NativeUiFocus.targets(
                root,
                node -> true
        ).stream().anyMatch(target -> target.box().visibleBounds().contains(
                event.x(),
                event.y()
        ))) releaseSearch();
        setFocused(null);
        String legacySource = source(event.button());
        // A shift-right or shift-fourth click on a recipe or slot of the player inventory becomes
        // an auto-place input instead of the plain select source.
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
            // The pointer is updated before the press, so the press hits the node under the
            // current position.
            var hover = nativeInput.pointer(event.x(), event.y(), inputMode(), clock.getAsLong(), editorInput
                    || pointerEnabled());
            componentEvent = nativeInput.button(componentSource, true, inputMode(), clock.getAsLong(), editorInput
                    || viewInputEnabled());
            if (!waitingForPreference()) componentEvents(hover);
        }
        // While a preference is pending, the player view is busy or a cooking bundle is pending,
        // the press is captured and not handled. Events are only bookkept when no preference is
        // pending.
        if (waitingForPreference() || presentation instanceof NativePlayerPresentation player && !player.idle() || presentation instanceof NativeCookingPresentation cooking && cooking.bundlePending()) {
            if (componentEvent != null && !waitingForPreference()) bookkeepingEvents(componentEvent);
            capturedButtons.add(event.button());
            return true;
        }
        // Once any button is captured, later presses are captured too, until the captured set
        // empties.
        if (!capturedButtons.isEmpty()) {
            if (componentEvent != null) bookkeepingEvents(componentEvent);
            capturedButtons.add(event.button());
            return true;
        }
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT && scroll.press(root, event.x(), event.y())) {
            if (componentEvent != null) bookkeepingEvents(componentEvent);
            scrollAnimation(false);
            refreshSafely();
            return true;
        }
        String input = componentSource;
        // A coalesce press on an inventory slot is fully handled by native input; nothing is sent
        // from here.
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
        // The handlers below run in order, and the first that matches consumes the press.
        if (help() != null && geometry.help(event.x(), event.y(), input)) {
            openHelp();
            nativeButtons.add(event.button());
            return true;
        }
        var command = geometry.command(event.x(), event.y(), input);
        if ("button.stone_select".equals(command) && stonecutter()) {
            selectStone(geometry.commandIndex(event.x(), event.y(), input));
            nativeButtons.add(event.button());
            return true;
        }
        if ("button.menu_ok".equals(command) && beacon()) {
            beaconButton(geometry.commandCollection(event.x(), event.y(), input));
            nativeButtons.add(event.button());
            return true;
        }
        if ("button.menu_ok".equals(command) && enchanting()) {
            enchant(geometry.commandIndex(event.x(), event.y(), input));
            nativeButtons.add(event.button());
            return true;
        }
        if ("button.pattern_select".equals(command) && loom()) {
            selectPattern(geometry.commandIndex(event.x(), event.y(), input));
            nativeButtons.add(event.button());
            return true;
        }
        // Crafter commands disabled_button0 to disabled_button8 map to crafter slots 0 to 8.
        if (command != null && crafter()) {
            crafterSlotState(CRAFTER_SLOT_BUTTONS.indexOf(command), true);
            nativeButtons.add(event.button());
            return true;
        }
        // Closing returns without tracking the button, since the screen is going away.
        if (geometry.closes(event.x(), event.y(), input)) {
            onClose();
            return true;
        }
        var preference = geometry.preference(event.x(), event.y());
        if (preference != null) {
            nativeButtons.add(event.button());
            return true;
        }
        var recipe = geometry.recipe(event.x(), event.y());
        if (recipe != null) {
            // The press is captured even when the recipe has no mode for this input.
            capturedButtons.add(event.button());
            var mode = recipe.inputs().get(input);
            if (presentation instanceof NativePlayerPresentation) {
                if (mode != null) BedrockNativePlayerInventory.action(owner, menu, recipe.id(), playerMode(mode));
            } else if (mode != null && BedrockNativeCooking.action(owner, menu, recipe.id(), mode, 0)) {
                // The press is remembered only if a cooking action was sent, so that resetCooking
                // can release this button when the recipe resets.
                recipePress = new RecipePress(event.button(), recipe.id(), mode);
            }
            return true;
        }
        if (helpView) {
            nativeButtons.add(event.button());
            return true;
        }
        // With a subset action scope, every other click is swallowed. Only a right click on an
        // active in-scope slot of an activated screen sends a single auto-place.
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
            // The first matching slot decides. If it cannot be picked up, the loop ends and the
            // click falls through to vanilla handling.
            if (!menuSlot.isActive() || !menuSlot.hasItem()
                    || !menuSlot.mayPickup(minecraft.player)) break;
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
            // The hold is set up before the pickup click, so the hold state already exists when
            // the pickup is sent.
            slotClicked(menuSlot, slot, 0, ContainerInput.PICKUP);
            return true;
        }
        // Snapshot taken so that only a drag started by this very press is taken over below.
        boolean wasQuickCrafting = isQuickCrafting;
        boolean handled = super.mouseClicked(event, doubleClick);
        // Only a drag that vanilla began on this press, with the right or fourth button over a
        // slot, is taken over. Without the drag payload channel, or while carrying a bundle,
        // vanilla drag handling continues via a zero-delta mouseDragged.
        if (!wasQuickCrafting && isQuickCrafting && !doubleClick
                && (event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT || event.button() == GLFW.GLFW_MOUSE_BUTTON_4)
                && geometry.hovered(event.x(), event.y()) >= 0) {
            if (!ClientPlayNetworking.canSend(NativeInventoryDragPayload.TYPE)
                    || menu.getCarried().has(DataComponents.BUNDLE_CONTENTS)) {
                super.mouseDragged(event, 0, 0);
            } else {
                // The carried stack is copied so the drag keeps its starting count while the
                // server changes the real carried stack. Vanilla quick-craft state is cleared so
                // both paths never send drag packets for the same gesture.
                dragInput = new DragInput(event.button(), menu.getCarried().copy());
                isQuickCrafting = false;
                quickCraftSlots.clear();
                // QUICK_CRAFT buttons pack the drag mode above the stage: (mode << 2) | stage,
                // with stage 0 start, 1 add slot, 2 end. For the fourth button (mode 1) that gives
                // 4, 5 and 6; for the right button (mode 0) it gives 0, 1 and 2.
                sendDragInput(
                        AbstractContainerMenu.SLOT_CLICKED_OUTSIDE,
                        dragInput.mode() << 2
                );
                // The slot under the pointer at press time joins the drag at once, before any
                // movement.
                visitDragSlot(event.x(), event.y());
            }
        }
        return handled;
    }

    private void visitDragSlot(double x, double y) {
        DragInput drag = dragInput;
        if (drag == null || !current()) return;
        int slot = geometry.hovered(x, y);
        // Hovered indexes outside the menu are ignored, and no slot is added once the slot count
        // reaches the dragged count. With 3 items carried, at most 3 slots are visited, so each
        // gets at least one.
        if (slot < 0 || slot >= menu.slots.size() || drag.slots.size()
                >= drag.item.getCount()) return;
        Slot target = menu.getSlot(slot);
        // A slot is sent only once per drag, and only if it is active and can take the dragged
        // stack.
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

    private void finishDragInput() {
        DragInput drag = dragInput;
        if (drag == null) return;
        // The drag is cleared before sending, so a second call does nothing. The button's release
        // is marked as consumed so it is not handled as a new click.
        dragInput = null;
        consumedReleases.add(drag.button);
        if (current()) sendDragInput(AbstractContainerMenu.SLOT_CLICKED_OUTSIDE, (drag.mode() << 2) | 2);
    }

    private static final class DragInput {
        private final int button;
        private final ItemStack item;
        private final Set<Integer> slots = new HashSet<>();

        private DragInput(int button, ItemStack item) {
            this.button = button;
            this.item = item;
        }

        private int mode() {
            // The fourth button drags in mode 1; every other button uses mode 0.
            return button == GLFW.GLFW_MOUSE_BUTTON_4 ? 1 : 0;
        }
    }

    /**
     * Maps a mouse button to its native input source. Buttons other than right and the fourth map
     * to an empty source.
     */
    private static String source(int button) {
        return switch (button) {
            case GLFW.GLFW_MOUSE_BUTTON_RIGHT -> "button.menu_select";
            case GLFW.GLFW_MOUSE_BUTTON_4 -> "button.menu_secondary_select";
            default -> "";
        };
    }

    @Override
    public void mouseMoved(double x, double y) {
        if (closing()) return;
        // The pointer position is stored even when the screen is not current, so later frames use
        // the latest position.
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
            // Pending hold actions are flushed on every move while the hold is busy, and the shown
            // quantity follows the hold.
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
     * Component input requires that no preference is pending and no button is captured, whatever
     * the view state.
     */
    private boolean componentEnabled() {
        return (helping() || (presentation instanceof NativeCookingPresentation cooking && (cooking.idle() && !cookingHold.busy()))
                || (presentation instanceof NativePlayerPresentation player && (player.helping() || player.idle()))
                || (presentation instanceof NativeContainerPresentation container && container.localControls()))
                && !waitingForPreference() && capturedButtons.isEmpty();
    }

    private boolean viewInputEnabled() {
        // Cooking views take view input even while buttons are captured; only a pending preference
        // blocks them.
        return presentation instanceof NativeCookingPresentation && !waitingForPreference() || componentEnabled();
    }

    private boolean pointerEnabled() {
        // In input mode 2 the pointer counts only while the right or fourth button is held.
        if (inputMode() == 2 && !pointerSources.containsKey(GLFW.GLFW_MOUSE_BUTTON_RIGHT) && !pointerSources.containsKey(GLFW.GLFW_MOUSE_BUTTON_4)) return false;
        if (dragInput != null) return !waitingForPreference();
        return (presentation instanceof NativePlayerPresentation
                || presentation instanceof NativeCookingPresentation) && !waitingForPreference()
                || componentEnabled();
    }

    private boolean cookingHoldInside() {
        return cookingHold.inside(geometry);
    }

    void advanceCookingInput() {
        if (!current() || closing() || !(presentation instanceof NativeCookingPresentation cooking)) return;
        boolean changed = cookingHold.frame(
                clock.getAsLong(),
                cookingHoldInside(),
                menu.getCarried(),
                cooking,
                this::sendCookingHold
        );
        // Hold-input state is synced every frame; a refresh happens only when the hold changed.
        cooking.holdInput(cookingHold.busy());
        if (!changed) return;
        cooking.quantity(cookingHold.quantity());
        refresh();
    }

    private void sendCookingHold(NativeCookingHoldAction action) {
        ClientPlayNetworking.send(new NativeCookingHoldPayload(action));
    }

    /**
     * Copies the cooking selection into the tooltip source state before that state is changed.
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
                // The preview is rebuilt only when the slot, count, tag display or item changes,
                // so an unchanged selection keeps the same bindings.
                if (selectedPreview == null || selectedPreview.slot != source.slot()
                        || selectedPreview.stack.getCount()
                        != source.count()
                        || !Objects.equals(selectedPreview.showTags, showTags)
                        || !ItemStack.isSameItemSameComponents(
                        selectedPreview.stack,
                        item
                )) {
                    // The preview shows the selected count, not the slot count. A slot of 64 with
                    // 16 selected previews 16.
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

    void advanceSourceInput(double x, double y) {
        if (sourceInput == null || !current() || closing()) return;
        if (inputMode() == 2 && !helping() && !helpView && !closing()) {
            // Source input works in window pixels. At GUI scale 3, x = 100 becomes 300. The scale
            // never drops below 1.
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
        // A refresh happens only when the presentation revision moved.
        if (presentation.revision() != previousPresentationRevision) refresh();
    }

    private record SelectedPreview(
            int slot,
            ItemStack stack,
            Boolean showTags,
            ContainerUi.SelectedItem bindings
    ) {
    }

    /**
     * Returns false when the event does not apply to this screen, and true otherwise, even for
     * edges that do nothing.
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
                // A completed gesture ends every running operation: source selection, drag,
                // cooking hold and recipe.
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
                // Tooltip sources finish an operation only when one of them was actually running.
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
                    // The release of the button that started the recipe is consumed, so it does
                    // not trigger another click.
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

}
