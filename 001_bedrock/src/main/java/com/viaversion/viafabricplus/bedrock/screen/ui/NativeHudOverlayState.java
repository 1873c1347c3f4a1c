/*
 * Holds one HUD overlay's scene, animation lifecycle and tick clock, and caches its layout and
 * draw list between frames. accept installs or replaces the scene from a message, and tick
 * advances the clock once per client tick and expires the overlay. Each frame calls layout and
 * then draws, in that order, and the draws cache is keyed on the layout that was returned.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.api.model.NativeHudMessage;

final class NativeHudOverlayState {
    /**
     * When true, the scene and lifecycle survive expiry and later non-restart messages still
     * apply; otherwise expiry clears everything.
     */
    private final boolean retainExpired;
    private final Set<String> renderers;
    private NativeUiScene scene;
    private NativeUiAnimations animations;
    private NativeUiAnimationLifecycle lifecycle;
    private long elapsed;
    /**
     * Length in ticks; -1 leaves expiry to the animation lifecycle, and clear sets it to 0.
     */
    private int lifetime;
    // Cached layout and draws, reused while these keys stay unchanged.
    private NativeUiLayout.Box layout;
    private List<NativeUiPresentation.Draw> draws;
    private NativeUiLayout.Box drawsLayout;
    private long drawsRevision;
    private NativeUiLayout.Metrics metrics;
    private int width;
    private int height;
    private long layoutRevision;
    private long imageRevision;

    NativeHudOverlayState() {
        this(false);
    }

    NativeHudOverlayState(final boolean retainExpired) {
        this(retainExpired, Set.of());
    }

    NativeHudOverlayState(final boolean retainExpired, final Set<String> renderers) {
        this.retainExpired = retainExpired;
        this.renderers = renderers;
    }

    boolean accept(final NativeHudMessage message) {
        // An empty scene is a removal and still counts as accepted.
        if (message.scene().isEmpty()) {
            clear();
            return true;
        }
        if (!message.restart() && !active() && !retainExpired) {
            return false;
        }
        final NativeUiScene next = NativeUiScene.parse(message.scene(), renderers);
        // A restart or a first scene restarts the clock; otherwise the new root joins the running
        // lifecycle at the current time, so ongoing animations keep their timing.
        if (message.restart() || lifecycle == null) {
            elapsed = 0;
            lifecycle = new NativeUiAnimationLifecycle(next.root());
        } else {
            lifecycle.replaceRoot(next.root(), time(0));
        }
        scene = next;
        lifetime = message.ticks();
        animations = lifecycle.animations();
        // Sample the animations at the current time before the next layout.
        lifecycle.advance(time(0));
        layout = null;
        // A message whose lifetime is already spent, such as ticks 10 with 12 already elapsed, is
        // dropped at once unless expired scenes are retained.
        if (!active() && !retainExpired) {
            clear();
        }
        return true;
    }

    boolean active() {
        // With a lifetime of 40, the overlay is active while elapsed runs from 0 to 39 and expires
        // when tick moves elapsed to 40.
        return scene != null && (lifetime == -1 ? lifecycle.active() : elapsed < lifetime);
    }

    NativeUiScene scene() {
        return scene;
    }

    NativeUiAnimations animations() {
        return animations;
    }

    long time(final float partialTick) {
        // Converts ticks to nanoseconds at 50 ms per tick: elapsed 3 with partial tick 0.5 gives
        // 175,000,000.
        return (long) ((elapsed + partialTick) * 50_000_000d);
    }

    NativeUiLayout.Box layout(
        final NativeUiLayout.Metrics metrics,
        final int width,
        final int height,
        final long imageRevision
    ) {
        // Laid out again only when the metrics object, viewport size, animation layout revision or
        // image revision changes, or after accept has nulled the cache.
        if (layout == null
            || this.metrics != metrics
            || this.width != width
            || this.height != height
            || layoutRevision != animations.layoutRevision()
            || this.imageRevision != imageRevision) {
            layout = new NativeUiLayout(metrics, animations).layout(scene.root(), width, height, Map.of());
            this.metrics = metrics;
            this.width = width;
            this.height = height;
            layoutRevision = animations.layoutRevision();
            this.imageRevision = imageRevision;
        }
        return layout;
    }

    List<NativeUiPresentation.Draw> draws(
        final NativeUiLayout.Box layout,
        final long now
    ) {
        final long revision = animations.opacityRevision();
        // The layout is compared by identity, so any new layout rebuilds the draws. Opacity is
        // sampled at the now of that rebuild and reused until the opacity revision moves.
        if (draws == null || drawsLayout != layout || drawsRevision != revision) {
            draws = NativeUiPresentation.draws(layout, box -> false, node -> animations.opacityAt(node, now));
            drawsLayout = layout;
            drawsRevision = animations.opacityRevision();
        }
        return draws;
    }

    void tick() {
        if (scene == null) {
            return;
        }
        elapsed++;
        lifecycle.advance(time(0));
        // Retaining states keep their expired scene; it is not drawn, but
        // BedrockHudOverlays.occupies still sees it for the scoreboard.
        if (!active() && !retainExpired) {
            clear();
        }
    }

    /**
     * Leaves the size and revision keys as they are; the null layout on its own forces the next
     * layout pass.
     */
    void clear() {
        scene = null;
        animations = null;
        lifecycle = null;
        layout = null;
        draws = null;
        drawsLayout = null;
        metrics = null;
        elapsed = 0;
        lifetime = 0;
    }
}
