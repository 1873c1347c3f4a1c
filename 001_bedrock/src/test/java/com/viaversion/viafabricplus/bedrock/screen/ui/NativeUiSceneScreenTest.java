/*
 * Tests the scene screen against a controller that records calls, with no session behind it. The
 * fixed scene places an ok button and an edit box at known top-left offsets, so screen points such
 * as 15,15 and 20,45 fall inside them. open makes the screen current and extracts one frame so hit
 * tests have a layout. The tests then send mouse, character and key events and check what reached
 * the controller and whether the game's screen changed. The last test calls the presentation
 * helper directly on a parsed toggle.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.state.GuiRenderState;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import org.junit.jupiter.api.Test;

class NativeUiSceneScreenTest {
    /**
     * Both controls are anchored top left: the button covers 10 to 50 across and 10 to 30 down,
     * the edit box 10 to 70 across and 40 to 60 down.
     */
    private static final String SCENE = """
            {"format":1,"root":{"type":"screen","children":[
            {"type":"button","name":"ok","action":0,"size":[40,20],"offset":[10,10],
             "anchor_from":"top_left","anchor_to":"top_left"},
            {"type":"edit_box","name":"field","input":{"index":0},"size":[60,20],"offset":[10,40],
             "anchor_from":"top_left","anchor_to":"top_left"}]}}""";

    /** A controller over one fixed scene that records what the screen hands it. */
    private static final class Controller implements NativeUiController, NativeUiController.Inputs {
        final NativeUiScene.Node root = NativeUiScene.parse(SCENE, Set.of()).root();
        final List<String> activated = new ArrayList<>();
        final StringBuilder text = new StringBuilder();
        /**
         * Counts dismiss calls; each is answered with STAY, so escape never closes the screen
         * here.
         */
        int dismissed;

        @Override public String title() { return "Form"; }
        @Override public NativeUiScene.Node root() { return root; }
        @Override public void validateVisibleControls() { }
        @Override public void validateResponseControls(final List<NativeUiScene.Node> controls) { }
        @Override public boolean current() { return true; }
        /**
         * Records the activated node's name and answers CLOSE, which the screen obeys by closing.
         */
        @Override public Activation activate(final NativeUiScene.Node node) {
            activated.add(node.name());
            return Activation.CLOSE;
        }
        @Override public void cancel() { }
        /**
         * Rethrows so any failure the screen reports to the controller fails the test.
         */
        @Override public void failed(final RuntimeException error) { throw error; }
        @Override public Activation dismiss() {
            dismissed++;
            return Activation.STAY;
        }
        @Override public Inputs inputs() { return this; }
        /**
         * Every input takes at most 2 characters, so typing abc keeps ab.
         */
        @Override public int maxLength(final int index) { return 2; }
        @Override public String text(final int index) { return text.toString(); }
        @Override public String placeholder(final int index) { return ""; }
        /**
         * Each edit arrives as the full new value, which replaces the recorded text.
         */
        @Override public boolean setText(final int index, final String value) {
            text.setLength(0);
            text.append(value);
            return false;
        }
        @Override public boolean isSlider(final int index) { return false; }
        @Override public void slide(final int index, final double value) { }
        @Override public void adjust(final int index, final int delta) { }
    }

    private static NativeUiSceneScreen open(final Controller controller) {
        final Minecraft minecraft = Minecraft.getInstance();
        final NativeUiSceneScreen screen = new NativeUiSceneScreen(controller);
        // The screen is made current before its frame, so closing can be checked through the
        // game's GUI.
        minecraft.gui.setScreen(screen);
        // One frame lays the scene out and records what is drawn where.
        screen.extractRenderState(new GuiGraphicsExtractor(minecraft, new GuiRenderState(), 0, 0), 0, 0, 0);
        return screen;
    }

    /**
     * A press and release over a button activates it through the controller, whose CLOSE answer
     * closes the screen; a release elsewhere activates nothing.
     */
    @Test
    void buttonReleasedOverItselfActivatesAndCloses() {
        final Controller controller = new Controller();
        final NativeUiSceneScreen screen = open(controller);
        // The point 15,15 lies inside the ok button's area.
        assertEquals("ok", screen.at(15, 15).name());
        screen.mouseClicked(new MouseButtonEvent(15, 15, 0, 0), false);
        // The release at 200,200 is outside the button, so nothing activates and the screen stays.
        screen.mouseReleased(new MouseButtonEvent(200, 200, 0, 0));
        assertTrue(controller.activated.isEmpty());
        assertSame(screen, Minecraft.getInstance().gui.screen());

        screen.mouseClicked(new MouseButtonEvent(15, 15, 0, 0), false);
        // Press and release both inside the button activate ok, and its CLOSE answer clears the
        // screen.
        screen.mouseReleased(new MouseButtonEvent(16, 16, 0, 0));
        assertEquals(List.of("ok"), controller.activated);
        assertNull(Minecraft.getInstance().gui.screen());
    }

    /**
     * A clicked edit box takes typed text into the controller's inputs up to their length limit
     * and loses the last character on backspace; escape asks the controller, which keeps it open.
     */
    @Test
    void editBoxTypesIntoInputsAndEscapeDismissesThroughTheController() {
        final Controller controller = new Controller();
        final NativeUiSceneScreen screen = open(controller);
        // The point 20,45 lies in the edit box, and the click is reported as handled.
        assertTrue(screen.mouseClicked(new MouseButtonEvent(20, 45, 0, 0), false));
        // The third character is refused by the limit of 2.
        for (final char typed : "abc".toCharArray()) screen.charTyped(new CharacterEvent(typed, 0));
        assertEquals("ab", controller.text.toString());
        // Backspace removes the last character, leaving a.
        screen.keyPressed(new KeyEvent(259, 0, 0));
        assertEquals("a", controller.text.toString());
        assertTrue(controller.activated.isEmpty());

        // A click at 300,200, away from every control, moves focus off the edit box before escape
        // is sent.
        screen.mouseClicked(new MouseButtonEvent(300, 200, 0, 0), false);
        // Escape calls dismiss; its STAY answer keeps the screen open.
        screen.keyPressed(new KeyEvent(256, 0, 0));
        assertEquals(1, controller.dismissed);
        assertSame(screen, Minecraft.getInstance().gui.screen());
        assertFalse(screen.isPauseScreen());
        // Closed by hand, since the STAY answer left it open.
        Minecraft.getInstance().gui.setScreen(null);
    }

    /** Content inside a toggle's state child shows again when that state is selected again. */
    @Test
    void toggleStateContentShowsAgainWhenItsStateReturns() {
        // A toggle that shows child on, which holds a label, when checked and child off when
        // unchecked.
        final NativeUiScene.Node toggle = NativeUiScene.parse("""
                {"format":1,"root":{"type":"toggle","checked_control":"on","unchecked_control":"off","children":[
                {"name":"on","children":[{"type":"label","name":"text"}]},{"name":"off"}]}}""", Set.of()).root();
        // The first update runs with toggle_state unset, so on and its label start hidden; both
        // predicates answer false for every node.
        NativeUiPresentation.updateStateControls(toggle, node -> false, node -> false);
        toggle.set("toggle_state", true);
        // After toggle_state turns true, this update must make on and also its nested label
        // visible again.
        NativeUiPresentation.updateStateControls(toggle, node -> false, node -> false);
        assertTrue(toggle.children().getFirst().flag("visible", true));
        assertTrue(toggle.children().getFirst().children().getFirst().flag("visible", true));
    }
}
