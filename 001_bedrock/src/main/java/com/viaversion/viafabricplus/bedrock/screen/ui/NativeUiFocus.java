package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** The controls of a laid-out scene that can take focus. */
public final class NativeUiFocus {
    private NativeUiFocus() {
    }

    /** A focusable control and where it sits. */
    public record Target(NativeUiLayout.Box box) {
    }

    /**
     * The visible, enabled controls in tree order that take focus: interactive ones unless they
     * set focus_enabled false, and any that set it true. Hidden subtrees are skipped.
     */
    public static List<Target> targets(final NativeUiLayout.Box root, final Predicate<NativeUiScene.Node> accepted) {
        final List<Target> targets = new ArrayList<>();
        collect(root, accepted, targets);
        return targets;
    }

    private static void collect(final NativeUiLayout.Box box, final Predicate<NativeUiScene.Node> accepted, final List<Target> targets) {
        final NativeUiScene.Node node = box.node();
        if (!node.flag("visible", true) || node.flag("ignored", false) || !node.flag("enabled", true)) return;
        if (node.flag("focus_enabled", node.interactive()) && accepted.test(node)) targets.add(new Target(box));
        for (final NativeUiLayout.Box child : box.children()) collect(child, accepted, targets);
    }
}
