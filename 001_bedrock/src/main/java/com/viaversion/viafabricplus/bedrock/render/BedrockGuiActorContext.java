package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockAnimationParticle;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockAnimationSound;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEmotePlayback;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockPlayerControllers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * One GUI actor portrait while it is drawn: its own animation clock, playbacks, caches and
 * render-controller selection, apart from the same actor in the world. A portrait faces the
 * viewer at its yaw, plays no sounds and can show no particles.
 */
public final class BedrockGuiActorContext {
    private static final ThreadLocal<BedrockGuiActorContext> CURRENT = new ThreadLocal<>();

    private final float yaw;
    private final long started = System.nanoTime();
    private final Map<ResourcePackStorage, Map<String, Object>> resources = new IdentityHashMap<>();
    private final Map<BedrockActorAnimation.Playback, BedrockActorAnimation.Playback> playbacks = new IdentityHashMap<>();
    private final List<BedrockActorAnimation.ParticleCue> particles = new ArrayList<>();
    private final Emote emote = new Emote();
    private BedrockPlayerControllers.Selection selection;

    public BedrockGuiActorContext(final float yaw) {
        this.yaw = yaw;
    }

    /** The portrait being drawn on this thread, or null outside one. */
    public static BedrockGuiActorContext current() {
        return CURRENT.get();
    }

    /** The portrait an avatar state is drawn for; avatar states are extracted while it is current. */
    public static BedrockGuiActorContext frame(final AvatarRenderState state) {
        return current();
    }

    /** Marks the state extracted for the current portrait; the selection belongs to that frame. */
    public static void extracted(final BedrockGuiActorRenderer.State state) {
        final BedrockGuiActorContext context = current();
        if (context == null) return;
        context.selection = null;
        context.particles.clear();
    }

    /** Draws with this portrait current on the calling thread. */
    public void run(final Runnable draw) {
        final BedrockGuiActorContext previous = CURRENT.get();
        CURRENT.set(this);
        try {
            draw.run();
        } finally {
            CURRENT.set(previous);
        }
    }

    /** A value kept per pack storage for as long as the portrait lives. */
    @SuppressWarnings("unchecked")
    public <T> T resource(final ResourcePackStorage packs, final String key, final Supplier<T> factory) {
        return (T) resources.computeIfAbsent(packs, ignored -> new HashMap<>()).computeIfAbsent(key, ignored -> factory.get());
    }

    public BedrockPlayerControllers.Selection selection() {
        return selection;
    }

    public void selection(final BedrockPlayerControllers.Selection selection) {
        this.selection = selection;
    }

    public float yaw() {
        return yaw;
    }

    /** The portrait's own fork of a world playback, so its clock and state stay apart; null stays null. */
    public BedrockActorAnimation.Playback playback(final BedrockActorAnimation.Playback playback) {
        return playback == null ? null : playbacks.computeIfAbsent(playback, BedrockActorAnimation.Playback::fork);
    }

    public Emote emote() {
        return emote;
    }

    /** Portraits are silent. */
    public void sound(final BedrockActorAnimation.SoundCue cue) {
    }

    public void particle(final BedrockActorAnimation.ParticleCue cue) {
        particles.add(cue);
    }

    /** Seconds since the portrait opened. */
    public float seconds() {
        return (System.nanoTime() - started) / 1_000_000_000.0F;
    }

    /**
     * @throws IOException when the frame emitted particles, which a portrait cannot show
     */
    public void requireSupportedEffects() throws IOException {
        if (!particles.isEmpty()) throw new IOException("GUI actor animation emits particles");
    }

    /** Emotes played in the portrait, at the portrait's origin with events on. */
    public final class Emote {
        public Map<String, BedrockBoneAnimation.Transform> sample(final UUID actor, final Map<String, ?> queries,
                                                                  final Consumer<BedrockAnimationSound> sounds,
                                                                  final Consumer<BedrockAnimationParticle.Cue> particles) {
            return BedrockEmotePlayback.sample(actor, Vec3.ZERO, queries, true, sounds, particles);
        }
    }
}
