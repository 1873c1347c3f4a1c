// Stand-in for the game's client class LinearLayout (plain).
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;

/**
 * Spacing is stored only; unlike the game's layout, children are never positioned.
 */
public class LinearLayout {
    private final boolean vertical;
    private final List<AbstractWidget> children = new ArrayList<>();
    private final List<LinearLayout> layouts = new ArrayList<>();
    private int spacing;

    private LinearLayout(final boolean vertical) {
        this.vertical = vertical;
    }

    public static LinearLayout vertical() {
        return new LinearLayout(true);
    }

    public static LinearLayout horizontal() {
        return new LinearLayout(false);
    }

    public LinearLayout spacing(final int spacing) {
        this.spacing = spacing;
        return this;
    }

    public <T extends AbstractWidget> T addChild(final T child) {
        this.children.add(child);
        return child;
    }

    public LinearLayout addChild(final LinearLayout child) {
        this.layouts.add(child);
        return child;
    }

    public List<AbstractWidget> children() {
        final List<AbstractWidget> all = new ArrayList<>(this.children);
        for (final LinearLayout layout : this.layouts) all.addAll(layout.children());
        return all;
    }
}
