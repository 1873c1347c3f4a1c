package com.viaversion.viafabricplus.bedrock.screen.container;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiImages;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiRenderer;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScreen;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.draberia.viabedrock.api.model.NativeContainerAction;
import net.draberia.viabedrock.api.model.NativeCookingAction;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;

public final class BedrockNativeContainerScreen extends AbstractContainerScreen<AbstractContainerMenu> implements NativeUiScreen {
    private static final int COALESCE_STACK = NativeUiInput.symbol("button.coalesce_stack");

    private final ClientPacketListener owner;
    private final AbstractContainerScreen<?> ordinary;
    private final List<Slot> sceneSlots;
    private final NativeInventoryPresentation presentation;
    private final boolean nativeActions;

    private final LongSupplier clock;
    private final NativeCookingHold cookingHold;
    private final NativeCookingSourceInput sourceInput;
    private DragInput dragInput;
    private ContainerUi.ActionScope actionScope = new ContainerUi.ActionScope(false, Set.of(), Set.of());
    private boolean activated;
    private final NativeUiImages images = new NativeUiImages();
    private NativeUiRenderer renderer;
    private boolean exitFinished;
    private NativeUiLayout.Box root;
    private Map<Integer, Set<String>> recipeActions = Map.of();
    private final Map<Integer, String> pointerSources = new HashMap<>();
    private final Map<Integer, String> dropSources = new HashMap<>();
    private final Set<Integer> capturedButtons = new HashSet<>();
    private final Set<Integer> nativeButtons = new HashSet<>();
    private final NativeContainerInput inventoryInput = new NativeContainerInput(this::revealFocus);
    private NativeContainerInput nativeInput = inventoryInput;
    private boolean helpView;
    private boolean keyboardPressed;
    private final Set<Integer> consumedReleases = new HashSet<>();
    private RecipePress recipePress;
    private PreferenceChange preferenceChange;

    private record RecipePress(int button, int recipe, NativeCookingAction.Mode mode) {
    }

    private boolean fallingBack;
    private final NativeContainerScroll scroll = new NativeContainerScroll();
    private EditBox search;
    private boolean searchInput;

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While closing, every key is swallowed so none reaches the ordinary container handling.
        if (closing()) return true;
        // When current() is false the key is left unhandled so other handlers can take it.
        if (!current()) return false;
        // Key 41 is the key exitSource maps to button.menu_cancel. While a cooking hold is busy it
        // closes at once instead of being routed through native input.
        if (cookingHold.busy() && event.key() == 41) {
            onClose();
            return true;
        }
        // While search input is active, keys other than 41 reach the box only if it has focus, and
        // they are consumed either way. The first 41 only drops focus from the box; a later 41
        // falls through to exit handling.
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
        // Full routing runs only when no preference change is pending, the player presentation is
        // idle and no cooking bundle is pending. Otherwise the else branch below still feeds
        // native input so focus can move, but only bookkeeping events are applied.
        if (!waitingForPreference()
                && (!(presentation instanceof NativePlayerPresentation player)
                || player.idle())
                && (!(presentation instanceof NativeCookingPresentation cooking)
                || !cooking.bundlePending())) {
            if (authoredController()) {
                var exit = exitSource(event);
                if (exit != null) {
                    // The inventory key over a hovered search box is swallowed rather than closing
                    // the screen.
                    if (exit.equals("button.menu_inventory_cancel") && searchHovered()) return true;
                    keyboardExit(exit);
                    return true;
                }
            }
            if (authoredController() && !helpView && Minecraft.getInstance().options.keyDrop.matches(event)) {
                // The source is fixed at press time and looked up again on release. Repeats and a
                // Control change in between therefore keep releasing the same drop button.
                var source = this.dropSources.computeIfAbsent(event.key(), ignored -> event.hasControlDown()
                        ? "button.menu_inventory_drop_all"
                        : "button.menu_inventory_drop");
                keyboardInput(source, true);
                return true;
            }
            if (authoredController()) {
                var source = keyboardSource(event.key());
                if (source != null) {
                    var alias = keyboardAlias(event.key());
                    // The alias is pressed before the main source, so cooking navigation sees
                    // button.return or the arrow before menu_ok or the menu direction.
                    if (alias != null) keyboardInput(alias, true);
                    // This marks that a 40 or 44 press happened, so keyReleased can report the
                    // release as consumed even when the release itself handled nothing.
                    if (event.key() == 40
                            || event.key() == 44) keyboardPressed = true;
                    return keyboardInput(source, true);
                }
            }
            if (helpView) {
                if (event.key() == 41) onClose();
                return true;
            }
            // Outside an action subset, unmatched keys get ordinary handling. Inside one, only the
            // exit and inventory keys act (they close) and all others are swallowed.
            if (!actionScope.subset()) return super.keyPressed(event);
            if (event.key() == 41 || minecraft.options.keyInventory.matches(event)) onClose();
            return true;
        }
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

    private boolean cookingKeyboardSlot(NativeContainerInput.Event event) {
        var action = cookingSlotInput(event.button().target());
        // False lets the caller try other handlers. Every later exit returns true, consuming the
        // event even when nothing is clicked.
        if (action == null || !event.node().has("inventory_slot")) return false;
        if (!(presentation instanceof NativeCookingPresentation cooking)
                || !cooking.idle() || cookingHold.busy() || actionScope.subset()) return true;
        var slotIndex = event.node().get("inventory_slot").getAsInt();
        var slot = menu.getSlot(slotIndex);
        // Inactive slots and items the player may not pick up are ignored.
        if (!slot.isActive()
                || (menu.getCarried().isEmpty() && slot.hasItem() && !slot.mayPickup(minecraft.player))) return true;
        // A left pickup onto an empty cursor starts a return hold anchored at the slot centre, for
        // example x 10 and width 18 give 19. The click below is sent whether or not the hold
        // starts.
        if (action.button() == 0 && menu.getCarried().isEmpty() && slot.hasItem() && cooking.holdsAvailable()) {
            var bounds = nativeInput.bounds(event.node());
            if (bounds != null && cookingHold.pickupReturn(slotIndex, slot.getItem(),
                    cooking.message().updateSequence(), clock.getAsLong(),
                    bounds.x() + bounds.width() / 2f, bounds.y() + bounds.height() / 2f)) cooking.holdInput(true);
        }
        slotClicked(slot, slotIndex, action.button(), action.input());
        return true;
    }

    private record SlotInput(ContainerInput input, int button) {
    }

    private boolean keyboardEvents(NativeContainerInput.Result result) {
        // A cooking view with components disabled or a drag in progress only applies bookkeeping
        // events.
        if (presentation instanceof NativeCookingPresentation
                && (!componentEnabled() || dragInput != null)) return bookkeepingEvents(result) || result.consumed();
        boolean handled = componentEvents(result);
        for (var event : result.events()) {
            var button = event.button();
            if (button == null) continue;
            if (button.phase() == 0 || button.phase() == 1) {
                var node = event.node();
                // Drop targets are claimed even without a transition, so their hold and release
                // phases never fall through. With a stack on the cursor only drop_one acts, on
                // slot -999 with button 1.
                if (authoredController() && !helpView
                        && isDropTarget(button.target())) {
                    if (button.transition()) {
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
                // Recipe nodes always stop here, whether or not a mode matched.
                if (node.has("recipe_id")) {
                    var recipe = node.get("recipe_id").getAsInt();
                    var mode = Arrays.stream(NativeCookingAction.Mode.values())
                            .filter(candidate -> NativeUiInput.symbol(candidate.button()) == button.target())
                            .findFirst()
                            .orElse(null);
                    // Auxiliary recipe actions on the player view abandon the native screen for
                    // the ordinary menu.
                    if (mode == null && button.transition()
                            && presentation instanceof NativePlayerPresentation
                            && NativeContainerGeometry.RECIPE_AUXILIARY_ACTIONS.stream()
                            .anyMatch(action -> NativeUiInput.symbol(action) == button.target())) {
                        fallback(new IllegalArgumentException(
                                "Native recipe auxiliary input is not supported"));
                        handled = true;
                        continue;
                    }
                    // Only modes that recipeActions lists for this recipe are sent.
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
                // Coalescing on a slot is consumed without sending anything.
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
                    // An auto-place is sent only after activation, for slots in the action scope
                    // whose scene slot is active.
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

    private boolean playerSlotAction(int slot, int target) {
        var action = playerSlotInput(target);
        // The range check keeps menu.getSlot within menu.slots.
        if (action == null || slot < 0 || slot >= menu.slots.size()) return false;
        slotClicked(menu.getSlot(slot), slot, action.button(), action.input());
        return true;
    }

    private static SlotInput playerSlotInput(int target) {
        // Returns the first entry whose key symbol equals target, or null when none does.
        for (var entry : PLAYER_SLOT_INPUTS.entrySet()) {
            if (NativeUiInput.symbol(entry.getKey()) == target) return entry.getValue();
        }
        return null;
    }

    private static SlotInput cookingSlotInput(int target) {
        var action = playerSlotInput(target);
        // Cooking views accept only the PICKUP subset of the player slot inputs.
        return action != null && action.input() == ContainerInput.PICKUP ? action : null;
    }

    private static boolean playerUnsupportedHostAction(int target) {
        return NativeContainerGeometry.PLAYER_FALLBACK_ACTIONS.stream()
                .anyMatch(action -> NativeUiInput.symbol(action) == target);
    }

    /**
     * The checks run in order and the first match decides. View-scoped mappings are settled by
     * supportsViewTarget alone. Recipe and slot nodes are settled inside their own blocks and
     * never reach the later checks.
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
            // && binds tighter than ||, so this is (authored controller and a drop target) or an
            // action listed for the recipe.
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
        // As a last resort, only close or help_close nodes accept menu_exit or try_menu_exit.
        return (node.string("inventory_command", "").equals("close") || node.flag("help_close", false))
                && (target == NativeUiInput.symbol("button.menu_exit")
                || target == NativeUiInput.symbol("button.try_menu_exit"));
    }

    private void keyboardExit(String source) {
        var result = nativeInput.button(source, true, inputMode(), clock.getAsLong(), componentEnabled());
        keyboardEvents(result);
        // allMatch is true on an empty stream. An exit key that produced no events, or only search
        // deselects, closes the screen; any other event keeps it open.
        if (result.events().stream().allMatch(event -> event.button() != null
                && event.button().target() == NativeUiInput.symbol("button.search_bar_deselected")))
            onClose();
        if (updateWindows()) refreshSafely();
    }

    private String keyboardAlias(int key) {
        // Aliases exist only for cooking views outside help.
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

    private String keyboardSource(int key) {
        return switch (key) {
            case 40 -> "button.menu_ok";
            // For cooking views outside help, key 44 has neither source nor alias, so it does
            // nothing there.
            case 44 -> presentation instanceof NativeCookingPresentation && !helpView
                    ? null : "button.menu_ok";
            case 82 -> "button.menu_up";
            case 81 -> "button.menu_down";
            case 80 -> "button.menu_left";
            case 79 -> "button.menu_right";
            default -> null;
        };
    }

    private boolean keyboardInput(String source, boolean pressed) {
        var previous = nativeInput.focused();
        // A release while a cooking hold is busy is delivered even if view input is disabled, so
        // the hold sees its button go up.
        var result = nativeInput.button(source, pressed, inputMode(), clock.getAsLong(),
                viewInputEnabled() || !pressed && cookingHold.busy());
        boolean handled = !waitingForPreference() && keyboardEvents(result);
        if (updateWindows()) refreshSafely();
        // Moving focus also counts as handled.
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
        // A drop release is consumed and its entry removed even when the screen is not current.
        var dropSource = dropSources.remove(event.key());
        if (dropSource != null) {
            if (current()) keyboardInput(dropSource, false);
            return true;
        }
        var exit = exitSource(event);
        var source = exit != null ? exit : keyboardSource(event.key());
        if (current() && authoredController() && source != null) {
            // In help view the release is also sent to inventoryInput, so that input sees the
            // button go up.
            if (helpView) inventoryInput.button(source, false, 1, clock.getAsLong(), false);
            var alias = keyboardAlias(event.key());
            if (alias != null) keyboardInput(alias, false);
            boolean handled = keyboardInput(source, false);
            if (event.key() != 40
                    && event.key() != 44) return handled;
            var press = recipePress;
            // The press is cleared before the follow-up action with 2 is sent, so it completes
            // only once.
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

    private String exitSource(KeyEvent event) {
        if (event.key() == 41) return "button.menu_cancel";
        return minecraft.options.keyInventory != null && minecraft.options.keyInventory.matches(event)
                ? "button.menu_inventory_cancel" : null;
    }

    // Keep the live packet menu authoritative when an incomplete presentation fails.
    void fallback(RuntimeException error) {
        // A failure raised during cleanup cannot start a second fallback.
        if (fallingBack) return;
        fallingBack = true;
        try {
            if (sourceInput != null && inputMode() == 2) sourceInput.finish();
            finishDragInput();
            deactivate();
            retireCooking();
        } catch (RuntimeException transportError) {
            // Cleanup failures are attached to the original error. The return in catch still runs
            // the finally block, so the warning and the replacement always happen.
            if (transportError != error) error.addSuppressed(transportError);
            return;
        } finally {
            ViaFabricPlusBedrock.impl().logger().warn(
                    "Unsupported native inventory presentation; retaining ordinary menu controls", error);
            var client = Minecraft.getInstance();
            // The ordinary screen replaces this one only while this screen is shown, the same
            // connection is still connected and the player still has this menu open.
            if (client.gui.screen() == this && client.getConnection() == owner
                    && owner.getConnection().isConnected()
                    && client.player != null && client.player.containerMenu == menu)
                BedrockNativeContainers.replace(ordinary);
        }
    }

    private void retireCooking() {
        // All input state is dropped before the presentation is retired, so nothing pending
        // survives into the retired menu.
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

    void discard() {
        releaseSearch();
        if (renderer != null) renderer.close();
        images.close();
    }

    @Override
    public void removed() {
        // exitFinished is set before anything that can throw. discard and super.removed still run
        // if deactivation or retirement fails.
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
