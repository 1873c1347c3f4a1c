/*
 * Plays Bedrock sounds by resolving and decoding each one on a single daemon decoder thread, then
 * allocating an OpenAL channel on Minecraft's thread and configuring it inside that channel's
 * handle. A per-engine State holds the shared bookkeeping: generation counters for detecting stale
 * work, server requests indexed by their server handle, the pending-decode count, the reserved PCM
 * byte total and the live voices keyed by channel handle. Server requests carry a volume envelope
 * and a queue of update commands, and the queue is drained once the channel has started. tick must
 * run regularly to apply gain, end timed fades and reclaim finished voices. cleared and abandoned
 * make in-flight work stale by bumping the generation.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;
import com.mojang.blaze3d.audio.ListenerTransform;
import com.mojang.blaze3d.audio.SoundBuffer;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockChannelAccess;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockSoundEngine;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.sound.MixinBedrockChannel;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.sound.MixinBedrockSoundManager;
import com.viaversion.viaversion.api.minecraft.BlockPosition;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.CustomMusic;
import net.draberia.viabedrock.api.model.SoundListenerRange;
import net.draberia.viabedrock.api.model.SoundPlaybackMessage;
import net.draberia.viabedrock.protocol.model.PlaySound;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.model.SoundUpdate;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;

/// Plays Bedrock sounds for appearance animations, server sound messages and custom music. Decoding stays off the render thread,
/// channels are allocated from Minecraft's thread and every channel mutation runs through the channel handles.
public final class BedrockSoundPlayback {
    /// Caps the decoded PCM held by active voices.
    private static final long MAX_ACTIVE_PCM_BYTES = 128L * 1024L * 1024L;

    /**
     * Maps Bedrock category names to Minecraft sound sources; start looks up the event's category
     * here and falls back to MASTER, so "ui" and any unknown name both end up under MASTER.
     */
    private static final Map<String, SoundSource> CATEGORIES = Map.of(
        "ambient", SoundSource.AMBIENT,
        "block", SoundSource.BLOCKS,
        "hostile", SoundSource.HOSTILE,
        "neutral", SoundSource.NEUTRAL,
        "player", SoundSource.PLAYERS,
        "record", SoundSource.RECORDS,
        "weather", SoundSource.WEATHER,
        "music", SoundSource.MUSIC,
        "ui", SoundSource.MASTER
    );
    /**
     * One State per sound engine. play, pause and abandoned create it lazily; only cleared removes
     * it.
     */
    private static final Map<SoundEngine, State> STATES = new ConcurrentHashMap<>();
    /**
     * A single thread, so decode jobs run one at a time in submission order. It is a daemon, so it
     * does not keep the JVM alive.
     */
    private static final ExecutorService DECODER = Executors.newSingleThreadExecutor(Thread.ofPlatform()
        .daemon()
        .name("Bedrock sound decoder")
        .factory());

    private BedrockSoundPlayback() {
    }

    /**
     * An animation sound with no server request, so stop() can invalidate it. The resolver runs
     * later on the decoder thread, and ThreadLocalRandom.current() is fetched there, inside the
     * lambda, to pick an index below the given bound.
     */
    static void play(final BedrockResourceLibrary resources, final String event, final Vec3 position) {
        play(
            event,
            position,
            () -> resources.soundEvent(
                event,
                bound -> ThreadLocalRandom.current().nextInt(bound),
                2F,
                1F,
                false
            )
        );
    }

    /**
     * Picks a random level sound, filters it by hearing range using the sound's own volume, shows
     * its caption, and then resolves it with that volume and pitch.
     */
    static void playLevel(final BedrockResourceLibrary resources, final String event, final Vec3 position) {
        final BedrockResourceLibrary.LevelSound sound = resources.levelSound(event, ThreadLocalRandom.current());
        if (sound == null) {
            return;
        }

        // Sounds outside the listener's hearing range are skipped before loading them or showing captions.
        final Minecraft minecraft = Minecraft.getInstance();
        final SoundEngine engine = ((MixinBedrockSoundManager) minecraft.getSoundManager()).viaFabricPlusBedrock$engine();
        final ListenerTransform listener = engine.getListenerTransform();
        final Vec3 listenerPosition = listener.position();
        // SoundListenerRange works on float positions, so both the source and the listener
        // position are narrowed from double.
        final Position3f source = new Position3f((float) position.x, (float) position.y, (float) position.z);
        if (!SoundListenerRange.passes(
            source,
            new Position3f((float) listenerPosition.x, (float) listenerPosition.y, (float) listenerPosition.z),
            sound.volume()
        )) {
            return;
        }
        BedrockSoundCaptions.accept(resources, sound, source, listener);
        play(
            sound.name(),
            position,
            () -> resources.soundEvent(
                sound.name(),
                bound -> ThreadLocalRandom.current().nextInt(bound),
                sound.volume(),
                sound.pitch(),
                false
            )
        );
    }

    /**
     * Passing a null request marks the sound as an animation or level sound, which is governed by
     * animationGeneration rather than by cancellation.
     */
    private static void play(final String event, final Vec3 position, final Resolver resolver) {
        play(event, position, resolver, null);
    }

    /**
     * Runs the full pipeline: range check and caption, request registration, backlog limit, then
     * decode and a PCM budget check on the decoder thread. After that it hops to Minecraft's
     * thread to allocate a channel and finally starts playback inside the handle. Staleness is
     * checked again after each asynchronous hop, because cleared, stop or cancel can happen in
     * between.
     */
    private static void play(
        final String event,
        final Vec3 position,
        final Resolver resolver,
        final ServerRequest request
    ) {
        final Minecraft minecraft = Minecraft.getInstance();
        final SoundEngine engine = ((MixinBedrockSoundManager) minecraft.getSoundManager()).viaFabricPlusBedrock$engine();
        final IBedrockSoundEngine access = (IBedrockSoundEngine) engine;
        // No channel can be allocated while the engine is not loaded.
        if (!access.viaFabricPlusBedrock$isLoaded()) {
            return;
        }
        // Only server requests are range-checked here, against their own listener range, and
        // captioned; level sounds did both in playLevel.
        if (request != null) {
            final Vec3 listener = engine.getListenerTransform().position();
            if (!request.play.sound()
                .passesListenerRange((float) listener.x, (float) listener.y, (float) listener.z)) {
                return;
            }
            BedrockSoundCaptions.accept(request.play, engine.getListenerTransform());
        }
        // An abandoned engine never accepts new work, even though its State stays in the map.
        final State state = STATES.computeIfAbsent(engine, ignored -> new State());
        if (state.abandoned) {
            return;
        }
        if (request != null) {
            // Snapshot of the music-stop counter. If a music Stop arrives before decoding
            // finishes, a resolved music-category sound is dropped in the decoder job.
            request.musicGeneration = state.musicStops.get();
            state.requests.add(request);
            final Long id = request.play.sound().serverHandle();
            if (id != null) {
                // A new Play that reuses a server handle replaces the older request and cancels
                // it, so later updates for that handle reach only the newest sound.
                final ServerRequest replaced = state.handles.put(id, request);
                if (replaced != null) {
                    cancel(state, replaced);
                }
            }
        }
        // The counter is raised before the check. With 32 decodes already queued or running, the
        // 33rd sees 33 and is rejected. cancel on a null request does nothing, so an animation
        // sound is simply dropped. The finally block in the job undoes the increment for accepted
        // work.
        if (state.pending.incrementAndGet() > 32) {
            // Bound the decode backlog by rejecting the newest request.
            state.pending.decrementAndGet();
            cancel(state, request);
            return;
        }
        // Generation snapshots taken now let every later stage tell whether cleared or stop ran
        // after this request was submitted.
        final long generation = state.generation.get();
        final long animationGeneration = state.animationGeneration.get();
        DECODER.execute(() -> {
            try {
                if (!current(state, generation, animationGeneration, request)) {
                    return;
                }
                // Loading and decoding happen here, off the render thread. An IOException or any
                // other Exception falls to the catch below, which cancels and logs.
                final BedrockBuiltinAssets.Contents.ResolvedSound sound = resolver.resolve();
                // Java's precedence groups this as: null result, or a server request whose music
                // generation changed while its resolved event is in the "music" category.
                if (sound == null
                        || request != null
                        && request.musicGeneration != state.musicStops.get()
                        && sound.event().category().equals("music")) {
                    cancel(state, request);
                    return;
                }
                // Reserves the decoded size against the 128 MiB cap. For example, with 120 MiB
                // already reserved, a 10 MiB sound brings the total to 130 MiB, so the reservation
                // is undone and the request is cancelled. Otherwise the bytes stay reserved until
                // tick reclaims the voice or a failure path gives them back.
                final int size = sound.audio().pcm().length;
                if (state.bytes.addAndGet(size) > MAX_ACTIVE_PCM_BYTES) {
                    // Undo the reservation when it would exceed the budget.
                    state.bytes.addAndGet(-size);
                    cancel(state, request);
                    return;
                }
                // Channels are allocated from Minecraft's thread. The engine may have been
                // unloaded since the first check, so that check is repeated here and the
                // reservation is returned if it fails.
                minecraft.execute(() -> {
                    if (!current(state, generation, animationGeneration, request)
                            || !access.viaFabricPlusBedrock$isLoaded()) {
                        state.bytes.addAndGet(-size);
                        return;
                    }
                    final ChannelAccess channels = access.viaFabricPlusBedrock$channels();
                    // Streamed samples take a channel from the streaming pool; all other samples
                    // take one from the static pool.
                    channels.createHandle(sound.selection().sample().stream()
                            ? Library.Pool.STREAMING
                            : Library.Pool.STATIC).whenComplete((handle, error) -> {
                        // On failure the reservation is returned and the request is cancelled. A
                        // null handle without an error is dropped silently, and only a real error
                        // is logged.
                        if (error != null || handle == null) {
                            state.bytes.addAndGet(-size);
                            cancel(state, request);
                            if (error != null) {
                                ViaFabricPlusBedrock.impl().logger()
                                    .warn("Could not allocate Bedrock animation sound channel", error);
                            }
                            return;
                        }
                        // Allocation completes asynchronously, so staleness is checked again. The
                        // release callback returns the reserved bytes once the handle has been
                        // freed.
                        if (!current(state, generation, animationGeneration, request)) {
                            ((IBedrockChannelAccess) channels).viaFabricPlusBedrock$release(
                                handle,
                                () -> state.bytes.addAndGet(-size)
                            );
                            return;
                        }
                        // Channel mutations run inside the handle, and staleness is checked a
                        // final time there before start configures the source.
                        handle.execute(channel -> {
                            if (!current(state, generation, animationGeneration, request)) {
                                ((IBedrockChannelAccess) channels).viaFabricPlusBedrock$release(
                                    handle,
                                    () -> state.bytes.addAndGet(-size)
                                );
                                return;
                            }
                            start(state, handle, channel, sound, position, access, request);
                        });
                    });
                });
            } catch (final Exception e) {
                cancel(state, request);
                ViaFabricPlusBedrock.impl().logger()
                    .warn("Could not load Bedrock animation sound {}", event, e);
            } finally {
                // Runs on every exit from the job, including early returns and exceptions. pending
                // therefore counts only decoding work, not channels still waiting to be allocated
                // or started.
                state.pending.decrementAndGet();
            }
        });
    }

    /**
     * Dispatches server messages: Play starts a request, Update controls one by handle, Music goes
     * to the custom music player, and Stop cancels matching requests.
     */
    public static void accept(final SoundPlaybackMessage message) {
        if (message instanceof final SoundPlaybackMessage.Play play) {
            final BlockPosition positionEighths = play.sound().positionEighths();
            // Server positions arrive in eighths of a block. For example, x = 20 becomes 2.5.
            play(
                play.sound().name(),
                new Vec3(positionEighths.x() / 8D, positionEighths.y() / 8D, positionEighths.z() / 8D),
                () -> BedrockServerSounds.resolve(play),
                new ServerRequest(play)
            );
        } else if (message instanceof final SoundPlaybackMessage.Update update) {
            // An update is applied in every engine state that holds a request for this handle.
            STATES.values().forEach(state -> {
                final ServerRequest request = state.handles.get(update.handle());
                if (request == null) {
                    return;
                }
                // Stop is handled outside the lock, because cancel sets the flag and stops the
                // channel itself.
                if (update.event() instanceof SoundUpdate.Stop) {
                    cancel(state, request);
                    return;
                }
                // start publishes the handle while holding this same lock. Before the handle
                // exists, updates are queued in order to be replayed by start; the queue holds at
                // most 256, and the next update cancels the request instead. After that, updates
                // run inside the channel handle.
                synchronized (request) {
                    if (request.cancelled) {
                        return;
                    }
                    if (request.handle == null) {
                        if (request.commands.size() >= 256) {
                            cancel(state, request);
                        } else {
                            request.commands.addLast(update.event());
                        }
                    } else {
                        request.handle.execute(channel -> {
                            if (!request.cancelled) {
                                apply(state, request, channel, update.event());
                            }
                        });
                    }
                }
            });
        } else if (message instanceof final SoundPlaybackMessage.Music music) {
            BedrockCustomMusic.accept(music);
        } else if (message instanceof final SoundPlaybackMessage.Stop stop) {
            // A music stop bumps musicStops so that music still being decoded is dropped. Requests
            // are cancelled if stop.all() is set, if their name matches, or, for a music stop, if
            // the Play category is MUSIC or the resolved event category is "music".
            STATES.values().forEach(state -> {
                if (stop.music()) {
                    state.musicStops.incrementAndGet();
                }
                state.requests.forEach(request -> {
                    if (stop.all()
                            || request.play.sound().name().equals(stop.name())
                            || stop.music()
                            && (request.play.category() == SoundSource.MUSIC.ordinal()
                            || request.sound != null && request.sound.event().category().equals("music"))) {
                        cancel(state, request);
                    }
                });
            });
        }
    }

    /**
     * Builds a synthetic PlaySound at the origin for a custom music track. Its loop argument is -1
     * for looping tracks and 0 otherwise. The returned request serves as the opaque token that
     * setMusicVolume compares by identity.
     */
    static Object playMusic(final CustomMusic.Track track, final String fallback, final Runnable ended) {
        final PlaySound sound = new PlaySound(
            track.name(),
            new BlockPosition(0, 0, 0),
            track.volume(),
            1F,
            track.loop() ? -1 : 0,
            true,
            null,
            null
        );
        final ServerRequest request = new ServerRequest(new SoundPlaybackMessage.Play(
            sound,
            fallback,
            SoundSource.MUSIC.ordinal()
        ));
        // Both fields are set before play. music makes start use the MUSIC category with
        // non-positional playback, and ended is run by cancel when the track stops.
        request.music = true;
        request.ended = ended;
        play(track.name(), Vec3.ZERO, () -> BedrockServerSounds.resolve(request.play), request);
        return request;
    }

    /**
     * Clears each music request's completion callback so a fade-out does not report the track as
     * ended. A non-positive duration cancels at once; otherwise the envelope fades to 0 and tick
     * cancels the request once stopAt has passed. For example, 2.5 seconds gives stopAt = now +
     * 2,500,000,000 ns.
     */
    static void fadeOutMusic(final float seconds) {
        final long now = System.nanoTime();
        STATES.values().forEach(state -> state.requests.forEach(request -> {
            if (!request.music) {
                return;
            }
            // The completion callback is cleared before either stopping immediately or fading out.
            request.ended = null;
            if (seconds <= 0F) {
                cancel(state, request);
                return;
            }
            synchronized (request) {
                request.envelope.fade(seconds, 0F, now);
                request.stopAt = now + (long) (seconds * 1_000_000_000D);
            }
        }));
    }

    // Only the request returned by playMusic is adjusted, and only while it is not fading out.
    static void setMusicVolume(final Object music, final float volume) {
        // NaN, infinite and negative volumes are ignored.
        if (!Float.isFinite(volume) || volume < 0F) {
            return;
        }
        STATES.values().forEach(state -> state.requests.forEach(request -> {
            // Identity comparison against the token, skipping any request with a fade-out deadline
            // set.
            if (request == music && request.stopAt == 0L) {
                synchronized (request) {
                    request.envelope.set(volume);
                }
            }
        }));
    }

    /**
     * Clears custom music and captions first, then cancels every server request in every engine,
     * and finally clears the server resources.
     */
    public static void stopServer() {
        BedrockCustomMusic.clear();
        BedrockSoundCaptions.clear();
        STATES.values().forEach(state -> state.requests.forEach(request -> cancel(state, request)));
        BedrockServerResources.clear();
    }

    /**
     * Work is current only while the engine generation is unchanged. Animation sounds additionally
     * need animationGeneration unchanged, which stop() bumps; server requests need to be not
     * cancelled.
     */
    private static boolean current(
        final State state,
        final long generation,
        final long animationGeneration,
        final ServerRequest request
    ) {
        return state.generation.get() == generation && (request == null
            ? state.animationGeneration.get() == animationGeneration
            : !request.cancelled);
    }

    /**
     * Takes and clears the completion callback before running it, so a later cancel finds it null.
     * The handle entry is removed only if it still maps to this request, which keeps a replacement
     * intact. The channel is stopped through its handle, and tick reclaims the voice once the
     * handle reports stopped.
     */
    private static void cancel(final State state, final ServerRequest request) {
        if (request == null) {
            return;
        }
        request.cancelled = true;
        final Runnable ended = request.ended;
        request.ended = null;
        if (ended != null) {
            ended.run();
        }
        state.requests.remove(request);
        if (request.play.sound().serverHandle() != null) {
            state.handles.remove(request.play.sound().serverHandle(), request);
        }
        if (request.handle != null) {
            request.handle.execute(Channel::stop);
        }
    }

    /**
     * Runs inside the request's channel handle. Volume and fade change only the envelope, so every
     * branch ends by recomputing the gain. RuntimeExceptions are logged rather than propagated to
     * the channel thread.
     */
    private static void apply(
        final State state,
        final ServerRequest request,
        final Channel channel,
        final SoundUpdate.Event event
    ) {
        try {
            if (event instanceof final SoundUpdate.Volume volume) {
                request.envelope.set(volume.volume());
            } else if (event instanceof final SoundUpdate.Fade fade) {
                request.envelope.fade(fade.duration(), fade.targetVolume(), System.nanoTime());
            } else if (event instanceof final SoundUpdate.Pitch pitch) {
                // The pitch is a ratio on the selected sample's own pitch; non-positive values are ignored.
                if (!Float.isFinite(pitch.pitch()) || pitch.pitch() <= 0F) {
                    return;
                }
                // For example, a server pitch of 1.5 on a sample whose own pitch is 0.8 sets a
                // channel pitch of 1.2.
                channel.setPitch(pitch.pitch() * request.sound.selection().sample().pitch());
            } else if (event instanceof SoundUpdate.Pause) {
                request.paused = true;
                channel.pause();
            } else if (event instanceof SoundUpdate.Resume) {
                request.paused = false;
                // A Resume unpauses only when the engine is not paused or this voice's category is
                // exempt from the engine pause.
                if (!state.paused || state.pauseExceptions.contains(request.voice.category)) {
                    channel.unpause();
                }
            } else if (event instanceof final SoundUpdate.Seek seek) {
                if (!Float.isFinite(seek.seconds()) || seek.seconds() < 0F) {
                    return;
                }
                // The current OpenAL sample offset determines how many loops remain. The stream is
                // then rebuilt from the same PCM at the requested second, and processed buffers
                // are removed so stale audio is not replayed.
                final int loops = request.stream.remainingLoops(AL10.alGetSourcei(request.voice.source, AL11.AL_SAMPLE_OFFSET));
                final BedrockSoundBank.Audio audio = request.sound.audio();
                channel.stop();
                ((MixinBedrockChannel) channel).viaFabricPlusBedrock$removeProcessedBuffers();
                request.stream.close();
                request.stream = new BedrockPcmStream(audio.pcm(), request.stream.getFormat(), loops, seek.seconds());
                channel.attachBufferStream(request.stream);
                channel.play();
                // Restarting the channel clears any pause, so it is paused again if the server or
                // the engine had paused it.
                if (request.paused || state.paused && !state.pauseExceptions.contains(request.voice.category)) {
                    channel.pause();
                }
            }
            volume(
                channel,
                request.voice,
                (IBedrockSoundEngine) ((MixinBedrockSoundManager) Minecraft.getInstance().getSoundManager())
                    .viaFabricPlusBedrock$engine()
            );
        } catch (final RuntimeException e) {
            ViaFabricPlusBedrock.impl().logger().warn("Could not apply server sound control", e);
        }
    }

    /**
     * Per-play state for a server-driven sound. The volatile fields are read from the decoder
     * thread, Minecraft's thread and channel threads, while commands, voice and stream are guarded
     * by the request's monitor or used inside its channel handle.
     */
    private static final class ServerRequest {
        private final SoundPlaybackMessage.Play play;
        private final BedrockSoundEnvelope envelope;
        private final ArrayDeque<SoundUpdate.Event> commands = new ArrayDeque<>();
        private volatile boolean cancelled;
        private volatile boolean paused;
        private volatile boolean music;
        private volatile Runnable ended;
        private volatile long stopAt;
        /**
         * Written before the decode job is submitted and read inside it.
         */
        private long musicGeneration;
        // Set once the channel has started and read from other threads.
        private volatile ChannelAccess.ChannelHandle handle;
        private volatile BedrockBuiltinAssets.Contents.ResolvedSound sound;
        /**
         * voice and stream are set by start and later read by apply inside the channel handle.
         */
        private Voice voice;
        private BedrockPcmStream stream;

        private ServerRequest(final SoundPlaybackMessage.Play play) {
            this.play = play;
            this.envelope = new BedrockSoundEnvelope(play.sound().volume());
        }
    }

    /**
     * Lets resolution throw IOException into the decoder job's catch block.
     */
    @FunctionalInterface
    private interface Resolver {
        BedrockBuiltinAssets.Contents.ResolvedSound resolve() throws IOException;
    }

    /**
     * Configures and plays a freshly allocated channel. Any RuntimeException releases the handle,
     * discards the static buffer, returns the byte reservation and cancels the request.
     */
    private static void start(
        final State state,
        final ChannelAccess.ChannelHandle handle,
        final Channel channel,
        final BedrockBuiltinAssets.Contents.ResolvedSound sound,
        final Vec3 position,
        final IBedrockSoundEngine engine,
        final ServerRequest request
    ) {
        final BedrockSoundBank.Audio audio = sound.audio();
        final BedrockSoundEvent.Selection selection = sound.selection();
        final boolean music = request != null && request.music;
        // Music requests always use the music category; other sounds map their Bedrock category.
        final SoundSource category = music
            ? SoundSource.MUSIC
            : sound.event().group(CATEGORIES, SoundSource.MASTER);
        // Music is never positional, even when its sample is.
        final boolean positional = selection.positional() && !music;
        // Decoded PCM is 16-bit signed little-endian, with the sample rate and channel count taken
        // from the decoded audio.
        final AudioFormat format = new AudioFormat(
            audio.sampleRate(),
            16,
            audio.channels(),
            true,
            false
        );
        SoundBuffer buffer = null;
        try {
            // Server requests stream through BedrockPcmStream with the Play's loop count and start
            // position, where a null position means 0. Other streamed samples use PcmStream.
            // Everything else copies the PCM into a direct buffer for a static OpenAL buffer.
            if (request != null) {
                request.stream = new BedrockPcmStream(
                    audio.pcm(),
                    format,
                    request.play.sound().loopCount(),
                    request.play.sound().playbackPosition() == null ? 0F : request.play.sound().playbackPosition().floatValue()
                );
                channel.attachBufferStream(request.stream);
            } else if (selection.sample().stream()) {
                channel.attachBufferStream(new PcmStream(audio.pcm(), format));
            } else {
                final ByteBuffer pcm = ByteBuffer.allocateDirect(audio.pcm().length);
                pcm.put(audio.pcm()).flip();
                buffer = new SoundBuffer(pcm, format);
                channel.attachStaticBuffer(buffer);
            }
            channel.setPitch(selection.pitch());
            // The channel itself never loops; server loop counts are handed to BedrockPcmStream
            // instead.
            channel.setLooping(false);
            // Non-positional sounds play relative to the listener.
            channel.setRelative(!positional);
            // A relative source at the origin sits on the listener.
            channel.setSelfPosition(positional ? position : Vec3.ZERO);
            final int source = ((MixinBedrockChannel) channel).viaFabricPlusBedrock$source();
            if (positional) {
                final BedrockSoundEvent.Attenuation attenuation = sound.event()
                    .attenuation(BedrockSoundEvent.Rolloff.INVERSE);
                // Selects a clamped inverse or linear distance model, with the event's minimum as
                // the reference distance, its maximum as the cutoff and a rolloff factor of 1.
                AL10.alSourcei(
                    source,
                    AL10.AL_DISTANCE_MODEL,
                    attenuation.rolloff() == BedrockSoundEvent.Rolloff.INVERSE
                        ? AL10.AL_INVERSE_DISTANCE_CLAMPED
                        : AL11.AL_LINEAR_DISTANCE_CLAMPED
                );
                AL10.alSourcef(source, AL10.AL_REFERENCE_DISTANCE, attenuation.minimum());
                AL10.alSourcef(source, AL10.AL_MAX_DISTANCE, attenuation.maximum());
                AL10.alSourcef(source, AL10.AL_ROLLOFF_FACTOR, 1F);
            } else {
                channel.disableAttenuation();
            }

            final Voice voice = new Voice(
                buffer,
                audio.pcm().length,
                category,
                selection.volume(),
                source,
                request
            );
            // The voice is registered before playing so that tick can reclaim it once the handle
            // reports stopped.
            state.voices.put(handle, voice);
            channel.play();
            if (request != null) {
                // Under the same lock accept uses, publishing the handle ends update queueing. A
                // request cancelled in the meantime is stopped; otherwise the queued updates are
                // replayed in arrival order.
                synchronized (request) {
                    request.voice = voice;
                    request.sound = sound;
                    request.handle = handle;
                    if (request.cancelled) {
                        channel.stop();
                    } else {
                        while (!request.commands.isEmpty()) {
                            apply(state, request, channel, request.commands.removeFirst());
                        }
                    }
                }
            }
            volume(channel, voice, engine);
            // Starts paused if the engine is paused and this category is not exempt, or if the
            // server paused the request before it started.
            if (state.paused && !state.pauseExceptions.contains(category) || request != null && request.paused) {
                channel.pause();
            }
        } catch (final RuntimeException e) {
            state.voices.remove(handle);
            cancel(state, request);
            final SoundBuffer failedBuffer = buffer;
            ((IBedrockChannelAccess) engine.viaFabricPlusBedrock$channels()).viaFabricPlusBedrock$release(handle, () -> {
                if (failedBuffer != null) {
                    failedBuffer.discardAlBuffer();
                }
                state.bytes.addAndGet(-audio.pcm().length);
            });
            ViaFabricPlusBedrock.impl().logger()
                .warn("Could not start Bedrock animation sound", e);
        }
    }

    /**
     * Animation sounds use their fixed selection volume, while server requests use the current
     * envelope value times the sample volume. The result is scaled by the engine's category gain.
     * With AL_SOFT_gain_clamp_ex, AL_MAX_GAIN is raised to match, so a gain of 2 is not clamped;
     * without it, the maximum stays at 1.
     */
    private static void volume(
        final Channel channel,
        final Voice voice,
        final IBedrockSoundEngine engine
    ) {
        final float raw = voice.request == null
            ? voice.volume
            : voice.request.envelope.volume(System.nanoTime()) * voice.request.sound.selection().sample().volume();
        final float gain = raw * engine.viaFabricPlusBedrock$categoryGain(1F, voice.category);
        AL10.alSourcef(
            voice.source,
            AL10.AL_MAX_GAIN,
            AL.getCapabilities().AL_SOFT_gain_clamp_ex ? Math.max(1F, gain) : 1F
        );
        channel.setVolume(gain);
    }

    /**
     * Advances custom music, cancels requests whose fade-out deadline has passed, reclaims stopped
     * voices and reapplies gain to the rest so envelope fades and category volume changes take
     * effect.
     */
    public static void tick(final SoundEngine engine) {
        BedrockCustomMusic.tick();
        final State state = STATES.get(engine);
        if (state == null) {
            return;
        }
        final long now = System.nanoTime();
        state.requests.forEach(request -> {
            // Subtracting before comparing keeps the test correct when System.nanoTime wraps.
            if (request.stopAt != 0L && now - request.stopAt >= 0L) {
                cancel(state, request);
            }
        });
        final IBedrockSoundEngine access = (IBedrockSoundEngine) engine;
        state.voices.forEach((handle, voice) -> {
            // A stopped handle marks a finished voice.
            if (handle.isStopped()) {
                // The two-argument remove lets only one caller reclaim a voice, returning its
                // bytes and cancelling its request exactly once.
                if (state.voices.remove(handle, voice)) {
                    discardAfterRelease(access.viaFabricPlusBedrock$channels(), handle, voice.buffer);
                    state.bytes.addAndGet(-voice.bytes);
                    cancel(state, voice.request);
                }
            } else {
                handle.execute(channel -> volume(channel, voice, access));
            }
        });
    }

    /**
     * Discards the static buffer only after the handle has been released. With a null buffer this
     * does nothing.
     */
    static void discardAfterRelease(
        final ChannelAccess channels,
        final ChannelAccess.ChannelHandle handle,
        final SoundBuffer buffer
    ) {
        if (buffer != null) {
            ((IBedrockChannelAccess) channels).viaFabricPlusBedrock$release(handle, buffer::discardAlBuffer);
        }
    }

    /**
     * Removes the state so a new one starts fresh. Bumping the generation makes jobs that still
     * hold the old state stale. Static buffers are discarded directly instead of through channel
     * release.
     */
    public static void cleared(final SoundEngine engine) {
        BedrockCustomMusic.restart();
        final State state = STATES.remove(engine);
        if (state == null) {
            return;
        }
        state.generation.incrementAndGet();
        state.requests.forEach(request -> cancel(state, request));
        BedrockServerResources.clear();
        state.voices.values().forEach(voice -> {
            if (voice.buffer != null) {
                voice.buffer.discardAlBuffer();
            }
        });
        state.voices.clear();
    }

    /**
     * Keeps or creates a state flagged abandoned so play rejects all future work. Requests are
     * only marked cancelled, so no completion callbacks run and no channels are stopped.
     */
    public static void abandoned(final SoundEngine engine) {
        final State state = STATES.computeIfAbsent(engine, ignored -> new State());
        state.abandoned = true;
        state.generation.incrementAndGet();
        state.requests.forEach(request -> request.cancelled = true);
        state.requests.clear();
        state.handles.clear();
        BedrockServerResources.clear();
        state.voices.clear();
    }

    /**
     * Affects only animation and level sounds: bumping animationGeneration makes their in-flight
     * jobs stale, and their live channels are stopped.
     */
    public static void stop() {
        STATES.values().forEach(state -> {
            state.animationGeneration.incrementAndGet();
            state.voices.forEach((handle, voice) -> {
                if (voice.request == null) {
                    handle.execute(Channel::stop);
                }
            });
        });
    }

    /**
     * Remembers the exempt categories so that later starts, resumes and seeks honour them, and
     * pauses every live voice outside them.
     */
    public static void pause(final SoundEngine engine, final SoundSource[] exceptions) {
        final State state = STATES.computeIfAbsent(engine, ignored -> new State());
        state.paused = true;
        state.pauseExceptions = Set.copyOf(Arrays.asList(exceptions));
        state.voices.forEach((handle, voice) -> {
            if (!state.pauseExceptions.contains(voice.category)) {
                handle.execute(Channel::pause);
            }
        });
    }

    /**
     * Clears the engine pause and then pauses again every started request the server had paused,
     * so those requests stay paused.
     */
    public static void resume(final SoundEngine engine) {
        final State state = STATES.get(engine);
        if (state != null) {
            state.paused = false;
            state.pauseExceptions = Set.of();
        }
        if (state != null) {
            state.requests.forEach(request -> {
                if (request.paused && request.handle != null) {
                    request.handle.execute(Channel::pause);
                }
            });
        }
    }

    /**
     * Shared bookkeeping for one sound engine, touched from the decoder thread, Minecraft's thread
     * and channel threads, hence the atomic and concurrent members.
     */
    private static final class State {
        private final AtomicLong generation = new AtomicLong();
        private final AtomicLong animationGeneration = new AtomicLong();
        private final AtomicLong musicStops = new AtomicLong();
        private final AtomicLong bytes = new AtomicLong();
        private final Set<ServerRequest> requests = ConcurrentHashMap.newKeySet();
        private final Map<Long, ServerRequest> handles = new ConcurrentHashMap<>();
        private final AtomicInteger pending = new AtomicInteger();
        private final Map<ChannelAccess.ChannelHandle, Voice> voices = new ConcurrentHashMap<>();
        private volatile boolean paused;
        private volatile boolean abandoned;
        private volatile Set<SoundSource> pauseExceptions = Set.of();
    }

    /**
     * buffer is null for streamed sounds; bytes is the reservation returned when the voice is
     * reclaimed; volume is used only when request is null.
     */
    private record Voice(
        SoundBuffer buffer,
        int bytes,
        SoundSource category,
        float volume,
        int source,
        ServerRequest request
    ) {
    }

    /**
     * Serves decoded PCM to a streaming channel in whole frames, and after close it yields only
     * empty buffers.
     */
    private static final class PcmStream implements AudioStream {
        private final AudioFormat format;
        private byte[] pcm;
        private int cursor;

        private PcmStream(final byte[] pcm, final AudioFormat format) {
            this.pcm = pcm;
            this.format = format;
        }

        @Override
        public AudioFormat getFormat() {
            return format;
        }

        @Override
        public ByteBuffer read(final int bytes) {
            if (bytes < 0) {
                throw new IllegalArgumentException("Negative PCM buffer size");
            }
            // Rounds down to whole frames and caps at what remains. With 16-bit stereo (4-byte
            // frames), a request for 1023 bytes yields 255 frames, which is 1020 bytes.
            final int frames = bytes / format.getFrameSize();
            final int count = pcm == null ? 0 : Math.min(frames * format.getFrameSize(), pcm.length - cursor);
            final ByteBuffer buffer = ByteBuffer.allocateDirect(count);
            if (count > 0) {
                buffer.put(pcm, cursor, count);
                cursor += count;
            }
            // Flipped so the channel reads from the start of what was just written.
            return buffer.flip();
        }

        @Override
        public void close() {
            pcm = null;
        }
    }
}
