/*
 * Redraws the bones of a BedrockAnimatedModel so that each bone's pose is the root's pose times a
 * per-bone matrix the model supplies, instead of the pose built up through its parents. register
 * attaches a Binding to the root and to each bone; the Binding holds a weak reference to the model
 * and a root flag. visit wraps the drawing of a part and opens a thread-local Frame when that part
 * is the bound root of a model that uses native matrices. transform wraps each part's transform
 * step: it records the root's resulting pose as the base and then overwrites bone poses. The
 * root's transform must run inside visit before any bone's, or bones keep their own transform.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;

public final class BedrockModelTransforms {
    // Bindings for parts that do not implement Bound, weakly keyed by the part.
    private static final Map<ModelPart, Binding> UNBOUND = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Parts implementing Bound keep the binding themselves; other parts go into the weak map,
     * where an entry disappears once its part is collected.
     */
    private static void bind(final ModelPart part, final Binding binding) {
        if (part instanceof Bound bound) bound.stackanvil$transformBinding(binding);
        else UNBOUND.put(part, binding);
    }

    /**
     * Frame of the model being drawn on this thread; unset outside a visit.
     */
    private static final ThreadLocal<Frame> FRAME = new ThreadLocal<>();

    private BedrockModelTransforms() {
    }

    /**
     * The model is referenced weakly, so bindings never keep it alive; for parts held in the map,
     * registering again replaces the earlier binding.
     */
    static void register(final BedrockAnimatedModel model, final ModelPart root, final Collection<ModelPart> bones) {
        final var owner = new WeakReference<>(model);
        bind(root, new Binding(owner, true));
        for (final var bone : bones) bind(bone, new Binding(owner, false));
    }

    public static void visit(final ModelPart part, final PoseStack poses, final Runnable original) {
        final var binding = binding(part);
        final var owner = binding == null ? null : binding.owner.get();
        // Only a live root binding of a model that currently uses native matrices opens a frame;
        // bones, unbound parts and collected models draw unchanged.
        if (owner == null || !binding.root || !owner.usesNativeMatrices()) {
            original.run();
            return;
        }
        // The outer frame is saved and restored in finally, so nested visits and exceptions leave
        // it intact; with no outer frame the thread-local is cleared.
        final var previous = FRAME.get();
        try {
            // The matrix map is fetched once per visit and used by every bone transform during it.
            FRAME.set(new Frame(owner, poses, owner.drawingMatrices()));
            original.run();
        } finally {
            if (previous == null) FRAME.remove();
            else FRAME.set(previous);
        }
    }

    public static void transform(final ModelPart part, final PoseStack poses, final Runnable original) {
        final var frame = FRAME.get();
        final var binding = frame == null ? null : binding(part);
        // Parts of another model, or parts drawn into a different PoseStack than the frame's, keep
        // their own transform.
        if (binding == null || binding.owner.get() != frame.owner || poses != frame.poses) {
            original.run();
            return;
        }
        if (binding.root) {
            // The root keeps its vanilla transform; the resulting pose becomes the base for all bones.
            original.run();
            // The pose is copied because the stack's matrix keeps changing as drawing goes on.
            frame.base = new Matrix4f(poses.last().pose());
            return;
        }
        // A bone reached before its root's transform has no base and keeps its own transform.
        if (frame.base == null) {
            original.run();
            return;
        }
        // Bones replace the accumulated pose with the root base times their own drawing matrix.
        final var pose = poses.last();
        // Setting identity first discards what the parent chain accumulated, so with base B and
        // bone matrix M the top pose ends up exactly B·M.
        pose.setIdentity();
        pose.mulPose(new Matrix4f(frame.base).mul(frame.matrices.get(part)));
    }

    private static Binding binding(final ModelPart part) {
        return part instanceof Bound bound ? (Binding) bound.stackanvil$transformBinding() : UNBOUND.get(part);
    }

    /**
     * Lets a part carry its binding in its own field instead of the shared map; the value is
     * stored as Object and cast back to Binding on read.
     */
    public interface Bound {
        Object stackanvil$transformBinding();

        void stackanvil$transformBinding(Object binding);
    }

    private record Binding(WeakReference<BedrockAnimatedModel> owner, boolean root) {
    }

    /**
     * Per-visit state; base stays null until the root's transform has run.
     */
    private static final class Frame {
        private final BedrockAnimatedModel owner;
        private final PoseStack poses;
        private final Map<ModelPart, Matrix4f> matrices;
        private Matrix4f base;

        private Frame(final BedrockAnimatedModel owner, final PoseStack poses, final Map<ModelPart, Matrix4f> matrices) {
            this.owner = owner;
            this.poses = poses;
            this.matrices = matrices;
        }
    }
}
