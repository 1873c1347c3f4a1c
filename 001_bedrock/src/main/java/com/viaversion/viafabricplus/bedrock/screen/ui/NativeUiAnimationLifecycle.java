/*
 * Runs a NativeUiAnimations engine over a scene tree, turning its destroy requests into "ignored"
 * nodes and tracking when screen exit animations finish. The constructor records each node's
 * ancestor chain, which the destroy callback searches by name to find the control to hide. It also
 * queues factory instances under that control for draining. requestExit fires `screen.exit_pop`
 * and waits for the tracks it expects to report `screen.exit_end`. replaceRoot matches the old and
 * new trees by identity path so destroyed controls and pending exit tracks carry over.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.util.List;

/** Advances UI lifecycle animations and tracks exit completion and destroyed controls. */
public final class NativeUiAnimationLifecycle {
    private NativeUiScene.Node root;
    private final NativeUiAnimations animations;
    private boolean exiting;
    private boolean exitComplete;
    /**
     * Per node, the track ids still expected to report `screen.exit_end`; requestExit and
     * replaceRoot replace the whole map, so it is not final.
     */
    private java.util.Map<NativeUiScene.Node, java.util.Set<Integer>> pendingExit = new java.util.IdentityHashMap<>();
    /**
     * Each node's chain from the root down to itself, used to resolve destroy targets upward by
     * name.
     */
    private final java.util.Map<NativeUiScene.Node, java.util.List<NativeUiScene.Node>> paths = new java.util.IdentityHashMap<>();
    private final java.util.Set<NativeUiScene.Node> destroyed = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private final java.util.Set<NativeUiScene.Node> retiredFactories = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    public NativeUiAnimationLifecycle(NativeUiScene.Node root) {
        this.root = root;
        collect(root, List.of());
        // The first callback handles destroy requests; returning false tells the engine no control
        // with that name was found.
        animations = new NativeUiAnimations((target, name) -> {
            // The search runs from the target itself toward the root, so the nearest node with the
            // given name wins.
            NativeUiScene.Node node = target(paths.get(target), name);
            if (node == null) return false;
            node.set("ignored", true);
            // add returns false for a node already destroyed, so its factories are queued only
            // once.
            if (destroyed.add(node)) retireFactories(node);
            return true;
        }, completion -> {
            // Completions before requestExit, or for other events, do not count toward exit.
            if (!exiting || !completion.event().equals("screen.exit_end")) return;
            var tracks = pendingExit.get(completion.node());
            if (tracks == null) return;
            tracks.remove(completion.track());
            if (tracks.isEmpty()) pendingExit.remove(completion.node());
            // Becomes true only once the last remaining track of the last pending node has
            // reported.
            exitComplete = pendingExit.isEmpty();
        });
    }

    public void advance(long elapsedNanos) { animations.advance(root, elapsedNanos); }

    public NativeUiAnimations animations() { return animations; }

    /** Returns factory instances retired by destroyed controls since the previous call and clears the queue. */
    public java.util.List<NativeUiScene.Node> drainRetiredFactories() { var result = java.util.List.copyOf(retiredFactories); retiredFactories.clear(); return result; }

    /**
     * Walks the whole subtree, including the node itself, since nested factory instances go away
     * with their destroyed ancestor.
     */
    private void retireFactories(NativeUiScene.Node node) {
        if (node.has("factory_instance_id")) retiredFactories.add(node);
        for (var child : node.children()) retireFactories(child);
    }

    /** Starts the `screen.exit_pop` event and reports whether closing must wait for exit animations. */
    public boolean requestExit(long elapsedNanos) {
        // Repeated calls do not restart the exit; they only report whether it is still running.
        if (exiting) return !exitComplete;
        // Catches up before setting exiting, so completions reached during this advance are not
        // counted as exit completions.
        advance(elapsedNanos);
        exiting = true;
        pendingExit = animations.completions(root, "screen.exit_pop", "screen.exit_end");
        // With no expected tracks this returns false, and the caller can close at once.
        exitComplete = pendingExit.isEmpty();
        // Fired after pendingExit is filled, so completions raised by the event itself are
        // counted.
        animations.event(root, "screen.exit_pop", elapsedNanos);
        return !exitComplete;
    }

    public boolean exiting() { return exiting; }

    public boolean exitComplete() { return exitComplete; }

    /** Rebinds animation state to a new root, keeping destroyed controls and pending exit tracks whose animation program is unchanged. */
    public void replaceRoot(NativeUiScene.Node root, long elapsedNanos) {
        advance(elapsedNanos);
        var previous = new java.util.HashMap<java.util.List<Identity>, NativeUiScene.Node>();
        var current = new java.util.HashMap<java.util.List<Identity>, NativeUiScene.Node>();
        index(this.root, List.of(), 0, previous);
        index(root, List.of(), 0, current);
        var replacements = new java.util.IdentityHashMap<NativeUiScene.Node, NativeUiScene.Node>();
        var retainedDestroyed = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<NativeUiScene.Node, Boolean>());
        for (var entry : current.entrySet()) {
            var old = previous.get(entry.getKey());
            var node = entry.getValue();
            // Destroyed state carries over only when the animation program is equal; two missing
            // programs also count as equal.
            if (old != null && destroyed.contains(old) && java.util.Objects.equals(old.get("animation_program"), node.get("animation_program"))) {
                node.set("ignored", true);
                retainedDestroyed.add(node);
            }
            // New nodes with no match map to themselves, so reconcile treats them as fresh.
            replacements.put(old == null ? node : old, node);
        }
        animations.reconcile(replacements, elapsedNanos);
        if (exiting) {
            var retainedExit = new java.util.IdentityHashMap<NativeUiScene.Node, java.util.Set<Integer>>();
            replacements.forEach((oldNode, currentNode) -> {
                var tracks = pendingExit.get(oldNode);
                if (tracks != null && java.util.Objects.equals(oldNode.get("animation_program"), currentNode.get("animation_program"))) retainedExit.put(currentNode, tracks);
            });
            pendingExit = retainedExit;
            exitComplete = pendingExit.isEmpty();
        }
        // Destroyed nodes with no matching successor are forgotten here.
        destroyed.clear();
        destroyed.addAll(retainedDestroyed);
        this.root = root;
        // Paths are rebuilt so later destroy callbacks resolve against the new tree.
        paths.clear();
        collect(root, List.of());
    }

    /** Indexes nodes by identity path; siblings with equal identities are told apart by their occurrence. */
    private static void index(NativeUiScene.Node node, java.util.List<Identity> ancestors, int occurrence, java.util.Map<java.util.List<Identity>, NativeUiScene.Node> controls) {
        var path = new java.util.ArrayList<>(ancestors);
        path.add(identity(node, occurrence));
        controls.put(java.util.List.copyOf(path), node);
        var occurrences = new java.util.HashMap<Identity, Integer>();
        for (var child : node.children()) {
            var childIdentity = identity(child, 0);
            // merge returns the updated count, so three identical sibling buttons get occurrences
            // 0, 1 and 2.
            int index = occurrences.merge(childIdentity, 1, Integer::sum) - 1;
            index(child, path, index, controls);
        }
    }

    private static Identity identity(NativeUiScene.Node node, int occurrence) {
        // String.valueOf turns a missing property into "null", so nodes lacking it still compare
        // equal.
        return new Identity(node.name(), node.type(), String.valueOf(node.get("inventory_slot")),
                String.valueOf(node.get("collection")), String.valueOf(node.get("collection_index")),
                String.valueOf(node.get("factory_instance_id")), occurrence);
    }

    private record Identity(String name, String type, String slot, String collection, String index, String factoryInstance, int occurrence) {}

    boolean active() { return active(root); }
    /**
     * A factory node counts as active when any direct child is visible; any other node counts when
     * it is a leaf or has an active child.
     */
    private static boolean active(NativeUiScene.Node node) { if (node.flag("ignored", false) || !node.flag("visible", true)) return false; if (!node.string("factory_name", "").isEmpty()) return node.children().stream().anyMatch(NativeUiAnimationLifecycle::visible); return node.children().isEmpty() || node.children().stream().anyMatch(NativeUiAnimationLifecycle::active); }
    private static boolean visible(NativeUiScene.Node node) { return !node.flag("ignored", false) && node.flag("visible", true); }
    private void collect(NativeUiScene.Node node, java.util.List<NativeUiScene.Node> ancestors) { var path = new java.util.ArrayList<>(ancestors); path.add(node); paths.put(node, java.util.List.copyOf(path)); for (var child : node.children()) collect(child, path); }
    private static NativeUiScene.Node target(java.util.List<NativeUiScene.Node> path, String name) { for (int i = path.size() - 1; i >= 0; i--) { var node = path.get(i); if (node.name().equals(name)) return node; } return null; }
}
