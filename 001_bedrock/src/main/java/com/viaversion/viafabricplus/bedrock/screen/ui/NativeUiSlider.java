/*
 * Post-processes a laid-out box tree for slider controls, building new boxes; only clip_ratio is
 * written into the shared nodes. apply works bottom-up, so nested sliders are finished before
 * their ancestors. For each slider it moves the thumb named by slider_box_control to the value's
 * position and sets clip_ratio on the named progress images. It then replaces step templates with
 * copies placed at each interior step. fraction and pointerFraction convert between the stored
 * step value and a 0-to-1 position, with stepIndex snapping to the nearest step.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NativeUiSlider {
    private NativeUiSlider() {
    }

    public static NativeUiLayout.Box apply(NativeUiLayout.Box box) {
        // Children are rebuilt first, so by the time a slider is handled its nested sliders
        // already carry their own positions, which update then leaves alone.
        final List<NativeUiLayout.Box> children = box.children().stream().map(NativeUiSlider::apply).toList();
        final NativeUiLayout.Box result = withChildren(box, children);
        if (!box.node().type().equals("slider")) return result;
        final float value = fraction(box.node());
        final NativeUiLayout.Box deferred = withChildren(result,
            result.children().stream().map(child -> update(child, result, result, value)).toList());
        return placeSteps(deferred);
    }

    private static NativeUiLayout.Box placeSteps(NativeUiLayout.Box slider) {
        // Children tagged with slider_step_variant are templates: they leave the child list, and
        // only the first of each variant is kept.
        final Map<String, NativeUiLayout.Box> templates = new HashMap<>();
        final List<NativeUiLayout.Box> children = new ArrayList<>();
        for (final NativeUiLayout.Box child : slider.children()) {
            final String variant = child.node().string("slider_step_variant", "");
            if (variant.isEmpty()) children.add(child);
            else templates.putIfAbsent(variant, child);
        }
        // With fewer than 3 steps the loop below places nothing, but the templates are still
        // removed from the children.
        if (templates.isEmpty()) return slider;
        final int count = steps(slider.node());
        final int value = (int) slider.node().number("slider_value", 0f);
        final float width = slider.bounds().width();
        for (int step = 1; step < count - 1; step++) {
            // Steps past the current value use the progress variant; the (int) cast truncates, so
            // a value of 2.7 acts as 2.
            final String kind = step > value ? "slider_step_progress" : "slider_step";
            // Example: width 100 and 5 steps give offsets -25, 0 and 25 for steps 1 to 3, applied
            // relative to the template's own position.
            final float offset = step * width / (count - 1) - width * .5f;
            for (final String variant : List.of(kind, kind + "_hover")) {
                final NativeUiLayout.Box template = templates.get(variant);
                if (template != null) children.add(translate(template, offset, 0f, slider.clip()));
            }
        }
        return withChildren(slider, children);
    }

    public static float fraction(NativeUiScene.Node node) {
        final int count = steps(node);
        final float value = node.number("slider_value", 0f);
        // Example: 5 steps and slider_value 2 give 2 / 4 = 0.5. With fewer than 2 steps, the
        // stored value is already taken as a fraction.
        return count >= 2 ? value / (count - 1) : value;
    }

    public static float pointerFraction(NativeUiLayout.Box owner, double x, double y) {
        if (!Double.isFinite(x) || !Double.isFinite(y)) {
            throw new IllegalArgumentException("Non-finite slider pointer");
        }
        final boolean vertical = vertical(owner.node());
        final NativeUiLayout.Rect bounds = owner.bounds();
        final float start = vertical ? bounds.y() : bounds.x();
        final float extent = vertical ? bounds.height() : bounds.width();
        final float coordinate = (float) (vertical ? y : x);
        // The pointer is clamped into the slider, so dragging past either end gives 0 or 1. A
        // zero-size slider gives 0, or 1 when inverted.
        float value = extent > 0f
            ? (Math.clamp(coordinate, start, start + extent) - start) / extent : 0f;
        if (owner.node().flag("slider_inverted", false)) value = 1f - value;
        final int count = steps(owner.node());
        // Example: a pointer 60% of the way along a slider with 5 steps gives stepIndex 2 and a
        // fraction of 0.5.
        return count >= 2 ? stepIndex(value, count) / (float) (count - 1) : value;
    }

    public static int stepIndex(float fraction, int count) {
        if (!Float.isFinite(fraction) || count < 1) throw new IllegalArgumentException("Invalid stepped slider input");
        if (count == 1) return 0;
        // Rounds half up: with 5 steps, 0.6 maps to floor(2.4 + 0.5) = 2, and 0.625 maps to
        // floor(3.0) = 3.
        return (int) Math.floor(Math.clamp(fraction, 0f, 1f) * (count - 1) + .5f);
    }

    private static int steps(NativeUiScene.Node node) {
        // Missing or fractional step counts are truncated, so 0 or 1 means unstepped for fraction
        // and pointerFraction.
        return (int) node.number("slider_steps", 0f);
    }

    private static boolean vertical(NativeUiScene.Node node) {
        return node.string("slider_direction", "horizontal").equals("vertical");
    }

    private static NativeUiLayout.Box update(NativeUiLayout.Box box, NativeUiLayout.Box parent,
                                             NativeUiLayout.Box owner, float fraction) {
        // Nested sliders are updated by their own apply pass.
        if (box.node().type().equals("slider")) return box;
        NativeUiLayout.Box result = box;
        if (named(box, owner, "slider_box_control")) {
            final float[] from = anchor(box.node().string("anchor_from", "center"));
            final float[] to = anchor(box.node().string("anchor_to", "center"));
            final boolean vertical = vertical(owner.node());
            // parent is the box directly containing this one, and owner is the slider being
            // processed. Inversion flips only the thumb position; clip_ratio below uses the raw
            // fraction.
            final float value = owner.node().flag("slider_inverted", false) ? 1f - fraction : fraction;
            final NativeUiLayout.Rect bounds = box.bounds(), container = parent.bounds();
            // Example: center anchors, a 100-wide container at x 0 that is the slider itself, a
            // 10-wide thumb and fraction 0.25 give 0 + 50 - 5 + 25 - 50 = 20. That puts the
            // thumb's center at 25.
            final float x = container.x() + container.width() * from[0] - bounds.width() * to[0]
                + (vertical ? 0f : value * container.width() - owner.bounds().width() * .5f);
            final float y = container.y() + container.height() * from[1] - bounds.height() * to[1]
                + (vertical ? value * container.height() - owner.bounds().height() * .5f : 0f);
            result = translate(box, x - bounds.x(), y - bounds.y(), parent.clip());
        }
        if (box.node().type().equals("image")
            && (named(box, owner, "progress_control") || named(box, owner, "progress_hover_control"))) {
            // Writes into the Node shared with the original box tree rather than into a copy; the
            // value is the unfilled share, such as 0.75 at fraction 0.25.
            result.node().set("clip_ratio", 1f - fraction);
        }
        // Recursing with the moved box as parent lets controls nested inside the thumb anchor to
        // its new bounds.
        final NativeUiLayout.Box updated = result;
        return withChildren(updated, updated.children().stream()
            .map(child -> update(child, updated, owner, fraction)).toList());
    }

    private static boolean named(NativeUiLayout.Box box, NativeUiLayout.Box owner, String property) {
        final String name = owner.node().string(property, "");
        return !name.isEmpty() && box.node().name().equals(name);
    }

    private static NativeUiLayout.Box translate(NativeUiLayout.Box box, float x, float y, NativeUiLayout.Rect parentClip) {
        final NativeUiLayout.Rect bounds = shifted(box.bounds(), x, y);
        // Scroll views and clips_children boxes clip to their moved bounds within the parent clip;
        // other boxes inherit the parent clip unchanged.
        final NativeUiLayout.Rect clip = box.node().scroll() || box.node().flag("clips_children", false)
            ? parentClip.intersect(bounds) : parentClip;
        return new NativeUiLayout.Box(box.node(), bounds, clip, box.content(),
            shifted(box.scrollViewport(), x, y), box.layer(),
            box.children().stream().map(child -> translate(child, x, y, clip)).toList());
    }

    private static NativeUiLayout.Rect shifted(NativeUiLayout.Rect bounds, float x, float y) {
        return new NativeUiLayout.Rect(bounds.x() + x, bounds.y() + y, bounds.width(), bounds.height());
    }

    private static NativeUiLayout.Box withChildren(NativeUiLayout.Box box, List<NativeUiLayout.Box> children) {
        return new NativeUiLayout.Box(box.node(), box.bounds(), box.clip(), box.content(),
            box.scrollViewport(), box.layer(), children);
    }

    private static float[] anchor(String name) {
        // Maps anchor names to fractions of width and height; any other name throws.
        return switch (name) {
            case "top_left" -> new float[]{0f, 0f};
            case "top_middle" -> new float[]{.5f, 0f};
            case "top_right" -> new float[]{1f, 0f};
            case "left_middle" -> new float[]{0f, .5f};
            case "center" -> new float[]{.5f, .5f};
            case "right_middle" -> new float[]{1f, .5f};
            case "bottom_left" -> new float[]{0f, 1f};
            case "bottom_middle" -> new float[]{.5f, 1f};
            case "bottom_right" -> new float[]{1f, 1f};
            default -> throw new IllegalArgumentException("Unsupported native UI anchor");
        };
    }
}
