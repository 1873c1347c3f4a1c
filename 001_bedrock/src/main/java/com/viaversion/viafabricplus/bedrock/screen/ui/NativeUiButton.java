/*
 * Turns a JSON button definition into four control names (default, hover, pressed, locked) plus a
 * consume_event flag, and drives their visibility at runtime. State first resolves those names to
 * nodes under an owner node with a breadth-first search. It then keeps pressed, hovered and
 * enabled flags up to date from input, hover, visibility and general events. On each refresh it
 * sets the "visible" property of the matching nodes so that the control fitting the current state
 * is shown. Controls stay unresolved, and so are never touched, until attach has been called with
 * an owner.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

/**
 * The controls list is ordered default, hover, pressed, locked, and State relies on that order,
 * using indices 0 to 3.
 */
public record NativeUiButton(boolean consumeEvent, List<String> controls) {
    public NativeUiButton {
        // The list is copied before the size check, so later changes to the caller's list have no
        // effect; List.copyOf also rejects null entries.
        controls = List.copyOf(controls);
        if (controls.size() != 4) {
            throw new IllegalArgumentException("Expected four native Button states");
        }
    }

    public static NativeUiButton parse(final JsonObject properties) {
        final List<String> controls = new ArrayList<>();
        for (final String key : List.of("default_control", "hover_control", "pressed_control", "locked_control")) {
            final JsonElement value = properties.get(key);
            // A missing or non-string entry becomes an empty name, which resolve never matches, so
            // that state has no control.
            controls.add(value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString() : "");
        }
        // consume_event defaults to true when absent.
        return new NativeUiButton(NativeUiScene.flag(properties, "consume_event", true), controls);
    }

    public int handlerMask(final boolean edit) {
        // The mask is 1 only in edit mode for a button that does not consume events; for example,
        // edit=true and consumeEvent=false gives 1, and every other combination gives 0.
        return edit && !consumeEvent ? 1 : 0;
    }

    /** Shows the default, hover, pressed or locked control of a button according to its current state. */
    public static final class State {
        private final NativeUiButton definition;
        private final BiConsumer<NativeUiScene.Node, Boolean> visibility;
        /**
         * Resolved nodes, indexed like the definition's control list; an entry is null while its
         * name is empty or was not found under the owner.
         */
        private final Reference[] controls = new Reference[4];
        private NativeUiScene.Node owner;
        private boolean pressed;
        /**
         * The visual* fields are the snapshot last drawn by update; apply reads only these fields,
         * never the live pressed flag.
         */
        private boolean visualPressed;
        private boolean visualHovered;
        private boolean visualEnabled;
        /**
         * Counts actual visibility changes only; writes that would leave a node unchanged do not
         * increment it.
         */
        private long revision;

        public State(final NativeUiButton definition, final NativeUiScene.Node owner, final boolean enabled, final boolean hovered) {
            // Uses the default writer, which sets the node's "visible" property, and attaches
            // right away, so the controls start out resolved.
            this(definition, State::writeVisibility);
            attach(owner, enabled, hovered);
        }

        public State(final NativeUiButton definition, final BiConsumer<NativeUiScene.Node, Boolean> visibility) {
            this.definition = Objects.requireNonNull(definition);
            this.visibility = Objects.requireNonNull(visibility);
        }

        /** Whether the button is currently held down. */
        public boolean pressed() {
            return pressed;
        }

        public long revision() {
            return revision;
        }

        /**
         * Attaching the same owner again does nothing. The first attach always refreshes. On a
         * replacement, a full refresh happens only if resolve finds different control paths;
         * otherwise the old snapshot is reapplied to the new nodes through the default writer.
         */
        public void attach(final NativeUiScene.Node owner, final boolean current, final boolean actuallyHovered) {
            if (this.owner == owner) return;
            final boolean replacement = this.owner != null;
            this.owner = owner;
            if (resolve(owner) || !replacement) {
                update(current, actuallyHovered);
            } else {
                apply(State::writeVisibility);
            }
        }

        /** While enabled, phase 1 presses the button and phase 0 releases it. */
        public void button(final NativeUiInput.ButtonEvent event, final boolean current, final boolean actuallyHovered) {
            // Events are ignored while disabled, and any phase other than 0 or 1 is ignored.
            if (!current || event.phase() != 0 && event.phase() != 1) return;
            final boolean pressedNow = event.phase() == 1;
            if (this.pressed == pressedNow) return;
            this.pressed = pressedNow;
            // The pressed flag changes even when the handler returns false; only the visual
            // refresh depends on the handler's result, so the shown control can lag until the next
            // update.
            if (pressedNow ? event.handleSelect() : event.handleDeselect()) update(current, actuallyHovered);
        }

        /** Ignored while disabled; leaving the button releases it. */
        public void hover(final boolean actuallyHovered, final boolean current) {
            if (!current) return;
            // Moving off the button releases it, but the visuals are refreshed in both cases.
            if (!actuallyHovered) pressed = false;
            update(current, actuallyHovered);
        }

        public void reset(final boolean current, final boolean actuallyHovered) {
            if (!current) return;
            pressed = false;
            update(current, actuallyHovered);
        }

        public void visibility(final boolean visible, final boolean current, final boolean actuallyHovered) {
            // Becoming visible changes nothing; becoming hidden releases the button and refreshes
            // it, even when disabled, because there is no current check here.
            if (visible) return;
            pressed = false;
            update(current, actuallyHovered);
        }

        public void enabled(final boolean current) {
            // Only clears the pressed flag; the locked control appears on the next call that
            // reaches update.
            if (!current) pressed = false;
        }

        public void general(final int id, final boolean current, final boolean actuallyHovered) {
            // Any other id is ignored.
            if (id == 17) update(current, actuallyHovered);
        }

        private void update(final boolean current, final boolean actuallyHovered) {
            visualEnabled = current;
            visualHovered = actuallyHovered;
            visualPressed = pressed;
            apply();
        }

        private void apply() {
            apply(visibility);
        }

        private void apply(final BiConsumer<NativeUiScene.Node, Boolean> restoredVisibility) {
            // Pressed takes priority over hover; for example, pressed and hovered shows index 2
            // and hides indices 1 and 0, and a state that is neither shows only index 0.
            if (visualEnabled) {
                visible(3, false, restoredVisibility);
                visible(2, visualPressed, restoredVisibility);
                visible(1, !visualPressed && visualHovered, restoredVisibility);
                visible(0, !visualPressed && !visualHovered, restoredVisibility);
            } else {
                // Disabled: show the locked control, or the default control when there is no locked one.
                visible(3, true, restoredVisibility);
                visible(0, controls[3] == null, restoredVisibility);
                visible(2, false, restoredVisibility);
                visible(1, false, restoredVisibility);
            }
        }

        private static void writeVisibility(final NativeUiScene.Node node, final boolean visible) {
            node.set("visible", visible);
        }

        private void visible(final int index, final boolean value, final BiConsumer<NativeUiScene.Node, Boolean> restoredVisibility) {
            final Reference control = controls[index];
            // A node without a "visible" flag counts as visible, so hiding it writes false, while
            // showing it writes nothing.
            if (control == null || control.node.flag("visible", true) == value) return;
            restoredVisibility.accept(control.node, value);
            revision++;
        }

        /**
         * The search includes the root itself and visits nodes breadth-first in child order, so
         * the shallowest, earliest match wins for each ordinal. One node can fill several ordinals
         * if the names repeat. Paths are lists of child indices from the root.
         */
        private boolean resolve(final NativeUiScene.Node root) {
            final Reference[] resolved = new Reference[4];
            final ArrayDeque<Reference> queue = new ArrayDeque<>();
            queue.add(new Reference(root, List.of()));
            while (!queue.isEmpty()) {
                final Reference value = queue.removeFirst();
                for (int ordinal = 0; ordinal < resolved.length; ordinal++) {
                    final String defined = definition.controls.get(ordinal);
                    if (resolved[ordinal] == null && !defined.isEmpty() && defined.equals(value.node.name())) {
                        resolved[ordinal] = value;
                    }
                }
                for (int child = 0; child < value.node.children().size(); child++) {
                    final List<Integer> childPath = new ArrayList<>(value.path);
                    childPath.add(child);
                    queue.addLast(new Reference(value.node.children().get(child), List.copyOf(childPath)));
                }
            }
            boolean changed = false;
            for (int ordinal = 0; ordinal < resolved.length; ordinal++) {
                final Reference old = controls[ordinal];
                final Reference value = resolved[ordinal];
                // Paths are compared, not node identity, so a new tree of the same shape counts as
                // unchanged. For example, an old default at [0,1] and a new one at [0,1] is
                // unchanged, while a hover that was missing and is now found at [2] counts as
                // changed.
                changed |= !Objects.equals(old == null ? null : old.path, value == null ? null : value.path);
                controls[ordinal] = value;
            }
            return changed;
        }

        private record Reference(NativeUiScene.Node node, List<Integer> path) {}
    }
}
