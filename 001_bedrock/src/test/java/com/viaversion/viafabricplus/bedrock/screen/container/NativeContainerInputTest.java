/*
 * Tests NativeContainerInput against a small parsed scene: a slot button, two radio toggles of one
 * group, and a panel with a global cancel mapping. Each test first lays the root's four children
 * out as one row through prepare, layout and initialize, then drives pointer and button calls and
 * checks the events, toggle bindings and focus that come back. Nodes the input reveals are
 * collected through the callback given to its constructor, so a test can compare them with the
 * focused node.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiPresentation;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class NativeContainerInputTest {
    /**
     * The slot sits at collection index 2 and maps menu_select to take_all_place_all; its second
     * mapping has no source button and is what the pointer's hover reports. tab_a starts on with
     * forced index 1, tab_b off with forced index 2, and the exit panel maps menu_cancel globally
     * to menu_exit.
     */
    private static final String SCENE = """
        {"format":1,"root":{"type":"panel","name":"root","children":[
         {"type":"button","name":"slot","collection":"container_items","collection_index":2,"inventory_slot":2,"button_mappings":[
          {"from_button_id":"button.menu_select","to_button_id":"button.container_take_all_place_all","mapping_type":"pressed"},
          {"to_button_id":"button.container_slot_hovered","mapping_type":"pressed"}]},
         {"type":"toggle","name":"tab_a","toggle_name":"navigation_tab","radio_toggle_group":true,"toggle_group_forced_index":1,
          "toggle_state":true,"button_mappings":[{"from_button_id":"button.menu_select","to_button_id":"button.menu_select","mapping_type":"pressed"}]},
         {"type":"toggle","name":"tab_b","toggle_name":"navigation_tab","radio_toggle_group":true,"toggle_group_forced_index":2,
          "toggle_state":false,"button_mappings":[{"from_button_id":"button.menu_select","to_button_id":"button.menu_select","mapping_type":"pressed"}]},
         {"type":"panel","name":"exit","button_mappings":[
          {"from_button_id":"button.menu_cancel","to_button_id":"button.menu_exit","mapping_type":"global"}]}]}}""";

    private final List<NativeUiScene.Node> revealed = new ArrayList<>();
    /**
     * Every node the input reveals lands in this list, and the focus test checks its last entry.
     */
    private final NativeContainerInput input = new NativeContainerInput(revealed::add);
    private final NativeUiScene.Node root = NativeUiScene.parse(SCENE, Set.of()).root();

    /** Lays the four children out in a row of 20 by 20 cells. */
    private void layout() {
        // The calls run in the order prepare, layout, initialize, the same order every test gets
        // through this helper.
        input.prepare(root);
        final List<NativeUiLayout.Box> children = new ArrayList<>();
        final List<NativeUiPresentation.Draw> draws = new ArrayList<>();
        for (int index = 0; index < root.children().size(); index++) {
            // x is index times 20, so the slot covers 0 to 20, tab_a 20 to 40, tab_b 40 to 60 and
            // exit 60 to 80.
            final NativeUiLayout.Box box = box(root.children().get(index), index * 20, List.of());
            children.add(box);
            draws.add(new NativeUiPresentation.Draw(box, 1, 1, true));
        }
        final NativeUiLayout.Box box = box(root, 0, children);
        // The root's draw goes in front of its children's draws, ahead of the cells it contains.
        draws.addFirst(new NativeUiPresentation.Draw(box, 1, 1, true));
        input.layout(box, draws, 100, 20);
        input.initialize();
    }

    private static NativeUiLayout.Box box(NativeUiScene.Node node, float x, List<NativeUiLayout.Box> children) {
        // A box with no children is a 20 wide cell; the root, the only one given children, spans
        // the full 100.
        final NativeUiLayout.Rect bounds = new NativeUiLayout.Rect(x, 0, children.isEmpty() ? 20 : 100, 20);
        return new NativeUiLayout.Box(node, bounds, new NativeUiLayout.Rect(0, 0, 100, 20), new NativeUiLayout.Size(20, 20), null, 0, children);
    }

    /**
     * The pointer over a slot reports its hover with the slot's collection cell, a press there
     * becomes the slot's take action, and leaving reports the hover's end.
     */
    @Test
    void pointerAndPressBecomeTheSlotsAuthoredActions() {
        layout();
        // Point (5, 5) lies inside the slot's cell from 0 to 20.
        final NativeContainerInput.Result hover = input.pointer(5, 5, 1, 0, true);
        assertEquals(1, hover.events().size());
        final NativeContainerInput.Event entered = hover.events().getFirst();
        assertEquals(NativeUiInput.symbol("button.container_slot_hovered"), entered.button().target());
        assertTrue(entered.button().pressed());
        assertEquals("container_items", entered.collection());
        assertEquals(2, entered.collectionIndex());

        // The press lands while the pointer is still over the slot, so the slot's menu_select
        // mapping takes it.
        final NativeContainerInput.Result press = input.button("button.menu_select", true, 1, 0, true);
        assertTrue(press.consumed());
        final NativeUiInput.ButtonEvent take = press.events().getFirst().button();
        assertEquals(NativeUiInput.symbol("button.container_take_all_place_all"), take.target());
        assertTrue(take.transition());
        // A first press goes from phase 0 to phase 1, which is what marks it as a transition.
        assertEquals(1, take.phase());
        assertEquals(0, take.previous());
        // Pressing again without a release in between keeps phase 1, so this is not a transition.
        final NativeUiInput.ButtonEvent repeat = input.button("button.menu_select", true, 1, 0, true).events().getFirst().button();
        assertFalse(repeat.transition());
        assertEquals(0, input.button("button.menu_select", false, 1, 0, true).events().getFirst().button().phase());

        // x = 95 is past the last child's cell, which ends at 80, yet still inside the root, so
        // the slot's hover ends.
        final NativeContainerInput.Event left = input.pointer(95, 5, 1, 0, true).events().getFirst();
        assertFalse(left.button().pressed());
        // A disabled view takes nothing.
        assertFalse(input.button("button.menu_select", true, 1, 0, false).consumed());
    }

    /**
     * A radio toggle switches on and its group partner off; the change names the group and the
     * forced index, and restoring puts the authored states back. A global mapping fires from
     * anywhere.
     */
    @Test
    void togglesSwitchInTheirGroupAndGlobalMappingsFireAnywhere() {
        layout();
        // x = 45 falls in tab_b's cell from 40 to 60.
        input.pointer(45, 5, 1, 0, true);
        final NativeContainerInput.Event click = input.button("button.menu_select", true, 1, 0, true).events().getFirst();
        assertNotNull(click.change());
        assertEquals(NativeUiInput.symbol("navigation_tab"), click.change().group());
        // 2 is tab_b's forced index, not its position among the children.
        assertEquals(2, click.change().index());
        assertTrue(click.change().checked());
        assertEquals(true, input.toggleBindings().get("tab_b"));
        assertEquals(false, input.toggleBindings().get("tab_a"));
        // Two visual changes come back because tab_b turned on and tab_a turned off.
        assertEquals(2, input.takeVisualChanges().size());
        input.restoreToggleBindings();
        assertEquals(true, input.toggleBindings().get("tab_a"));

        // The pointer still rests on tab_b; cancel reaches the exit panel only through its global
        // mapping.
        final NativeContainerInput.Result exit = input.button("button.menu_cancel", true, 1, 0, true);
        assertTrue(NativeContainerInput.exitTarget(exit.events().getFirst().button().target()));
        assertEquals(0, NativeContainerInput.cursorDropButton(NativeUiInput.symbol("button.menu_inventory_drop_all")));
    }

    /** Direction keys that no mapping takes move the focus over the focusable nodes, and reveal it. */
    @Test
    void directionKeysMoveTheFocus() {
        layout();
        // No node maps menu_right, so the key moves the focus, and the first press lands it on
        // tab_a.
        input.button("button.menu_right", true, 1, 0, true);
        assertEquals("tab_a", input.focused().name());
        // The key is released before the next press, so that press is a fresh one and moves the
        // focus on to tab_b.
        input.button("button.menu_right", false, 1, 0, true);
        input.button("button.menu_right", true, 1, 0, true);
        assertEquals("tab_b", input.focused().name());
        assertSame(input.focused(), revealed.getLast());
    }
}
