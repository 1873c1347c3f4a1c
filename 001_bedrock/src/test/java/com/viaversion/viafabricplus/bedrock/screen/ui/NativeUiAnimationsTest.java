package com.viaversion.viafabricplus.bedrock.screen.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class NativeUiAnimationsTest {
    private static final long MILLIS = 1_000_000L;

    private static NativeUiScene.Node scene(final String track) {
        return NativeUiScene.parse("""
                {"format":1,"root":{"type":"screen","children":[
                {"type":"panel","name":"box","size":[10,10],"anchor_from":"top_left","anchor_to":"top_left",
                 "animation_program":{"roots":[0],"tracks":[%s]}}]}}""".formatted(track), Set.of()).root();
    }

    /**
     * The exit request starts the tracks waiting for screen.exit_pop; the screen may close once
     * their screen.exit_end fired. Meanwhile the alpha fades and then stays at its end value, and
     * the track destroys its control.
     */
    @Test
    void exitWaitsForItsFadeAndDestroysTheControl() {
        final NativeUiScene.Node root = scene("""
                {"anim_type":"alpha","from":1,"to":0,"duration":0.5,"play_event":"screen.exit_pop",
                 "end_event":"screen.exit_end","destroy_at_end":"box"}""");
        final NativeUiScene.Node box = root.children().getFirst();
        final NativeUiAnimationLifecycle lifecycle = new NativeUiAnimationLifecycle(root);
        lifecycle.advance(0);
        assertEquals(1, lifecycle.animations().opacityAt(box, 0).current(), 1.0e-4f);
        assertTrue(lifecycle.requestExit(0));
        assertEquals(0.5f, lifecycle.animations().opacityAt(box, 250 * MILLIS).current(), 1.0e-4f);
        assertEquals(1, lifecycle.animations().opacityAt(box, 250 * MILLIS).potential(), 1.0e-4f);
        lifecycle.advance(400 * MILLIS);
        assertFalse(lifecycle.exitComplete());
        lifecycle.advance(600 * MILLIS);
        assertTrue(lifecycle.exitComplete());
        assertTrue(box.flag("ignored", false));
        assertEquals(0, lifecycle.animations().opacityAt(box, 700 * MILLIS).current(), 1.0e-4f);
    }

    /**
     * An offset track without a play event runs at once and moves its box in the layout, eased
     * along the way; the node is reported as moved.
     */
    @Test
    void offsetTrackMovesTheLaidOutBox() {
        final NativeUiScene.Node root = scene("""
                {"anim_type":"offset","from":[0,0],"to":[100,"50%"],"duration":1,"easing":"in_quad"}""");
        final NativeUiAnimationLifecycle lifecycle = new NativeUiAnimationLifecycle(root);
        lifecycle.advance(0);
        lifecycle.advance(500 * MILLIS);
        final NativeUiAnimations animations = lifecycle.animations();
        assertTrue(animations.takeMoved().contains(root.children().getFirst()));
        final NativeUiLayout.Box box = new NativeUiLayout(node -> new NativeUiLayout.Size(0, 0), animations)
            .layout(root, 200, 100, Map.of()).children().getFirst();
        assertEquals(25, box.bounds().x(), 1.0e-3f);
        assertEquals(12.5f, box.bounds().y(), 1.0e-3f);
    }
}
