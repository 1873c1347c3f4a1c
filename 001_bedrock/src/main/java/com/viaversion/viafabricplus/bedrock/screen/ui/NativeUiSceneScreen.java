/*
 * Runs a native UI scene as a game screen that does not pause the game. rebuild takes the
 * controller's tree, validates it, carries scroll offsets over and resets pointer and button
 * state. layout() re-solves geometry only when something invalidated it. Each frame applies
 * pending refreshes, advances animations, updates hover, draws every item under its clip and sets
 * a tooltip. Input handlers update button states, focus, sliders or text and call the controller,
 * whose answer decides between rebuilding, closing through the exit animation, or nothing. Any
 * runtime failure is reported to the controller once, and then drawing stops.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Shows a controller's resolved scene and drives it: hover and pressed button states, clicks that
 * activate controls, slider dragging, text typed into edit boxes, scrolling, hover tooltips and
 * the exit animation before closing. After a control changes local state the controller is
 * refreshed and its new scene shown. A failure hands the controller its error.
 */
public final class NativeUiSceneScreen extends Screen implements NativeUiHudPolicy {
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_ENTER = 257;
    /**
     * UI units moved per wheel step: a vertical delta of 1 moves the offset by 20.
     */
    private static final float SCROLL_STEP = 20;
    /**
     * Symbol carried by the synthetic press and release events that mouse clicks send to button
     * states.
     */
    private static final int SELECT = NativeUiInput.symbol("button.menu_select");
    private final NativeUiController controller;
    /**
     * Base for now(); animation times are nanoseconds since the screen was created.
     */
    private final long started = System.nanoTime();
    /**
     * Keyed by node identity, so equal-looking nodes at different places keep separate offsets.
     * The map is rebuilt by carryScroll whenever the root changes.
     */
    private final Map<NativeUiScene.Node, Float> scroll = new IdentityHashMap<>();
    private final Map<NativeUiScene.Node, NativeUiButton.State> buttons = new IdentityHashMap<>();
    private NativeUiImages images;
    private NativeUiRenderer renderer;
    private NativeUiAnimationLifecycle lifecycle;
    private NativeUiScene.Node root;
    private NativeUiLayout.Box layout;
    /**
     * Last frame's draws in paint order. Hit testing through at and box uses them, so the pointer
     * is matched against what was last shown.
     */
    private List<NativeUiPresentation.Draw> draws = List.of();
    /**
     * Revisions the cached layout was solved with; a differing animation or image revision forces
     * a new solve.
     */
    private long layoutRevision;
    private long imageRevision;
    private NativeUiScene.Node hovered;
    private NativeUiScene.Node pressed;
    private NativeUiScene.Node focused;
    private NativeUiScene.Node dragging;
    /**
     * Set while an exit animation plays. Clicks, releases, Escape and the tick check are ignored
     * until the frame loop sees the exit complete.
     */
    private boolean closing;
    /**
     * Once set, frames draw nothing and further errors are not passed on.
     */
    private boolean failed;

    public NativeUiSceneScreen(final NativeUiController controller) {
        super(Component.literal(controller.title()));
        this.controller = controller;
    }

    public boolean controlledBy(final NativeUiController controller) {
        return this.controller == controller;
    }

    /** The server cleared its dialogs; the screen closes when its controller agrees. */
    public void clearDialog() {
        if (controller.clearDialog()) finish();
    }

    @Override
    public boolean renderHud() {
        return controller.renderHud();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Runs on first show and on every resize. Renderer and images are made again only after
     * removed() dropped them, and the kept root is then prepared for the new renderer.
     */
    @Override
    protected void init() {
        if (renderer == null) {
            images = new NativeUiImages();
            renderer = new NativeUiRenderer(font, images);
            if (root != null) renderer.prepare(root);
        }
        // A resize keeps the scene and its state; only the geometry is solved again.
        if (root == null) rebuild();
        // Clearing the cached layout makes the next frame solve it for the current window size.
        layout = null;
    }

    private long now() {
        return System.nanoTime() - started;
    }

    /** Takes the controller's current scene, validates it and keeps animation state across it. */
    private void rebuild() {
        try {
            final NativeUiScene.Node next = controller.root();
            // Validation runs before the new root is adopted. If it throws, root and all state
            // stay as they were and the screen fails.
            controller.validateVisibleControls();
            final List<NativeUiScene.Node> controls = new ArrayList<>();
            interactive(next, controls);
            controller.validateResponseControls(controls);
            // The lifecycle is made once; later roots are swapped in at the current time. The same
            // root object returned again leaves every state untouched.
            if (lifecycle == null) lifecycle = new NativeUiAnimationLifecycle(next);
            else if (next != root) lifecycle.replaceRoot(next, now());
            if (next != root) {
                final Map<NativeUiScene.Node, Float> kept = new IdentityHashMap<>();
                if (root != null) carryScroll(root, next, kept);
                scroll.clear();
                scroll.putAll(kept);
                // States, hover, press, focus and drag all point into the old tree, so they are
                // dropped. slide and edit look their node up again afterwards.
                buttons.clear();
                hovered = pressed = focused = dragging = null;
                states(next, true);
                renderer.prepare(next);
                renderer.retain(List.of(next));
            }
            root = next;
            layout = null;
        } catch (final RuntimeException error) {
            fail(error);
        }
    }

    /** Moves scroll offsets from the old tree to the nodes at the same place in the new one. */
    private void carryScroll(final NativeUiScene.Node old, final NativeUiScene.Node next, final Map<NativeUiScene.Node, Float> kept) {
        final Float offset = scroll.get(old);
        if (offset != null && next.scroll() && old.type().equals(next.type())) kept.put(next, offset);
        final var a = old.children().iterator();
        // Children pair by position until either list ends. Old [a, b] and new [a2, b2, c2] pair a
        // with a2 and b with b2, and c2 gets no carried offset.
        final var b = next.children().iterator();
        while (a.hasNext() && b.hasNext()) carryScroll(a.next(), b.next(), kept);
    }

    private static void interactive(final NativeUiScene.Node node, final List<NativeUiScene.Node> controls) {
        // Hidden or ignored subtrees are skipped whole. Enabled is not checked, so disabled
        // controls are validated too.
        if (!node.flag("visible", true) || node.flag("ignored", false)) return;
        if (node.interactive()) controls.add(node);
        for (final NativeUiScene.Node child : node.children()) interactive(child, controls);
    }

    /** Buttons that name state controls get a State that shows default, hover, pressed or locked. */
    private void states(final NativeUiScene.Node node, final boolean enabled) {
        // Enabled is inherited: under a disabled ancestor every state button gets on = false.
        final boolean on = enabled && node.flag("enabled", true);
        if (node.type().equals("button") && (node.has("default_control") || node.has("pressed_control"))) {
            buttons.put(node, new NativeUiButton.State(NativeUiButton.parse(node.properties()), node, on, false));
        }
        for (final NativeUiScene.Node child : node.children()) states(child, on);
    }

    private void fail(final RuntimeException error) {
        if (failed) return;
        failed = true;
        controller.failed(error);
    }

    /** The solved tree, solved again when animations, images, hover or scroll changed it. */
    NativeUiLayout.Box layout() {
        final NativeUiAnimations animations = lifecycle.animations();
        if (layout == null || layoutRevision != animations.layoutRevision() || imageRevision != images.revision()) {
            final NativeUiViewport viewport = NativeUiViewport.current();
            // Hover and drag state are applied to state controls before solving, so the solve sees
            // the current pointer.
            NativeUiPresentation.updateStateControls(root, node -> node == hovered, node -> node == dragging);
            layoutRevision = animations.layoutRevision();
            imageRevision = images.revision();
            layout = NativeUiSlider.apply(new NativeUiLayout(renderer, animations)
                .layout(root, viewport.width(), viewport.height(), scroll));
        }
        return layout;
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        if (failed || root == null) return;
        try {
            // A refresh the controller asked for is applied before drawing; if the rebuild fails,
            // the frame ends.
            if (controller.refreshRequested()) {
                controller.refresh();
                rebuild();
                if (failed) return;
            }
            final long now = now();
            lifecycle.advance(now);
            // Once a requested exit animation has completed, the screen closes instead of drawing.
            if (closing && lifecycle.exitComplete()) {
                finish();
                return;
            }
            final NativeUiViewport viewport = NativeUiViewport.current();
            final float x = (float) viewport.pointerX(mouseX), y = (float) viewport.pointerY(mouseY);
            // Hover is tested against the previous frame's draws, because this frame's list is
            // built just after.
            hover(x, y);
            final NativeUiAnimations animations = lifecycle.animations();
            draws = NativeUiPresentation.draws(layout(), box -> box.node() == hovered,
                node -> animations.opacityAt(node, now), buttons::containsKey);
            graphics.pose().pushMatrix();
            try {
                // Scales UI units onto GUI pixels. The matrix is popped in finally even when a
                // draw throws, and each scissor is likewise disabled in finally.
                graphics.pose().scale(viewport.renderScale(), viewport.renderScale());
                for (final NativeUiPresentation.Draw draw : draws) {
                    // Fully transparent items and items with an empty clip are skipped, so no
                    // empty scissor is enabled.
                    if (draw.alpha() <= 0 || draw.box().clip().width() <= 0 || draw.box().clip().height() <= 0) continue;
                    NativeUiScissor.enable(graphics, draw.box().clip());
                    try {
                        draw(graphics, draw, animations, x, y, partialTick);
                    } finally {
                        graphics.disableScissor();
                    }
                }
            } finally {
                graphics.pose().popMatrix();
            }
            final NativeUiScene.Node hoverText = NativeUiPresentation.hoverText(draws);
            if (hoverText != null) {
                // The tooltip uses the raw GUI mouse position, since it is placed outside the
                // scaled pose.
                graphics.setTooltipForNextFrame(font, NativeUiText.hoverTextLines(font, hoverText, width), mouseX, mouseY);
            }
        } catch (final RuntimeException error) {
            fail(error);
        }
    }

    private void draw(final GuiGraphicsExtractor graphics, final NativeUiPresentation.Draw draw, final NativeUiAnimations animations,
                      final float x, final float y, final float partialTick) {
        final NativeUiScene.Node node = draw.box().node();
        renderer.draw(graphics, draw, animations);
        if (node.type().equals("custom")) renderer.portrait(graphics, draw.box(), x, y, partialTick, draw.alpha());
        final NativeUiController.Inputs inputs = controller.inputs();
        if (inputs != null && node.type().equals("edit_box") && node.has("input")) {
            // The edit box's own text and placeholder parts are hidden; they show the input's text.
            final int index = index(node);
            final String text = inputs.text(index);
            // The placeholder shows only for an empty, unfocused box. A focused box adds an
            // underscore as cursor, so empty text draws "_" and "ab" draws "ab_".
            final boolean empty = text.isEmpty() && node != focused;
            final NativeUiLayout.Box part = NativeUiPresentation.editBoxControl(draw.box(), empty ? "place_holder_control" : "text_control");
            if (part != null) {
                renderer.label(graphics, part, draw.alpha(), Component.literal(empty ? inputs.placeholder(index) : node == focused ? text + "_" : text));
            }
        }
    }

    private void hover(final float x, final float y) {
        final NativeUiScene.Node next = at(x, y);
        // Button states get one leave and one enter only when the control under the pointer
        // actually changes.
        if (next == hovered) return;
        final NativeUiScene.Node previous = hovered;
        hovered = next;
        if (previous != null && buttons.containsKey(previous)) buttons.get(previous).hover(false, true);
        if (next != null && buttons.containsKey(next)) buttons.get(next).hover(true, true);
        layout = null;
    }

    /** The topmost enabled interactive control under the point, from the last drawn frame. */
    NativeUiScene.Node at(final float x, final float y) {
        NativeUiScene.Node result = null;
        for (final NativeUiPresentation.Draw draw : draws) {
            final NativeUiLayout.Box box = draw.box();
            // The last match is kept, and draws are in paint order, so the control painted on top
            // wins. The point must lie inside both its bounds and its clip.
            if (draw.enabled() && box.node().interactive() && contains(box.bounds(), x, y) && contains(box.clip(), x, y)) {
                result = box.node();
            }
        }
        return result;
    }

    private NativeUiLayout.Box box(final NativeUiScene.Node node) {
        for (final NativeUiPresentation.Draw draw : draws) if (draw.box().node() == node) return draw.box();
        return null;
    }

    private static boolean contains(final NativeUiLayout.Rect rect, final float x, final float y) {
        // Edges are half-open: a rect at x 10 with width 5 holds 10 up to 14.99 but not 15.
        return x >= rect.x() && y >= rect.y() && x < rect.x() + rect.width() && y < rect.y() + rect.height();
    }

    private static int index(final NativeUiScene.Node node) {
        // input.index must be an integral number that fits an int. intValueExact throws
        // ArithmeticException for 1.5 or a value past the int range.
        return node.properties().getAsJsonObject("input").get("index").getAsBigDecimal().intValueExact();
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        if (failed || closing || event.button() != 0) return false;
        final NativeUiViewport viewport = NativeUiViewport.current();
        final float x = (float) viewport.pointerX(event.x()), y = (float) viewport.pointerY(event.y());
        final NativeUiScene.Node node = at(x, y);
        // Any handled click drops edit focus first, so clicking elsewhere ends typing.
        focused = null;
        if (node == null) return false;
        final NativeUiController.Inputs inputs = controller.inputs();
        if (inputs != null && node.has("input") && node.type().equals("edit_box")) {
            focused = node;
            return true;
        }
        // A drag starts only when the controller's input at that index is a slider, and the first
        // position is applied at once.
        if (inputs != null && node.has("input") && node.type().equals("slider") && inputs.isSlider(index(node))) {
            dragging = node;
            slide(x, y);
            return true;
        }
        // Other controls are only remembered here; activation waits for the release.
        pressed = node;
        final NativeUiButton.State state = buttons.get(node);
        if (state != null) {
            // Synthetic press: phase 1 after 0, button down, a transition, handled as select.
            state.button(new NativeUiInput.ButtonEvent(SELECT, 1, 0, true, true, true, false), true, true);
            layout = null;
        }
        return true;
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double dragX, final double dragY) {
        if (dragging == null) return false;
        final NativeUiViewport viewport = NativeUiViewport.current();
        slide((float) viewport.pointerX(event.x()), (float) viewport.pointerY(event.y()));
        return true;
    }

    private void slide(final float x, final float y) {
        final NativeUiLayout.Box box = box(dragging);
        if (box == null) return;
        final NativeUiScene.Node slider = dragging;
        // The controller gets the slider's index and the pointer's fraction along the slider box,
        // and then the scene is rebuilt.
        controller.inputs().slide(index(slider), NativeUiSlider.pointerFraction(box, x, y));
        refresh();
        // The rebuilt scene holds a new slider node; dragging goes on with it when it is found.
        dragging = root == slider ? slider : find(root, slider.properties().get("input"));
    }

    private static NativeUiScene.Node find(final NativeUiScene.Node node, final Object input) {
        // Finds the first slider in tree order whose input equals the old one. Null when the
        // rebuilt scene has none, which ends the drag.
        if (node.type().equals("slider") && input.equals(node.get("input"))) return node;
        for (final NativeUiScene.Node child : node.children()) {
            final NativeUiScene.Node found = find(child, input);
            if (found != null) return found;
        }
        return null;
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        // Any release ends a drag. The pending press is cleared before the early return, so it
        // never outlives this release.
        dragging = null;
        final NativeUiScene.Node target = pressed;
        pressed = null;
        if (target == null || failed || closing) return false;
        final NativeUiButton.State state = buttons.get(target);
        if (state != null) {
            // Synthetic release: phase 0 after 1, button up, a transition, handled as deselect.
            state.button(new NativeUiInput.ButtonEvent(SELECT, 0, 1, false, true, false, true), true, true);
            layout = null;
        }
        final NativeUiViewport viewport = NativeUiViewport.current();
        // The press counts only when released over the same control.
        if (at((float) viewport.pointerX(event.x()), (float) viewport.pointerY(event.y())) == target) activate(target);
        return true;
    }

    /** Hands a control to the controller and follows its answer. */
    void activate(final NativeUiScene.Node node) {
        final NativeUiController.Activation result;
        try {
            result = controller.activate(node);
        } catch (final RuntimeException error) {
            fail(error);
            return;
        }
        // CLOSE goes through the exit animation, STAY rebuilds from the refreshed controller, and
        // REPLACED leaves this screen as it is.
        switch (result) {
            case CLOSE -> close();
            case STAY -> refresh();
            case REPLACED -> {
            }
        }
    }

    private void refresh() {
        try {
            // If the controller's refresh throws, the rebuild is skipped and the screen fails with
            // the old scene kept.
            controller.refresh();
        } catch (final RuntimeException error) {
            fail(error);
            return;
        }
        rebuild();
    }

    @Override
    public boolean mouseScrolled(final double x, final double y, final double horizontal, final double vertical) {
        // There is no scrolling before the first layout or for a move with no vertical part.
        if (layout == null || vertical == 0) return false;
        final NativeUiViewport viewport = NativeUiViewport.current();
        final NativeUiLayout.Box view = scrollView(layout, (float) viewport.pointerX(x), (float) viewport.pointerY(y));
        if (view == null) return false;
        // Offset 40 with vertical 1 becomes 20, and with -1 it becomes 60, before clamping to 0
        // through the view's maximum.
        final float offset = scroll.getOrDefault(view.node(), 0f) - (float) vertical * SCROLL_STEP;
        scroll.put(view.node(), Math.clamp(offset, 0, NativeUiScroll.maximum(view)));
        layout = null;
        return true;
    }

    /** The innermost scroll view under the point that has something to scroll. */
    private static NativeUiLayout.Box scrollView(final NativeUiLayout.Box box, final float x, final float y) {
        // The screen root is searched even when the point lies outside it; any other box outside
        // the point yields only what its children find.
        if (!contains(box.bounds(), x, y) && !box.node().type().equals("screen")) {
            // Children may reach outside their parent, so the search goes on below.
            NativeUiLayout.Box inner = null;
            for (final NativeUiLayout.Box child : box.children()) {
                final NativeUiLayout.Box found = scrollView(child, x, y);
                if (found != null) inner = found;
            }
            return inner;
        }
        // A box counts only when it scrolls and has a positive maximum. A later match among its
        // children replaces it, so the deepest, last-painted view wins.
        NativeUiLayout.Box result = box.node().scroll() && NativeUiScroll.maximum(box) > 0 ? box : null;
        for (final NativeUiLayout.Box child : box.children()) {
            final NativeUiLayout.Box found = scrollView(child, x, y);
            if (found != null) result = found;
        }
        return result;
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        final NativeUiController.Inputs inputs = controller.inputs();
        // While an edit box has focus, every key but Escape is consumed; Escape falls through to
        // super and so reaches onClose.
        if (focused != null && inputs != null && !event.isEscape()) {
            if (event.key() == KEY_ENTER) {
                focused = null;
            } else if (event.key() == KEY_BACKSPACE) {
                final String text = inputs.text(index(focused));
                // offsetByCodePoints steps back one whole code point, so a character stored as a
                // surrogate pair is removed in one go.
                if (!text.isEmpty()) edit(text.substring(0, text.offsetByCodePoints(text.length(), -1)));
            }
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(final CharacterEvent event) {
        final NativeUiController.Inputs inputs = controller.inputs();
        // Control characters are left to keyPressed. Without focus or inputs the character is not
        // handled.
        if (focused == null || inputs == null || Character.isISOControl(event.codepoint())) return false;
        final int index = index(focused);
        final String text = inputs.text(index) + Character.toString(event.codepoint());
        // Length counts code points. With maxLength 3, "abc" plus "d" makes 4, so the key is
        // swallowed without change.
        if (text.codePointCount(0, text.length()) <= inputs.maxLength(index)) edit(text);
        return true;
    }

    private void edit(final String text) {
        final NativeUiScene.Node box = focused;
        final int index = index(box);
        // When setText returns false, nothing is refreshed and focus stays on the same node.
        if (controller.inputs().setText(index, text)) {
            refresh();
            // After the rebuild, focus moves to the edit box whose input equals the old one, or is
            // lost when there is none.
            focused = root == box ? box : findEdit(root, box.properties().get("input"));
        }
    }

    private static NativeUiScene.Node findEdit(final NativeUiScene.Node node, final Object input) {
        if (node.type().equals("edit_box") && input.equals(node.get("input"))) return node;
        for (final NativeUiScene.Node child : node.children()) {
            final NativeUiScene.Node found = findEdit(child, input);
            if (found != null) return found;
        }
        return null;
    }

    /** Escape dismisses through the controller, which decides whether the screen closes. */
    @Override
    public void onClose() {
        if (failed || closing) return;
        final NativeUiController.Activation result;
        try {
            result = controller.dismiss();
        } catch (final RuntimeException error) {
            fail(error);
            return;
        }
        if (result == NativeUiController.Activation.CLOSE) close();
    }

    /** Plays the exit animation first when the scene has one. */
    private void close() {
        // When requestExit returns false the scene has no exit to play, so the screen finishes at
        // once.
        if (lifecycle != null && lifecycle.requestExit(now())) {
            closing = true;
        } else {
            finish();
        }
    }

    private void finish() {
        closing = false;
        // The screen is cleared only while it is the one shown, so a screen opened over it is left
        // alone.
        if (minecraft != null && minecraft.gui.screen() == this) minecraft.gui.setScreen(null);
    }

    @Override
    public void tick() {
        // A controller that stopped being current (its connection or conversation ended) closes
        // the screen without answering.
        if (!failed && !closing && !controller.current()) finish();
    }

    @Override
    public void removed() {
        // Renderer and images are closed and dropped when the screen leaves; a later init makes
        // new ones.
        if (renderer != null) renderer.close();
        if (images != null) images.close();
        renderer = null;
        images = null;
    }
}
