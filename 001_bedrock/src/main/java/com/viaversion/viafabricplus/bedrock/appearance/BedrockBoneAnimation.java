/*
 * Parses a Bedrock-style bone animation from JSON into per-bone keyframe channels plus timeline
 * scripts, sound cues and particle cues, then plays it back through a stateful Playback. parse
 * checks every count, time and length against fixed bounds and turns any runtime failure into an
 * IOException. Each Playback carries a BedrockMolang evaluator, an animation clock and delay
 * state. Playback.sample advances that clock from successive elapsed times, honours start and loop
 * delays, samples each bone's position, rotation and scale channels, and fires the events crossed
 * since the previous sample. The static helpers compose, blendStates and weightController merge
 * sampled poses by adding position and rotation offsets and multiplying scales.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * Once parse returns, the bone map is an unmodifiable copy and the timeline is an immutable list
 * sorted by time.
 */
public final class BedrockBoneAnimation {
    /**
     * Playback length, in the same unit as keyframe keys. After parse it is always finite and
     * within (0, 600]. It is the wrap point for looping and the clamp for hold_on_last_frame.
     */
    private final float length;
    private final boolean loop;
    /**
     * Set only when the loop field is the string hold_on_last_frame. In that case loop is forced
     * false, so at most one of the two flags is true.
     */
    private final boolean holdLastFrame;
    /**
     * When true, both sampling and compose ignore the incoming pose and start every bone from the
     * identity transform.
     */
    private final boolean overridePose;
    private final Map<String, Bone> bones;
    /**
     * Evaluated on every sample and clamped to [0, 1]. The parse default is 1.
     */
    private final BedrockMolang.Program blendWeight;
    /**
     * Null when anim_time_update is absent. Otherwise it is evaluated on each sample with clock
     * plus delta as its default, so it can replace the normal advance.
     */
    private final BedrockMolang.Program timeUpdate;
    /**
     * Evaluated once per run, on the first sample that has a usable weight, and floored at zero.
     */
    private final BedrockMolang.Program startDelay;
    /**
     * Re-evaluated each time a looping pass reaches the length. It holds the clock before the next
     * pass starts.
     */
    private final BedrockMolang.Program loopDelay;
    private final List<TimelineEntry> timeline;
    private final List<BedrockAnimationSound> sounds;
    private final List<BedrockAnimationParticle> particles;

    private BedrockBoneAnimation(
            final float length,
            final boolean loop,
            final boolean holdLastFrame,
            final boolean overridePose,
            final Map<String, Bone> bones,
            final BedrockMolang.Program blendWeight,
            final BedrockMolang.Program timeUpdate,
            final BedrockMolang.Program startDelay,
            final BedrockMolang.Program loopDelay,
            final List<TimelineEntry> timeline,
            final List<BedrockAnimationSound> sounds,
            final List<BedrockAnimationParticle> particles
    ) {
        this.length = length;
        this.loop = loop;
        this.holdLastFrame = holdLastFrame;
        this.overridePose = overridePose;
        this.bones = bones;
        this.blendWeight = blendWeight;
        this.timeUpdate = timeUpdate;
        this.startDelay = startDelay;
        this.loopDelay = loopDelay;
        this.timeline = timeline;
        this.sounds = sounds;
        this.particles = particles;
    }

    public float length() {
        return this.length;
    }

    public boolean loop() {
        return this.loop;
    }

    public boolean holdLastFrame() {
        return this.holdLastFrame;
    }

    public boolean overridePose() {
        return this.overridePose;
    }

    /**
     * A Gson type mismatch, an unparsable time key or any other RuntimeException in the steps
     * below becomes the IOException at the bottom, so callers only have to handle IOException.
     */
    public static BedrockBoneAnimation parse(final JsonObject animation) throws IOException {
        try {
            final JsonObject definitions = animation.has("bones") ? animation.getAsJsonObject("bones") : new JsonObject();
            // More than 256 bones are rejected before any channel is parsed.
            if (definitions.size() > 256) {
                throw new IOException("Invalid animation bone count");
            }
            final Map<String, Bone> bones = new LinkedHashMap<>();
            final List<TimelineEntry> timeline = TimelineEntry.parse(animation.get("timeline"));
            final List<BedrockAnimationSound> sounds = BedrockAnimationSound.read(animation.get("sound_effects"));
            final List<BedrockAnimationParticle> particles = BedrockAnimationParticle.timeline(animation.get("particle_effects"));
            // The natural end is the latest event or keyframe time, and it is only used when
            // animation_length is absent. The timeline parser sorts its entries, so its last entry
            // is its latest time.
            float end = Math.max(timeline.isEmpty() ? 0F : timeline.getLast().time, sounds.isEmpty() ? 0F : sounds.getLast().time());
            end = Math.max(end, particles.isEmpty() ? 0F : particles.getLast().time());
            for (final var entry : definitions.entrySet()) {
                final JsonObject definition = entry.getValue().getAsJsonObject();
                final JsonObject relative = definition.getAsJsonObject("relative_to");
                // relative_to is accepted only as exactly one entry, rotation set to entity. Any
                // other key, value or extra entry is refused. When the object is present, the
                // bone's entity-relative flag is set.
                if (relative != null && (relative.size() != 1 || !relative.has("rotation") || !"entity".equals(relative.get("rotation").getAsString()))) {
                    throw new IOException("Invalid animation rotation space");
                }
                // A missing channel becomes a constant keyframe at time 0 holding the fallback.
                // Position and rotation therefore default to zero and scale to one, and a constant
                // channel's end of 0 never extends the length.
                final Channel position = Channel.parse(definition.get("position"), ZERO);
                final Channel rotation = Channel.parse(definition.get("rotation"), ZERO);
                final Channel scale = Channel.parse(definition.get("scale"), ONE);
                bones.put(entry.getKey(), new Bone(position, rotation, scale, relative != null));
                end = Math.max(end, Math.max(position.end(), Math.max(rotation.end(), scale.end())));
            }
            // Example: with no animation_length, a last keyframe at 2.5 and a sound at 3.0, the
            // length is 3.0. If nothing ends after 0, the length falls back to 1.
            final float length = animation.has("animation_length")
                    ? animation.get("animation_length").getAsFloat()
                    : end > 0F ? end : 1F;
            if (!Float.isFinite(length) || length <= 0F || length > 600F) {
                throw new IOException("Invalid animation length");
            }
            final JsonElement looping = animation.get("loop");
            // The loop value is first compared as a string against hold_on_last_frame. Only
            // otherwise is it read as a boolean, which Gson also accepts from the string true.
            final boolean hold = looping != null && "hold_on_last_frame".equals(looping.getAsString());
            final boolean loop = looping != null && !hold && looping.getAsBoolean();
            // Map.copyOf gives an immutable map without the LinkedHashMap's insertion order, so
            // the order in which bones are iterated while sampling is unspecified.
            return new BedrockBoneAnimation(
                    length,
                    loop,
                    hold,
                    animation.has("override_previous_animation") && animation.get("override_previous_animation").getAsBoolean(),
                    Map.copyOf(bones),
                    BedrockMolang.Program.parse(animation.get("blend_weight"), 1F),
                    animation.has("anim_time_update") ? BedrockMolang.Program.parse(animation.get("anim_time_update"), 0F) : null,
                    BedrockMolang.Program.parse(animation.get("start_delay"), 0F),
                    BedrockMolang.Program.parse(animation.get("loop_delay"), 0F),
                    timeline,
                    sounds,
                    particles
            );
        } catch (final RuntimeException e) {
            throw new IOException("Invalid Bedrock bone animation", e);
        }
    }

    /**
     * A script that runs once per pass when playback crosses its time. Its result is discarded.
     */
    private record TimelineEntry(float time, BedrockMolang.Program script) {
        private static List<TimelineEntry> parse(final JsonElement json) throws IOException {
            if (json == null) return List.of();
            // At most 4096 distinct time keys are allowed. Each key must parse as a float within
            // [0, 600].
            if (!json.isJsonObject() || json.getAsJsonObject().size() > 4096) throw new IOException("Invalid animation timeline");
            final List<TimelineEntry> entries = new ArrayList<>();
            for (final var entry : json.getAsJsonObject().entrySet()) {
                final float time = Float.parseFloat(entry.getKey());
                if (!Float.isFinite(time) || time < 0F || time > 600F) throw new IOException("Invalid animation event time");
                final JsonElement value = entry.getValue();
                // A time may carry a single script or an array of scripts. Each one is added in
                // JSON order.
                if (value.isJsonArray()) for (final JsonElement script : value.getAsJsonArray()) add(entries, time, script);
                else add(entries, time, value);
            }
            // The sort is stable, so scripts that share a time keep their JSON order.
            entries.sort(Comparator.comparingDouble(TimelineEntry::time));
            return List.copyOf(entries);
        }

        private static void add(final List<TimelineEntry> entries, final float time, final JsonElement script) throws IOException {
            // The 4096 cap counts scripts rather than time keys, so a large array under a single
            // time is still limited.
            if (entries.size() >= 4096) throw new IOException("Too many animation timeline scripts");
            // Object-form timeline events are refused outright. Only string scripts are accepted.
            if (script.isJsonObject()) throw new IOException("This animation needs named actor event playback");
            if (!script.isJsonPrimitive() || !script.getAsJsonPrimitive().isString()) throw new IOException("Invalid animation timeline script");
            final BedrockMolang.Program program;
            try {
                program = BedrockMolang.Program.parse(script, 0F);
            } catch (final org.redlance.mocha.parser.ParseException malformed) {
                // Malformed scripts are kept as a no-op entry
                entries.add(new TimelineEntry(time, new BedrockMolang.Program(0F, null)));
                return;
            }
            entries.add(new TimelineEntry(time, program));
        }
    }

    /**
     * Each call builds a Playback with a fresh BedrockMolang, so separate playbacks share neither
     * queries nor variables.
     */
    public Playback playback() {
        return new Playback(new BedrockMolang());
    }

    /**
     * Uses the given evaluator, so any state the caller keeps in it is seen by the scripts of this
     * playback.
     */
    Playback playback(final BedrockMolang molang) {
        return new Playback(molang);
    }

    /**
     * Adds each sampled bone onto the pose entry of the same name, scaling the offsets by weight.
     * Scale is multiplied by a blend from one toward the sampled scale. Example: sampled scale 2
     * at weight 0.5 gives a factor of 1 + (2 - 1) * 0.5 = 1.5. Bones missing from sampled are left
     * untouched.
     */
    void compose(final Map<String, Transform> pose, final Map<String, Transform> sampled, final float weight) {
        sampled.forEach((name, transform) -> {
            final Transform previous = pose.getOrDefault(name, new Transform(ZERO, ZERO, ONE, false));
            final Transform base = this.overridePose ? new Transform(ZERO, ZERO, ONE, false) : previous;
            pose.put(name, new Transform(
                    base.position.add(transform.position.multiply(weight)),
                    base.rotation.add(transform.rotation.multiply(weight)),
                    base.scale.multiply(transform.scale.blend(ONE, weight)),
                    base.entityRelativeRotation || transform.entityRelativeRotation
            ));
        });
    }

    /**
     * Interpolates between two whole states over the union of their bone names, treating a bone
     * missing from either side as the identity. The result is added to the existing pose entry.
     * Rotation goes axis by axis along the shortest arc instead of linearly.
     */
    static void blendStates(final Map<String, Transform> pose, final Map<String, Transform> before, final Map<String, Transform> after, final float fraction) {
        final HashSet<String> names = new HashSet<>(before.keySet());
        names.addAll(after.keySet());
        final Transform identity = new Transform(ZERO, ZERO, ONE, false);
        for (final String name : names) {
            final Transform base = pose.getOrDefault(name, identity);
            final Transform old = before.getOrDefault(name, identity);
            final Transform next = after.getOrDefault(name, identity);
            pose.put(name, new Transform(
                    base.position.add(old.position.interpolate(next.position, fraction)),
                    base.rotation.add(new Vector(
                            angle(old.rotation.x, next.rotation.x, fraction),
                            angle(old.rotation.y, next.rotation.y, fraction),
                            angle(old.rotation.z, next.rotation.z, fraction)
                    )),
                    base.scale.multiply(old.scale.interpolate(next.scale, fraction)),
                    base.entityRelativeRotation || old.entityRelativeRotation || next.entityRelativeRotation
            ));
        }
    }

    /**
     * Moves every pose entry from the matching previous transform, or the identity, toward its
     * current value by weight. Example: previous x 0, current x 4 and weight 0.25 give x 1. The
     * entity-relative flag always comes from the current entry.
     */
    static void weightController(final Map<String, Transform> pose, final Map<String, Transform> previous, final float weight) {
        final Transform identity = new Transform(ZERO, ZERO, ONE, false);
        pose.replaceAll((name, next) -> {
            final Transform before = previous.getOrDefault(name, identity);
            // An entry that is the very same object in both maps is kept as is, which skips
            // allocating an identical transform.
            if (before == next) return next;
            return new Transform(before.position.interpolate(next.position, weight), before.rotation.interpolate(next.rotation, weight), before.scale.interpolate(next.scale, weight), next.entityRelativeRotation);
        });
    }

    // Interpolates between two angles in degrees along the shortest arc
    private static float angle(final float before, final float after, final float fraction) {
        // Java's % keeps the sign of the dividend, hence the correction below. Example: 350 to 10
        // gives shifted -160, remainder 200 after correction, and a delta of 20, so a fraction of
        // 0.5 yields 360 rather than 180.
        final float shifted = after - before + 180F;
        final float remainder = shifted % 360F;
        return before + ((remainder < 0F ? remainder + 360F : remainder) - 180F) * fraction;
    }

    /**
     * Stateful player for one run of the animation. Calls must pass non-decreasing elapsed times
     * to advance it; a smaller time restarts it.
     */
    public final class Playback {
        private final BedrockMolang molang;
        /**
         * NaN until the first sample with a finite elapsed time. Any comparison with NaN is false,
         * so the first sample is never treated as a rewind or a repeat.
         */
        private float previousElapsed = Float.NaN;
        private float clock;
        /**
         * Starts at -1 so that events at time 0 fall inside (-1, clock] on the first advancing
         * sample.
         */
        private float previousEventTime = -1F;
        /**
         * NaN means the start delay has not yet been evaluated for this run.
         */
        private float delay = Float.NaN;
        private boolean completed;
        /**
         * Cached result, returned unchanged when the same elapsed time is sampled again.
         */
        private Map<String, Transform> pose = Map.of();

        private Playback(final BedrockMolang molang) {
            this.molang = molang;
        }

        /**
         * Gives a fresh playback with a new evaluator from the enclosing animation. No clock,
         * delay or pose is carried over.
         */
        public Playback fork() {
            return playback();
        }

        public boolean completed() {
            return this.completed;
        }

        /**
         * A NaN wrappedFrom makes the second test false, so only the normal window
         * (previousEventTime, clock] counts until a loop wraps.
         */
        private boolean due(final float eventTime, final float wrappedFrom) {
            return (this.previousEventTime < eventTime && eventTime <= this.clock)
                    || (wrappedFrom < eventTime && eventTime <= length);
        }

        public boolean stopped() {
            // Uses a strict greater-than, so a one-shot animation sitting exactly at its length
            // still produces its final pose.
            return !loop && !holdLastFrame && this.clock > length;
        }

        /**
         * Starts every bone from the identity and passes no sound or particle consumer, so only
         * timeline scripts run.
         */
        public Map<String, Transform> sample(final float elapsed, final Map<String, ?> queries) {
            return sample(elapsed, queries, Map.of());
        }

        public Map<String, Transform> sample(
                final float elapsed,
                final Map<String, ?> queries,
                final boolean eventsEnabled,
                final java.util.function.Consumer<BedrockAnimationSound> sounds
        ) {
            // Produces sound cues only. No particle consumer is passed on.
            return sample(elapsed, queries, Map.of(), eventsEnabled, sounds);
        }

        Map<String, Transform> sample(final float elapsed, final Map<String, ?> queries, final Map<String, Transform> currentPose) {
            return sample(elapsed, queries, currentPose, true, null);
        }

        public Map<String, Transform> sample(
                final float elapsed,
                final Map<String, ?> queries,
                final boolean eventsEnabled,
                final java.util.function.Consumer<BedrockAnimationSound> soundOutput,
                final java.util.function.Consumer<BedrockAnimationParticle.Cue> particleOutput
        ) {
            return sample(elapsed, queries, Map.of(), eventsEnabled, soundOutput, particleOutput);
        }

        Map<String, Transform> sample(
                final float elapsed,
                final Map<String, ?> queries,
                final Map<String, Transform> currentPose,
                final boolean eventsEnabled,
                final java.util.function.Consumer<BedrockAnimationSound> soundOutput
        ) {
            return sample(elapsed, queries, currentPose, eventsEnabled, soundOutput, null);
        }

        Map<String, Transform> sample(
                final float elapsed,
                final Map<String, ?> queries,
                final Map<String, Transform> currentPose,
                final boolean eventsEnabled,
                final java.util.function.Consumer<BedrockAnimationSound> soundOutput,
                final java.util.function.Consumer<BedrockAnimationParticle.Cue> particleOutput
        ) {
            // Infinite or NaN input yields an empty pose and leaves all playback state unchanged.
            if (!Float.isFinite(elapsed)) return Map.of();
            final float time = Math.max(0F, elapsed);
            // A time earlier than the last one restarts the run. The start delay is then evaluated
            // again and completed is cleared.
            if (time < this.previousElapsed) {
                this.previousElapsed = Float.NaN;
                this.clock = 0F;
                this.previousEventTime = -1F;
                this.delay = Float.NaN;
                this.completed = false;
            }
            // Repeating the previous time returns the cached pose and fires no events again.
            if (time == this.previousElapsed) return this.pose;
            // On the first sample the whole elapsed time counts as delta. Example: a first call at
            // 0.4 and then 0.5 gives deltas of 0.4 and 0.1.
            float delta = Float.isNaN(this.previousElapsed) ? time : time - this.previousElapsed;
            this.previousElapsed = time;
            // Cleared here so that every early return below hands back an empty map.
            this.pose = Map.of();
            this.molang.queries(queries, this.clock, time, delta);
            final float weight = Math.clamp(this.molang.evaluate(blendWeight, 1F), 0F, 1F);
            // A weight below one ulp of 1 produces nothing. previousElapsed has already moved, so
            // time spent at zero weight never reaches the clock.
            if (weight < Math.ulp(1F)) return this.pose;
            if (Float.isNaN(this.delay)) this.delay = Math.max(0F, this.molang.evaluate(startDelay, 0F));
            if (this.delay > 0F) {
                this.delay -= delta;
                // The overshoot past the delay becomes this sample's advance. Example: a remaining
                // delay of 0.5 and a delta of 0.8 leave -0.3, so the clock advances 0.3.
                if (this.delay < 0F) delta = -this.delay;
            }
            if (this.delay > 0F) return this.pose;
            // Queries are refreshed so that the time-update script sees the delta corrected for
            // the delay.
            this.molang.queries(queries, this.clock, time, delta);
            this.clock = this.molang.evaluate(timeUpdate, this.clock + delta);
            // completed stays true until a rewind resets it. Zeroing delay prevents a leftover
            // start delay from being evaluated again.
            if (this.clock >= length) {
                this.completed = true;
                this.delay = 0F;
            }
            float wrappedFrom = Float.NaN;
            // Holding clamps the clock at the length, so the last frame repeats and stopped stays
            // false.
            if (holdLastFrame) this.clock = Math.min(this.clock, length);
            else if (loop && this.clock >= length) {
                // The loop delay replaces the zeroed delay, so the following samples wait before
                // the next pass advances.
                this.delay = Math.max(0F, this.molang.evaluate(loopDelay, 0F));
                if (this.clock > length) {
                    // Example: length 2, a previous clock of 1.9 and delta 0.3 give clock 2.2.
                    // wrappedFrom becomes 1.9, the clock becomes 0.2, and events in (1.9, 2] and
                    // (-1, 0.2] both fire.
                    wrappedFrom = this.previousEventTime;
                    this.previousEventTime = -1F;
                    this.clock %= length;
                }
            }
            // A finished one-shot animation returns the empty pose, and its clock no longer
            // affects events.
            if (stopped()) return this.pose;
            this.molang.queries(queries, this.clock, time, delta);
            final Map<String, Transform> result = new LinkedHashMap<>();
            // Each channel is sampled with the starting transform as the per-axis default, then
            // blended from zero, or one for scale, by the weight.
            bones.forEach((name, bone) -> {
                final Transform current = overridePose
                        ? new Transform(ZERO, ZERO, ONE, false)
                        : currentPose.getOrDefault(name, new Transform(ZERO, ZERO, ONE, false));
                result.put(name, new Transform(
                        bone.position().sample(this.clock, this.molang, current.position()).blend(ZERO, weight),
                        bone.rotation().sample(this.clock, this.molang, current.rotation()).blend(ZERO, weight),
                        bone.scale().sample(this.clock, this.molang, current.scale()).blend(ONE, weight),
                        bone.entityRelativeRotation
                ));
            });
            this.pose = Collections.unmodifiableMap(result);
            // With events disabled, the skipped events are not queued. previousEventTime still
            // advances below, so they are lost for this pass.
            if (eventsEnabled) {
                if (particleOutput != null) {
                    for (final BedrockAnimationParticle particle : particles) {
                        // Each event fires when its time lies in (previousEventTime, clock], or in
                        // the unplayed tail of a pass that just wrapped. Each event therefore fires
                        // once per pass, and events at time 0 fire on the first sample.
                        if (due(particle.time(), wrappedFrom))
                            particleOutput.accept(new BedrockAnimationParticle.Cue(particle, this.molang.copy()));
                    }
                }
                if (soundOutput != null) {
                    for (final BedrockAnimationSound sound : sounds) {
                        if (due(sound.time(), wrappedFrom))
                            soundOutput.accept(sound);
                    }
                }
                // Timeline scripts run after the pose is built, so any state they change only
                // affects later samples.
                for (final TimelineEntry entry : timeline) {
                    if (due(entry.time, wrappedFrom)) this.molang.evaluate(entry.script, 0F);
                }
            }
            // Recorded even when events are disabled or no consumer is given, which keeps the
            // event window continuous.
            this.previousEventTime = this.clock;
            return this.pose;
        }
    }

    /**
     * Immutable three-component value used for positions, rotation angles in degrees and scale
     * factors.
     */
    public record Vector(float x, float y, float z) {
        private Vector add(final Vector value) {
            return new Vector(this.x + value.x, this.y + value.y, this.z + value.z);
        }

        private Vector multiply(final float value) {
            return new Vector(this.x * value, this.y * value, this.z * value);
        }

        private Vector multiply(final Vector value) {
            return new Vector(this.x * value.x, this.y * value.y, this.z * value.z);
        }

        /**
         * Linear mix from base toward this. Weight 0 returns base and weight 1 returns this.
         */
        private Vector blend(final Vector base, final float weight) {
            return new Vector(
                    base.x + (this.x - base.x) * weight,
                    base.y + (this.y - base.y) * weight,
                    base.z + (this.z - base.z) * weight
            );
        }

        /**
         * Goes from this toward next: fraction 0 gives this and fraction 1 gives next.
         */
        private Vector interpolate(final Vector next, final float fraction) {
            return next.blend(this, fraction);
        }

        /**
         * This vector is the segment start. before and after are the neighbouring control points,
         * next is the segment end, and t runs over [0, 1].
         */
        private Vector catmull(final Vector before, final Vector next, final Vector after, final float t) {
            return new Vector(
                    catmull(before.x, this.x, next.x, after.x, t),
                    catmull(before.y, this.y, next.y, after.y, t),
                    catmull(before.z, this.z, next.z, after.z, t)
            );
        }

        // Catmull-Rom spline between b and c, with a and d as neighbouring control points
        private static float catmull(final float a, final float b, final float c, final float d, final float t) {
            // Substituting t = 0 gives b and t = 1 gives c, so the curve passes through both
            // segment endpoints.
            return 0.5F * (
                    2F * b
                            + (-a + c) * t
                            + (2F * a - 5F * b + 4F * c - d) * t * t
                            + (-a + 3F * b - 3F * c + d) * t * t * t
            );
        }
    }

    public record Transform(Vector position, Vector rotation, Vector scale, boolean entityRelativeRotation) {}

    private record Bone(Channel position, Channel rotation, Channel scale, boolean entityRelativeRotation) {}

    private static final Vector ZERO = new Vector(0F, 0F, 0F);
    private static final Vector ONE = new Vector(1F, 1F, 1F);

    /**
     * A single rotation about one axis, with its angle in degrees taken from a script.
     */
    private record Step(char axis, BedrockMolang.Program angle) {}

    /**
     * Either three per-axis programs or an ordered list of axis rotations. Only the list form has
     * non-null steps.
     */
    private record Components(
            BedrockMolang.Program x,
            BedrockMolang.Program y,
            BedrockMolang.Program z,
            Vector fallback,
            List<Step> steps
    ) {
        private Components(
                final BedrockMolang.Program x,
                final BedrockMolang.Program y,
                final BedrockMolang.Program z,
                final Vector fallback
        ) {
            this(x, y, z, fallback, null);
        }

        private static Components parse(final JsonElement json, final Vector fallback) throws IOException {
            if (json == null) return new Components(null, null, null, fallback);
            // An array whose first element is an object is read as ordered rotation steps. Every
            // element must then be an object with exactly one key.
            if (json.isJsonArray() && !json.getAsJsonArray().isEmpty() && json.getAsJsonArray().get(0).isJsonObject()) {
                final List<Step> steps = new ArrayList<>();
                for (final JsonElement element : json.getAsJsonArray()) {
                    if (!element.isJsonObject() || element.getAsJsonObject().size() != 1) throw new IOException("Invalid animation rotation step");
                    final var entry = element.getAsJsonObject().entrySet().iterator().next();
                    // A key longer than one character becomes a placeholder that the axis check
                    // below refuses.
                    final char axis = entry.getKey().length() == 1 ? entry.getKey().charAt(0) : '?';
                    if (axis != 'x' && axis != 'y' && axis != 'z') throw new IOException("Invalid animation rotation axis");
                    steps.add(new Step(axis, BedrockMolang.Program.parse(entry.getValue(), 0F)));
                }
                return new Components(null, null, null, fallback, List.copyOf(steps));
            }
            if (json.isJsonArray()) {
                final JsonArray values = json.getAsJsonArray();
                // A one-element array uses its single value for all three axes, each with its own
                // fallback component as default.
                if (values.size() != 1 && values.size() != 3) throw new IOException("Invalid animation vector");
                return new Components(
                        BedrockMolang.Program.parse(values.get(0), fallback.x),
                        BedrockMolang.Program.parse(values.get(values.size() == 1 ? 0 : 1), fallback.y),
                        BedrockMolang.Program.parse(values.get(values.size() == 1 ? 0 : 2), fallback.z),
                        fallback
                );
            }
            // A lone value drives all three axes through one program with fallback.x as its
            // default.
            final BedrockMolang.Program scalar = BedrockMolang.Program.parse(json, fallback.x);
            return new Components(scalar, scalar, scalar, fallback);
        }

        /**
         * current supplies the per-axis defaults for scripts. In this class it is the incoming
         * pose component, or zero, or one for scale.
         */
        private Vector evaluate(final BedrockMolang molang, final Vector current) {
            if (this.steps != null) {
                // Apply the ordered axis rotations, then convert the result back to Euler angles
                final Matrix3f rotation = new Matrix3f();
                for (final Step step : this.steps) {
                    final BedrockMolang.Program angle = step.angle;
                    final float x;
                    switch (step.axis) {
                        case 'x' -> x = current.x;
                        case 'y' -> x = current.y;
                        default -> x = current.z;
                    }
                    // Each step's default angle is the current value on that step's axis.
                    final float degrees = molang.evaluate(angle, x);
                    final float radians = (float) Math.toRadians(degrees);
                    switch (step.axis) {
                        // JOML's rotate methods post-multiply, so the steps compose in list order
                        // as M times R for each step.
                        case 'x' -> rotation.rotateX(radians);
                        case 'y' -> rotation.rotateY(radians);
                        default -> rotation.rotateZ(radians);
                    }
                }
                // The composed matrix is converted back to Z-Y-X Euler angles in radians, then to
                // degrees, so the step form feeds the same Vector as the per-axis form.
                final Vector3f euler = rotation.getEulerAnglesZYX(new Vector3f());
                return new Vector((float) Math.toDegrees(euler.x), (float) Math.toDegrees(euler.y), (float) Math.toDegrees(euler.z));
            }
            // An axis without a program takes the fallback component rather than evaluating
            // anything.
            return new Vector(
                    this.x == null ? this.fallback.x : molang.evaluate(this.x, current.x),
                    this.y == null ? this.fallback.y : molang.evaluate(this.y, current.y),
                    this.z == null ? this.fallback.z : molang.evaluate(this.z, current.z)
            );
        }
    }

    /**
     * pre is used when approaching the keyframe and post when leaving it, which allows a jump at
     * that time. catmull selects spline interpolation for the segments on either side of it.
     */
    private record Keyframe(float time, Components pre, Components post, boolean catmull) {}

    private record Channel(List<Keyframe> keyframes) {
        private static Channel parse(final JsonElement json, final Vector fallback) throws IOException {
            // An absent or non-object channel becomes a single constant keyframe at time 0.
            if (json == null || !json.isJsonObject()) {
                final Components value = Components.parse(json, fallback);
                return new Channel(List.of(new Keyframe(0F, value, value, false)));
            }
            final List<Keyframe> frames = new ArrayList<>();
            for (final var entry : json.getAsJsonObject().entrySet()) {
                final float time = Float.parseFloat(entry.getKey());
                if (!Float.isFinite(time) || time < 0F || time > 600F) throw new IOException("Invalid animation key time");
                final Components pre;
                final Components post;
                boolean catmull = false;
                if (entry.getValue().isJsonObject()) {
                    final JsonObject frame = entry.getValue().getAsJsonObject();
                    if (!frame.has("pre") && !frame.has("post")) throw new IOException("Empty animation keyframe");
                    // When only one of pre and post is given, it serves as both.
                    pre = Components.parse(frame.has("pre") ? frame.get("pre") : frame.get("post"), fallback);
                    post = Components.parse(frame.has("post") ? frame.get("post") : frame.get("pre"), fallback);
                    final String mode = frame.has("lerp_mode") ? frame.get("lerp_mode").getAsString() : "linear";
                    if (!"linear".equals(mode) && !"catmullrom".equals(mode)) throw new IOException("Unknown animation interpolation");
                    catmull = "catmullrom".equals(mode);
                } else {
                    pre = post = Components.parse(entry.getValue(), fallback);
                }
                frames.add(new Keyframe(time, pre, post, catmull));
            }
            // A channel needs between 1 and 4096 keyframes, so getFirst and getLast in sampling
            // never see an empty list.
            if (frames.isEmpty() || frames.size() > 4096) throw new IOException("Invalid animation keyframe count");
            frames.sort(Comparator.comparingDouble(Keyframe::time));
            for (int index = 1; index < frames.size(); index++) {
                // After sorting, equal times sit next to each other, so one adjacent comparison
                // finds every duplicate.
                if (frames.get(index).time == frames.get(index - 1).time) throw new IOException("Duplicate animation key time");
            }
            return new Channel(List.copyOf(frames));
        }

        /**
         * Keyframes are sorted, so the last one holds the latest time.
         */
        private float end() {
            return this.keyframes.getLast().time;
        }

        private Vector sample(final float time, final BedrockMolang molang, final Vector current) {
            // Before the first key the first pre value is held, and the Molang lerp time is
            // reported as 0.
            if (time < this.keyframes.getFirst().time) {
                molang.keyFrameLerpTime(0F);
                return this.keyframes.getFirst().pre.evaluate(molang, current);
            }
            // Binary search for the first keyframe after the given time
            int low = 0;
            int high = this.keyframes.size();
            while (low < high) {
                final int middle = (low + high) >>> 1;
                // Finds the first keyframe strictly later than time. Because time is at least the
                // first key here, low - 1 is always a valid index.
                if (this.keyframes.get(middle).time <= time) low = middle + 1;
                else high = middle;
            }
            final int previousIndex = low - 1;
            final Keyframe previous = this.keyframes.get(previousIndex);
            // Past the last key there is no next keyframe, so the fraction is 0 and the last post
            // value is held.
            final Keyframe next = low == this.keyframes.size() ? null : this.keyframes.get(low);
            // Example: keys at 0, 1 and 2 with time 1.5 give previous key 1, next key 2 and
            // fraction 0.5.
            final float fraction = next == null ? 0F : (time - previous.time) / (next.time - previous.time);
            molang.keyFrameLerpTime(fraction);
            final Vector value = previous.post.evaluate(molang, current);
            // Landing exactly on a key returns its post value without evaluating the next key.
            if (next == null || time == previous.time) return value;
            final Vector nextValue = next.pre.evaluate(molang, current);
            // The segment is linear unless either of its endpoint keys asks for catmullrom.
            if (!previous.catmull && !next.catmull) return value.interpolate(nextValue, fraction);
            // At the ends of the list the missing neighbour is replaced by the segment's own
            // endpoint keys.
            final Vector before = this.keyframes.get(Math.max(0, previousIndex - 1)).post.evaluate(molang, current);
            final Vector after = this.keyframes.get(Math.min(this.keyframes.size() - 1, low + 1)).pre.evaluate(molang, current);
            return value.catmull(before, nextValue, after, fraction);
        }
    }
}
