package com.viaversion.viafabricplus.bedrock.screen.container;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScreen;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiToggle;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.draberia.viabedrock.api.model.NativeBundleAction;
import net.draberia.viabedrock.api.model.NativeCookingAction;
import net.draberia.viabedrock.api.model.NativeCookingMessage;
import net.draberia.viabedrock.api.resourcepack.ui.BundleTooltipLayout;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;
import net.draberia.viabedrock.protocol.model.FurnaceOptions;

/**
 * Container screen that sends mouse and controller input through the native UI model first and
 * falls back to the vanilla container handling only when no native path consumes it. Press,
 * release and preference state is kept across events.
 */
public final class BedrockNativeContainerScreen extends AbstractContainerScreen<AbstractContainerMenu> implements NativeUiScreen {
    private final ClientPacketListener owner;
    private final NativeInventoryPresentation presentation;
    private final LongSupplier clock;
    private final NativeCookingHold cookingHold;
    private final NativeCookingSourceInput sourceInput;
    private DragInput dragInput;
    private ContainerUi.ActionScope actionScope = new ContainerUi.ActionScope(false, java.util.Set.of(), java.util.Set.of());
    private NativeUiLayout.Box root;
    private NativeContainerGeometry geometry;
    private final Map<Integer, String> pointerSources = new HashMap<>();
    private long cookingUpdate = -1L;
    private final NativeInventorySourceState tooltipSources = new NativeInventorySourceState();
    private NativeInventoryItemPresentation.BundleTooltip tooltipData;
    private final Set<Integer> capturedButtons = new HashSet<>();
    private final Set<Integer> nativeButtons = new HashSet<>();
    private final NativeContainerInput inventoryInput = new NativeContainerInput(this::revealFocus);
    private NativeContainerInput nativeInput = inventoryInput;
    private boolean helpView;
    private final Set<Integer> consumedReleases = new HashSet<>();
    private RecipePress recipePress;

    private record RecipePress(int button, int recipe, NativeCookingAction.Mode mode) {
    }

    private PreferenceChange preferenceChange;

    private record PreferenceChange(long update, long sentAt, FurnaceOptions expected) {
    }

    private final NativeContainerScroll scroll = new NativeContainerScroll();
    private EditBox search;
    private boolean searchInput;

    /**
     * Handles button events in phases 0 and 1 only. The help view, an open help panel and an
     * active drag all block inventory actions, but exit and reset targets are still consumed.
     * Returns true when any event was handled.
     */
    private boolean controllerEvents(final NativeContainerInput.Result result) {
        final boolean available = !helpView && !helping() && dragInput == null;
        boolean handled = false;
        for (final NativeContainerInput.Event event : result.events()) {
            final NativeUiInput.ButtonEvent input = event.button();
            if (input == null || input.phase() != 0 && input.phase() != 1) continue;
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
                // A reset target counts as handled only when the input layer reports the batch as
                // consumed.
                handled |= resetCooking(event) && result.consumed();
                continue;
            }
            if (authoredController() && NativeInventorySourceState.navigation(input.target())) {
                // Navigation acts on the press edge only. Releases and repeats are skipped without
                // being marked handled.
                if (!input.transition() || !input.pressed() || !available || !current()
                        || closing() || !componentEnabled() || !nativeInput.enabled(event.node())) continue;
                try {
                    final ItemStack selected = sourceItem(tooltipSources.selected(menu.getCarried().isEmpty()));
                    final NativeInventoryItemPresentation.BundleTooltip contents = tooltipData(tooltipSources.bundle());
                    // Mode 2 with an open bundle needs the selection transport. The exception
                    // takes the same fallback path as any other failure here.
                    if (tooltipSources.mode() == 2 && contents != null && !bundleInputAvailable(true)) {
                        throw new IllegalArgumentException("Native bundle selection transport is unavailable");
                    }
                    handled |= tooltipSources.navigate(input.target(),
                            selected != null && selected.isEmpty(),
                            contents == null ? null : BundleTooltipLayout.resolve(contents.contents()));
                } catch (final RuntimeException unsupported) {
                    // After a fallback the event is still reported as handled, so it is not
                    // replayed into vanilla input.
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
            // Exit targets are always consumed. The inventory exit button does not close the
            // screen while the search box is hovered.
            if (NativeContainerInput.exitTarget(input.target())) {
                if (input.transition() && current() && !closing() && nativeInput.enabled(event.node())
                        && (input.target() != NativeUiInput.symbol("button.menu_inventory_exit") || !searchHovered()))
                    onClose();
                handled = true;
                continue;
            }
            // A negative value means the target is not a cursor-drop button.
            final int button = NativeContainerInput.cursorDropButton(input.target());
            if (button < 0) continue;
            // Drops the carried stack outside the container. Nothing is sent while the cursor is
            // empty or the action scope is a subset.
            if (input.transition() && available && current() && !closing() && componentEnabled()
                    && nativeInput.enabled(event.node()) && !actionScope.subset()
                    && !menu.getCarried().isEmpty())
                slotClicked(null, AbstractContainerMenu.SLOT_CLICKED_OUTSIDE, button, ContainerInput.PICKUP);
            handled = true;
        }
        return handled;
    }

    /**
     * Updates hover and pre-press state before the controller events read it. Hover is retained
     * before and published after, so controllerEvents sees the current selection.
     */
    private boolean bookkeepingEvents(final NativeContainerInput.Result result) {
        if (presentation instanceof NativeCookingPresentation && !componentEnabled()
                && result.events().stream().anyMatch(event -> event.change() != null)) {
            nativeInput.restoreToggleBindings();
        }
        retainSelectedSource();
        try {
            for (final NativeContainerInput.Event event : result.events()) {
                // Records the source only on the first frame of a take or place press, where phase
                // is 1 and the previous phase was not 1.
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
                // A pressed hover event enters the slot and a released one leaves it.
                if (event.button().pressed()) tooltipSources.hover(source, tooltipData(source) != null);
                else tooltipSources.leave(source);
            }
        } catch (final RuntimeException error) {
            // A failure here skips controllerEvents and publishSelectedSource for the whole batch.
            fallback(error);
            return true;
        }
        final boolean handled = controllerEvents(result);
        publishSelectedSource();
        return handled;
    }

    /**
     * While help is open, every event goes to the help panel and the batch is always reported as
     * handled.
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
        // Opening help ends the batch, so later events in the same result are dropped.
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
            // Preference changes accumulate over the batch starting from this snapshot. At most
            // one request is sent, and only when the result differs.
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
                if (event.button() != null && NativeCookingNavigation.supports(event.button().target())) {
                    // Navigation applies only when idle, when the node is enabled, when this
                    // screen is the shown one, and when the last seen message sequence matches the
                    // current one. Otherwise it is consumed with no effect.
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
                // The pending change is recorded before sending. waitingForPreference then
                // suppresses component events until the server reflects it.
                preferenceChange = new PreferenceChange(message.updateSequence(), clock.getAsLong(), desired);
                try {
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

    private boolean bundleEvents(final NativeContainerInput.Result result) {
        boolean handled = false;
        for (final NativeContainerInput.Event event : result.events()) handled |= bundleEvent(event);
        return handled;
    }

    /**
     * With selection true the player inventory checks the selection transport. Cooking screens
     * answer the same for both.
     */
    private boolean bundleInputAvailable(final boolean selection) {
        if (presentation instanceof NativePlayerPresentation)
            return selection
                    ? BedrockNativePlayerInventory.bundleSelectionAvailable(owner, menu)
                    : BedrockNativePlayerInventory.bundlesAvailable(owner, menu);
        return presentation instanceof NativeCookingPresentation cooking && cooking.bundlesAvailable();
    }

    /**
     * A take or place transition is consumed even when it ends in fallback. It is passed on only
     * when no source item, no bundle action, or (outside cooking) no bundle transport exists.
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
                // The bundle root is the clicked slot when the cursor is empty and the cursor
                // bundle otherwise.
                final NativeInventorySourceState.Source root = menu.getCarried().isEmpty() ? source : NativeInventorySourceState.CURSOR;
                // Only SECONDARY actions carry a selected cell. -1 means none and selects the
                // overload without a cell.
                final int selectedCell = kind == NativeBundleAction.Kind.SECONDARY
                        ? tooltipSources.selectedCell(root)
                        : -1;
                if (selectedCell >= 0 && !bundleInputAvailable(true))
                    throw new IllegalArgumentException("Native bundle selection transport is unavailable");
                // A non-idle player presentation sends nothing, but the event is still consumed.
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
     * Returns the current options unchanged unless the cooking view is idle, shown, and (for
     * layout controls) the cursor is empty.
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
            // A stale message sequence means the view is behind, so the change is ignored.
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
     * Clears the pending change once a newer message sequence shows the expected tab, filtering
     * and layout. For example, a change recorded at update 5 is still pending at update 5, and
     * clears at update 6 if the book matches. A newer but different book keeps it pending.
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

    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double progressX, final double progressY) {
        if (closing()) return true;
        // Authored controllers also get the move, so hover follows the drag.
        if (authoredController()) mouseMoved(event.x(), event.y());
        if (dragInput != null) {
            // During a drag only its own button visits slots. Every other button's drag is
            // swallowed.
            if (dragInput.button == event.button()) visitDragSlot(event.x(), event.y());
            return true;
        }
        if (capturedButtons.contains(event.button()) || nativeButtons.contains(event.button())) return true;
        if (!current()) return false;
        // Button 1 drags scroll the root instead of reaching vanilla dragging.
        if (event.button() == 1 && scroll.drag(root, event.x(), event.y())) {
            scrollAnimation(false);
            refreshSafely();
            return true;
        }
        // In a subset action scope, drags are consumed without reaching the vanilla container.
        return actionScope.subset() || super.mouseDragged(event, progressX, progressY);
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        if (closing()) return true;
        // Without an authored controller, every release counts as a finished gesture.
        boolean gestureReleaseDelivered = !authoredController();
        final boolean touch = inputMode() == 2;
        // Touch keeps the pressed source until after the pointer update below. Desktop drops it at
        // once.
        final String pressedSource = touch
                ? pointerSources.get(event.button())
                : pointerSources.remove(event.button());
        // Without a recorded press, the source is derived from the button.
        final String componentSource = pressedSource == null ? source(event.button()) : pressedSource;
        if (current() && authoredController()) {
            if (helpView)
                inventoryInput.button(componentSource, false, 1, clock.getAsLong(), false);
            // Hover is updated before the release, so the release resolves against the node under
            // the pointer. A drag or cooking hold keeps the release enabled even when view input
            // is off.
            final NativeContainerInput.Result hover = nativeInput.pointer(event.x(), event.y(), inputMode(),
                    clock.getAsLong(), pointerEnabled());
            final NativeContainerInput.Result released = nativeInput.button(componentSource, false, inputMode(),
                    clock.getAsLong(), viewInputEnabled() || dragInput != null || cookingHold.busy());
            // Results are still computed, so press state stays consistent, but their events are
            // dropped while a preference change is pending.
            if (!waitingForPreference()) {
                componentEvents(hover);
                componentEvents(released);
            }
            // A gesture counts as delivered only when a phase 0 release completed a cooking reset
            // or hit a take or place button on an inventory slot.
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
            // After lifting a touch, the pointer is re-sent without the source so hover state
            // settles.
            if (current() && inputMode() == 2 && !waitingForPreference())
                componentEvents(nativeInput.pointer(event.x(), event.y(), inputMode(), clock.getAsLong(), pointerEnabled()));
        }
        // A release that ends a cooking hold flushes the held quantity and consumes the button.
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
        if (dragInput != null && (authoredController() || dragInput.button == event.button())) {
            // An undelivered gesture keeps the drag open and still swallows the release.
            if (gestureReleaseDelivered) {
                finishDragInput();
                consumedReleases.add(event.button());
            }
            return true;
        }
        // Buttons whose press was taken by native input or captured are recorded, so later
        // releases are also kept from the container.
        if (nativeButtons.remove(event.button())) {
            consumedReleases.add(event.button());
            return true;
        }
        if (capturedButtons.remove(event.button())) {
            consumedReleases.add(event.button());
            final RecipePress press = recipePress;
            if (press != null && press.button == event.button()) {
                recipePress = null;
                // A recipe press fires its action with phase 2 only when the same button is
                // released.
                BedrockNativeCooking.action(owner, menu, press.recipe, press.mode, 2);
            }
            return true;
        }
        // Releases already consumed by this screen must not reach the container
        if (consumedReleases.contains(event.button())) return true;
        if (!current()) return false;
        // Ends a button 1 scroll drag and animates to rest.
        if (event.button() == 1 && scroll.release()) {
            scrollAnimation(true);
            return true;
        }
        return actionScope.subset() || super.mouseReleased(event);
    }
}
