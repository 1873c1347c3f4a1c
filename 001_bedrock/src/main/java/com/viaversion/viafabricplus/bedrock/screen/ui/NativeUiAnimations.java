package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

/**
 * Plays the animation programs that the JSON UI program attaches to nodes ("animation_program":
 * roots and tracks linked by next_index). A track waits for its play_event (or starts when its
 * chain reaches it), runs for its duration, then fires its end_event, destroys its destroy_at_end
 * control and hands over to the next track. Time is in nanoseconds.
 */
public final class NativeUiAnimations {
    private final BiPredicate<NativeUiScene.Node, String> destroy;
    private final Consumer<Completion> completed;
    private final Map<NativeUiScene.Node, List<Chain>> chains = new IdentityHashMap<>();
    private Set<NativeUiScene.Node> moved = Collections.newSetFromMap(new IdentityHashMap<>());
    private Set<NativeUiScene.Node> resized = Collections.newSetFromMap(new IdentityHashMap<>());
    private long layoutRevision;
    private long opacityRevision;
    private long structureRevision;

    /** A track's end_event fired on a node; track is the track's index in the node's program. */
    public record Completion(String event, NativeUiScene.Node node, Integer track) {
    }

    public NativeUiAnimations(final BiPredicate<NativeUiScene.Node, String> destroy, final Consumer<Completion> completed) {
        this.destroy = destroy;
        this.completed = completed;
    }

    /** One root's chain of tracks on one node: the track playing or waiting, and when it started. */
    private static final class Chain {
        final List<JsonObject> tracks;
        int track;
        /** Long.MIN_VALUE while the track waits for its play event. */
        long start = Long.MIN_VALUE;

        Chain(final List<JsonObject> tracks, final int root) {
            this.tracks = tracks;
            this.track = root;
        }

        JsonObject current() {
            return track < 0 ? null : tracks.get(track);
        }
    }

    private List<Chain> chains(final NativeUiScene.Node node) {
        final JsonElement program = node.get("animation_program");
        if (program == null || !program.isJsonObject()) return List.of();
        return chains.computeIfAbsent(node, ignored -> {
            final JsonObject value = program.getAsJsonObject();
            final List<JsonObject> tracks = new ArrayList<>();
            for (final JsonElement track : value.getAsJsonArray("tracks")) tracks.add(track.getAsJsonObject());
            final List<Chain> result = new ArrayList<>();
            for (final JsonElement root : value.getAsJsonArray("roots")) result.add(new Chain(tracks, root.getAsInt()));
            return result;
        });
    }

    /** Starts waiting tracks without a play event and finishes tracks whose time ran out. */
    public void advance(final NativeUiScene.Node root, final long now) {
        sampled = now;
        final List<String> events = new ArrayList<>();
        advance(root, now, events);
        // End events reach the whole tree, so they can start tracks that wait for them.
        for (final String event : events) event(root, event, now);
    }

    private void advance(final NativeUiScene.Node node, final long now, final List<String> events) {
        for (final Chain chain : chains(node)) {
            // A chain may run through several short tracks in one step; the bound stops loops of
            // zero-length tracks.
            for (int steps = 0; steps < chain.tracks.size() + 1 && chain.current() != null; steps++) {
                final JsonObject track = chain.current();
                if (chain.start == Long.MIN_VALUE) {
                    if (!string(track, "play_event").isEmpty()) break;
                    start(node, chain, now);
                }
                final long end = chain.start + nanos(track);
                if (looping(track) || now < end) {
                    changed(node, track);
                    break;
                }
                finish(node, chain, end, events);
            }
        }
        for (final NativeUiScene.Node child : node.children()) advance(child, now, events);
    }

    private void start(final NativeUiScene.Node node, final Chain chain, final long now) {
        chain.start = now;
        changed(node, chain.current());
    }

    private void finish(final NativeUiScene.Node node, final Chain chain, final long end, final List<String> events) {
        final JsonObject track = chain.current();
        final int index = chain.track;
        changed(node, track);
        // The end value stays once the track is over, as the node's own property.
        final String type = string(track, "anim_type");
        final JsonElement to = track.get("to");
        if (to != null && List.of("alpha", "offset", "size", "color", "uv", "clip").contains(type)) {
            node.properties().add(type.equals("clip") ? "clip_ratio" : type, to.deepCopy());
        }
        final String destroyed = string(track, "destroy_at_end");
        if (!destroyed.isEmpty() && destroy.test(node, destroyed)) structureRevision++;
        chain.track = track.has("next_index") ? track.get("next_index").getAsInt() : -1;
        chain.start = chain.track < 0 || !string(chain.current(), "play_event").isEmpty() ? Long.MIN_VALUE : end;
        final String event = string(track, "end_event");
        if (!event.isEmpty()) {
            events.add(event);
            completed.accept(new Completion(event, node, index));
        }
    }

    /** Starts every track under root that waits for this event, and restarts tracks it resets. */
    public void event(final NativeUiScene.Node root, final String name, final long now) {
        for (final Chain chain : chains(root)) {
            final JsonObject track = chain.current();
            if (track == null) continue;
            if (chain.start == Long.MIN_VALUE && string(track, "play_event").equals(name)
                || chain.start != Long.MIN_VALUE && string(track, "reset_event").equals(name)) {
                start(root, chain, now);
            }
        }
        for (final NativeUiScene.Node child : root.children()) event(child, name, now);
    }

    /**
     * For each node, the tracks that fire endEvent in the chains that startEvent starts, so a
     * caller can wait for all of them.
     */
    public Map<NativeUiScene.Node, Set<Integer>> completions(final NativeUiScene.Node root, final String startEvent, final String endEvent) {
        final Map<NativeUiScene.Node, Set<Integer>> result = new IdentityHashMap<>();
        completions(root, startEvent, endEvent, result);
        return result;
    }

    private void completions(final NativeUiScene.Node node, final String startEvent, final String endEvent,
                             final Map<NativeUiScene.Node, Set<Integer>> result) {
        for (final Chain chain : chains(node)) {
            final JsonObject first = chain.current();
            if (first == null || chain.start != Long.MIN_VALUE || !string(first, "play_event").equals(startEvent)) continue;
            final Set<Integer> seen = new HashSet<>();
            for (int index = chain.track; index >= 0 && seen.add(index); ) {
                final JsonObject track = chain.tracks.get(index);
                if (string(track, "end_event").equals(endEvent)) result.computeIfAbsent(node, ignored -> new HashSet<>()).add(index);
                index = track.has("next_index") ? track.get("next_index").getAsInt() : -1;
            }
        }
        for (final NativeUiScene.Node child : node.children()) completions(child, startEvent, endEvent, result);
    }

    /**
     * Moves running chains from old nodes to their replacements when the program is unchanged;
     * other replacements start fresh.
     */
    public void reconcile(final Map<NativeUiScene.Node, NativeUiScene.Node> replacements, final long now) {
        final Map<NativeUiScene.Node, List<Chain>> kept = new IdentityHashMap<>();
        replacements.forEach((old, current) -> {
            final List<Chain> running = chains.get(old);
            if (running != null && Objects.equals(old.get("animation_program"), current.get("animation_program"))) {
                kept.put(current, running);
            }
        });
        chains.clear();
        chains.putAll(kept);
        moved.clear();
        resized.clear();
        layoutRevision++;
        opacityRevision++;
    }

    private void changed(final NativeUiScene.Node node, final JsonObject track) {
        switch (string(track, "anim_type")) {
            case "alpha" -> opacityRevision++;
            case "offset" -> {
                moved.add(node);
                layoutRevision++;
            }
            case "size" -> {
                resized.add(node);
                layoutRevision++;
            }
            case "wait" -> {
            }
            default -> opacityRevision++;
        }
    }

    /** The running track of that type on the node, or null. */
    private JsonObject running(final NativeUiScene.Node node, final String type, final long[] start) {
        JsonObject found = null;
        for (final Chain chain : chains(node)) {
            final JsonObject track = chain.current();
            if (track != null && chain.start != Long.MIN_VALUE && string(track, "anim_type").equals(type)) {
                found = track;
                start[0] = chain.start;
            }
        }
        return found;
    }

    private static float progress(final JsonObject track, final long start, final long now) {
        final long duration = nanos(track);
        final float linear = duration <= 0 ? 1 : Math.clamp((now - start) / (float) duration, 0, 1);
        return ease(string(track, "easing"), linear);
    }

    /** The animated size or offset term on one axis (0 width or x, 1 height or y), or null. */
    NativeUiDimension dimension(final NativeUiScene.Node node, final String key, final int axis) {
        if (!key.equals("size") && !key.equals("offset")) return null;
        final long[] start = new long[1];
        final JsonObject track = running(node, key, start);
        if (track == null) return null;
        final float progress = progress(track, start[0], sampleTime(track, start[0]));
        return axis(track.get("from"), axis).interpolate(axis(track.get("to"), axis), progress);
    }

    /** One axis of a [x, y] pair; a missing pair is zero. */
    private static NativeUiDimension axis(final JsonElement pair, final int axis) {
        return pair != null && pair.isJsonArray() && pair.getAsJsonArray().size() == 2
            ? NativeUiDimension.parse(pair.getAsJsonArray().get(axis)) : NativeUiDimension.parse(new JsonPrimitive(0));
    }

    /** The texture window of a uv or flip_book animation, else the node's own uv and uv_size. */
    NativeUiImageRegions.Source source(final NativeUiScene.Node node, final int width, final int height) {
        final float sizeU = NativeUiLayout.vector(node, "uv_size", 0, width);
        final float sizeV = NativeUiLayout.vector(node, "uv_size", 1, height);
        final long[] start = new long[1];
        JsonObject track = running(node, "flip_book", start);
        if (track != null) {
            final JsonArray initial = array(track, "initial_uv");
            final int frames = Math.max(1, (int) number(track, "frame_count", 1));
            final float fps = number(track, "fps", 30);
            final long elapsed = Math.max(0, sampleTime(track, start[0]) - start[0]);
            int frame = (int) (elapsed / 1_000_000_000d * fps);
            frame = looping(track) ? frame % frames : Math.min(frame, frames - 1);
            final float step = number(track, "frame_step", sizeV);
            return new NativeUiImageRegions.Source(initial == null ? 0 : initial.get(0).getAsFloat(),
                (initial == null ? 0 : initial.get(1).getAsFloat()) + frame * step, sizeU, sizeV);
        }
        track = running(node, "uv", start);
        if (track != null) {
            final float progress = progress(track, start[0], sampleTime(track, start[0]));
            return new NativeUiImageRegions.Source(lerp(track, 0, progress), lerp(track, 1, progress), sizeU, sizeV);
        }
        return new NativeUiImageRegions.Source(NativeUiLayout.vector(node, "uv", 0, 0), NativeUiLayout.vector(node, "uv", 1, 0), sizeU, sizeV);
    }

    /** The colour of a running colour animation, or null. */
    NativeUiColor color(final NativeUiScene.Node node) {
        final long[] start = new long[1];
        final JsonObject track = running(node, "color", start);
        if (track == null) return null;
        final float progress = progress(track, start[0], sampleTime(track, start[0]));
        return new NativeUiColor(lerp(track, 0, progress), lerp(track, 1, progress), lerp(track, 2, progress), 1);
    }

    /**
     * current is the alpha at that time; potential is the largest alpha the node's alpha tracks
     * can reach, so a node fading in from 0 is still kept.
     */
    public NativeUiPresentation.Opacity opacityAt(final NativeUiScene.Node node, final long now) {
        final float own = node.number("alpha", 1);
        float potential = own;
        boolean animated = false;
        for (final Chain chain : chains(node)) {
            for (final JsonObject track : chain.tracks) {
                if (!string(track, "anim_type").equals("alpha")) continue;
                animated = true;
                potential = Math.max(potential, Math.max(number(track, "from", 0), number(track, "to", 0)));
            }
        }
        if (!animated) return new NativeUiPresentation.Opacity(own, own);
        final long[] start = new long[1];
        final JsonObject track = running(node, "alpha", start);
        if (track == null) return new NativeUiPresentation.Opacity(own, potential);
        final float from = number(track, "from", 0);
        return new NativeUiPresentation.Opacity(from + (number(track, "to", 0) - from) * progress(track, start[0], now), potential);
    }

    public long layoutRevision() {
        return layoutRevision;
    }

    public long opacityRevision() {
        return opacityRevision;
    }

    public long structureRevision() {
        return structureRevision;
    }

    /** Nodes whose offset animated since the last call. */
    public Set<NativeUiScene.Node> takeMoved() {
        final Set<NativeUiScene.Node> result = moved;
        moved = Collections.newSetFromMap(new IdentityHashMap<>());
        return result;
    }

    /** Nodes whose size animated since the last call. */
    public Set<NativeUiScene.Node> takeResized() {
        final Set<NativeUiScene.Node> result = resized;
        resized = Collections.newSetFromMap(new IdentityHashMap<>());
        return result;
    }

    /** The time of the last advance; layout and image reads sample there. */
    private long sampled;


    private long sampleTime(final JsonObject track, final long start) {
        return Math.max(start, sampled);
    }

    private static float lerp(final JsonObject track, final int index, final float progress) {
        final JsonArray from = array(track, "from"), to = array(track, "to");
        final float a = from == null || from.size() <= index ? 0 : from.get(index).getAsFloat();
        final float b = to == null || to.size() <= index ? 0 : to.get(index).getAsFloat();
        return a + (b - a) * progress;
    }

    private static JsonArray array(final JsonObject track, final String key) {
        final JsonElement value = track.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
    }

    private static boolean looping(final JsonObject track) {
        return string(track, "anim_type").equals("flip_book") && (!track.has("looping") || track.get("looping").getAsBoolean());
    }

    private static long nanos(final JsonObject track) {
        return (long) (number(track, "duration", 0) * 1_000_000_000d);
    }

    private static float number(final JsonObject track, final String key, final float fallback) {
        final JsonElement value = track.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber() ? value.getAsFloat() : fallback;
    }

    private static String string(final JsonObject track, final String key) {
        final JsonElement value = track == null ? null : track.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    /** The JSON UI easing curves by name; unknown names are linear. */
    static float ease(final String easing, final float t) {
        return switch (easing) {
            case "step" -> t < 1 ? 0 : 1;
            case "in_quad" -> t * t;
            case "out_quad" -> 1 - (1 - t) * (1 - t);
            case "in_out_quad" -> t < .5f ? 2 * t * t : 1 - (float) Math.pow(-2 * t + 2, 2) / 2;
            case "in_cubic" -> t * t * t;
            case "out_cubic" -> 1 - (float) Math.pow(1 - t, 3);
            case "in_out_cubic" -> t < .5f ? 4 * t * t * t : 1 - (float) Math.pow(-2 * t + 2, 3) / 2;
            case "in_sine" -> 1 - (float) Math.cos(t * Math.PI / 2);
            case "out_sine" -> (float) Math.sin(t * Math.PI / 2);
            case "in_out_sine" -> -((float) Math.cos(Math.PI * t) - 1) / 2;
            case "in_expo" -> t == 0 ? 0 : (float) Math.pow(2, 10 * t - 10);
            case "out_expo" -> t == 1 ? 1 : 1 - (float) Math.pow(2, -10 * t);
            default -> t;
        };
    }
}
