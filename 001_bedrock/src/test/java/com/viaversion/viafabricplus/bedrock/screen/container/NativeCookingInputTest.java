/*
 * Tests three parts of the cooking screen's input. NativeCookingActions numbers recipe presses and
 * holds against a clock the test sets in nanoseconds. NativeCookingSourceInput picks cells and
 * moves them through a Transport that records each start call. NativeInventorySourceState maps
 * bundle clicks and arrow keys. message() builds a furnace view with 39 slots and a single recipe,
 * and press() builds the pressed button event that each tap uses.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.api.model.NativeBundleAction;
import net.draberia.viabedrock.api.model.NativeCookingAction;
import net.draberia.viabedrock.api.model.NativeCookingActionResult;
import net.draberia.viabedrock.api.model.NativeCookingHoldAction;
import net.draberia.viabedrock.api.model.NativeCookingHoldResult;
import net.draberia.viabedrock.api.model.NativeCookingMessage;
import net.draberia.viabedrock.api.model.NativeCookingSourceAction;
import net.draberia.viabedrock.api.resourcepack.ui.BundleTooltipLayout;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;
import org.junit.jupiter.api.Test;

class NativeCookingInputTest {
    /**
     * The symbols are looked up once and shared by every press below.
     */
    private static final int TAKE_ALL = NativeUiInput.symbol("button.container_take_all_place_all");
    private static final int TAKE_HALF = NativeUiInput.symbol("button.container_take_half_place_one");

    private static NativeCookingMessage message() {
        final List<ContainerUi.Slot> slots = new ArrayList<>();
        for (int slot = 0; slot < 39; slot++) slots.add(new ContainerUi.Slot(slot, Map.of()));
        final CookingUi.Book book = new CookingUi.Book(2, false, 0, false, 0, 0, 0, "", "", new CookingUi.Selection("", -1),
            List.of(new CookingUi.Recipe(1, 1, 0, true, "Iron", 0, Map.of())), List.of(1));
        return new NativeCookingMessage(0, 3, 1, 1, new CookingUi.MenuView(3, CookingUi.Family.FURNACE, "Furnace", slots, Map.of(),
            new CookingUi.Progress(0, 0, 0, 0), book), Map.of());
    }

    private static NativeUiInput.ButtonEvent press(int target) {
        return new NativeUiInput.ButtonEvent(target, 1, 0, true, true, true, false);
    }

    /**
     * A recipe press runs from phase 0 to phase 2 under one request number and blocks other
     * requests until answered; a hold keeps its number through UPDATE and RELEASE, a refused hold
     * reports it, and an unanswered request expires 10 seconds after it was sent, whatever is sent
     * later.
     */
    @Test
    void recipePressesAndHoldsAreNumberedRequests() {
        // An array lets the clock lambda read a value the test changes later; 10_000_000_000
        // nanoseconds is the 10 second expiry.
        final long[] now = {0};
        final NativeCookingMessage message = message();
        final NativeCookingActions actions = new NativeCookingActions(message, () -> now[0]);
        // The scope ties recipe 1 to button.recipe_select for the presented message.
        actions.presented(message, new CookingUi.RecipeActionScope(Map.of(1, Set.of("button.recipe_select"))));
        final List<NativeCookingAction> sent = new ArrayList<>();
        // The SECONDARY mode is refused, PRIMARY is sent, and a second PRIMARY is refused while
        // request 1 still waits for its answer.
        assertFalse(actions.send(1, NativeCookingAction.Mode.SECONDARY, 1, 0, sent::add));
        assertTrue(actions.send(1, NativeCookingAction.Mode.PRIMARY, 1, 0, sent::add));
        assertFalse(actions.send(1, NativeCookingAction.Mode.PRIMARY, 1, 0, sent::add));
        // The third argument is the request number; 2 does not match the pending request 1, so
        // this result is ignored.
        assertFalse(actions.result(new NativeCookingActionResult(3, 1, 2, true)));
        assertTrue(actions.result(new NativeCookingActionResult(3, 1, 1, true)));
        // Reset sends the closing phase 2 under the same request 1, as the next assertions check.
        assertTrue(actions.reset(sent::add));
        assertEquals(List.of(0, 2), sent.stream().map(NativeCookingAction::phase).toList());
        assertEquals(List.of(1L, 1L), sent.stream().map(NativeCookingAction::request).toList());
        assertTrue(actions.idle());

        final List<NativeCookingHoldAction> holds = new ArrayList<>();
        // The hold is the next request, so it gets number 2, and UPDATE and RELEASE reuse that
        // number.
        assertTrue(actions.hold(0, NativeCookingHoldAction.Phase.START, 8, holds::add));
        // Five seconds after START, the UPDATE and RELEASE sent here do not push back the expiry.
        now[0] = 5_000_000_000L;
        assertTrue(actions.hold(0, NativeCookingHoldAction.Phase.UPDATE, 5, holds::add));
        assertTrue(actions.hold(0, NativeCookingHoldAction.Phase.RELEASE, 5, holds::add));
        // After RELEASE the hold is over, so a further UPDATE is refused.
        assertFalse(actions.hold(0, NativeCookingHoldAction.Phase.UPDATE, 4, holds::add));
        assertEquals(Set.of(2L), Set.copyOf(holds.stream().map(NativeCookingHoldAction::request).toList()));
        // At 5 seconds nothing has expired; at 10 seconds request 2, counted from its START at 0,
        // has.
        assertFalse(actions.expired());
        now[0] = 10_000_000_000L;
        assertTrue(actions.expired());
        // A refused answer for request 2 is still taken, and holdRejected reports it.
        assertTrue(actions.result(new NativeCookingHoldResult(3, 1, 2, false)));
        assertTrue(actions.holdRejected());
    }

    /**
     * On touch, a tap selects a usable cell and a tap on another cell moves the selection through
     * the translator: as a swap when a whole stack meets a stack, else as a place. The same cell
     * again drops the selection.
     */
    @Test
    void touchTapsPickASourceAndMoveIt() {
        final List<String> started = new ArrayList<>();
        // Cell 0 holds 8 items and cell 5 holds 3, both flagged true; cell 1 is empty and flagged
        // false.
        final Map<Integer, NativeCookingSourceInput.Cell> cells = Map.of(0, new NativeCookingSourceInput.Cell(0, 8, true),
            1, new NativeCookingSourceInput.Cell(1, 0, false), 5, new NativeCookingSourceInput.Cell(5, 3, true));
        final NativeInventorySourceState sources = new NativeInventorySourceState();
        final NativeCookingSourceInput input = new NativeCookingSourceInput(sources, source -> cells.get(source.index()),
            new NativeCookingSourceInput.Transport() {
                @Override public boolean available() { return true; }
                @Override public boolean drawing() { return false; }
                @Override public boolean start(int source, int destination, int quantity, NativeCookingSourceAction.Kind kind) {
                    started.add(source + ">" + destination + "x" + quantity + " " + kind);
                    return true;
                }
                @Override public void visit(int slot) { }
                @Override public void pickup(int slot, int button) { }
                @Override public void finish() { }
            });
        final NativeInventorySourceState.Source ingredient = new NativeInventorySourceState.Source("furnace_ingredient_items", 0);
        // With nothing selected, a tap on the empty cell 1 is not taken.
        assertFalse(input.event(press(TAKE_ALL), new NativeInventorySourceState.Source("furnace_fuel_items", 1), true));
        // TAKE_HALF on the 8 stack selects 4 items, as the selection assertion shows.
        assertTrue(input.event(press(TAKE_HALF), ingredient, true));
        assertEquals(new NativeCookingSourceInput.Cell(0, 4, true), input.selection());
        assertEquals(ingredient, sources.primary());
        // 4 of 8 is not a whole stack, so meeting the 3 stack in cell 5 starts a PLACE of 4 rather
        // than a swap.
        assertTrue(input.event(press(TAKE_ALL), new NativeInventorySourceState.Source("inventory_items", 5), true));
        // The move cleared the selection, so this TAKE_ALL tap selects all 8 in cell 0 again.
        assertTrue(input.event(press(TAKE_ALL), ingredient, true));
        // Cell 1 is empty, so the 8 move over as a PLACE.
        assertTrue(input.event(press(TAKE_ALL), new NativeInventorySourceState.Source("furnace_fuel_items", 1), true));
        assertTrue(input.event(press(TAKE_ALL), new NativeInventorySourceState.Source("inventory_items", 5), true));
        // A second tap on cell 5, just selected, drops the selection without starting a move.
        assertTrue(input.event(press(TAKE_ALL), new NativeInventorySourceState.Source("inventory_items", 5), true));
        assertNull(input.selection());
        assertEquals(List.of("0>5x4 PLACE", "0>1x8 PLACE"), started);
    }

    /**
     * A bundle on the cursor takes a clicked item and gives one back into an empty cell; a clicked
     * bundle gives one out to an empty cursor. The arrows pick cells of the shown bundle's grid.
     */
    @Test
    void bundleClicksAndArrowPicks() {
        final NativeInventorySourceState sources = new NativeInventorySourceState();
        final NativeContainerInput.Event takeAll = new NativeContainerInput.Event(press(TAKE_ALL), null, null, "inventory_items", 4);
        final NativeContainerInput.Event takeHalf = new NativeContainerInput.Event(press(TAKE_HALF), null, null, "inventory_items", 4);
        // TAKE_ALL yields PRIMARY and TAKE_HALF yields SECONDARY, but with the flags of the third
        // case TAKE_ALL yields no action at all.
        assertEquals(NativeBundleAction.Kind.PRIMARY, sources.desktopBundleInput(takeAll, true, false, false, false));
        assertEquals(NativeBundleAction.Kind.SECONDARY, sources.desktopBundleInput(takeHalf, true, false, false, true));
        assertEquals(NativeBundleAction.Kind.SECONDARY, sources.desktopBundleInput(takeHalf, false, true, true, false));
        assertNull(sources.desktopBundleInput(takeAll, false, true, true, false));

        final NativeInventorySourceState.Source bundle = new NativeInventorySourceState.Source("inventory_items", 4);
        assertEquals(0, sources.mode());
        // Hovering the bundle moves the mode from 0 to 1.
        sources.hover(bundle, true);
        assertEquals(1, sources.mode());
        // A grid 2 wide and 2 high showing three entries.
        final BundleTooltipLayout grid = new BundleTooltipLayout(2, 2, List.of(3, 2, 1));
        // From no selected cell, right picks cell 3; down from 3 then gives cell 1 and mode 2, and
        // right from 1 stays on 1.
        assertTrue(sources.navigate(NativeUiInput.symbol("button.arrow_right"), false, grid));
        assertEquals(3, sources.selectedCell(bundle));
        assertTrue(sources.navigate(NativeUiInput.symbol("button.arrow_down"), false, grid));
        assertEquals(1, sources.selectedCell(bundle));
        assertEquals(2, sources.mode());
        assertTrue(sources.navigate(NativeUiInput.symbol("button.arrow_right"), false, grid));
        assertEquals(1, sources.selectedCell(bundle));
    }
}
