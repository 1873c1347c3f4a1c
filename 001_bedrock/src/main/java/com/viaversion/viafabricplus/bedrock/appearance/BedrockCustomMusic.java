/*
 * Drives Java music playback from ViaBedrock's custom music queue, using static state guarded by
 * the class lock. accept records a track's fallback and feeds the command to the queue, then
 * applies the returned effects: fade out stops everything, start plays now or schedules a pending
 * track, and set volume adjusts the current playback. tick starts a pending track once its
 * deadline passes, and restart reschedules the queue's current track. When a playback finishes,
 * its callback reaches ended on the client thread, and ended ignores playbacks that are no longer
 * current.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.draberia.viabedrock.api.model.CustomMusic;
import net.draberia.viabedrock.api.model.SoundPlaybackMessage;

/**
 * Maps the commands of ViaBedrock's custom music queue onto Minecraft Java's music playback.
 */
public final class BedrockCustomMusic {
    private static final CustomMusic.Queue QUEUE = new CustomMusic.Queue();
    /**
     * Fallbacks are keyed by track name, keep the latest value, and stay until clear.
     */
    private static final Map<String, String> FALLBACKS = new HashMap<>();
    private static Playback playing;
    private static CustomMusic.Track pending;
    /**
     * This is a System.nanoTime deadline; only differences against nanoTime are meaningful.
     */
    private static long pendingAt;

    private BedrockCustomMusic() {
    }

    static synchronized void accept(SoundPlaybackMessage.Music music) {
        CustomMusic.Track track = music.command().track();
        if (track != null) FALLBACKS.put(track.name(), music.fallback());
        // The queue is told whether anything is audible, either custom playback or Java ambient
        // music.
        apply(QUEUE.accept(music.command(), playing != null || ambientMusicPlaying()));
    }

    public static synchronized boolean active() {
        return QUEUE.active();
    }

    static synchronized void tick() {
        // The difference is compared instead of the raw values so that nanoTime wraparound does
        // not break the check.
        if (pending == null || System.nanoTime() - pendingAt < 0) return;
        CustomMusic.Track track = pending;
        pending = null;
        start(track);
    }

    /**
     * The playback reference is dropped without stopping it, and the current track is scheduled
     * for the next tick; an already pending track is kept.
     */
    static synchronized void restart() {
        playing = null;
        if (pending == null && QUEUE.current() != null) {
            pending = QUEUE.current();
            pendingAt = System.nanoTime();
        }
    }

    static synchronized void clear() {
        QUEUE.clear();
        FALLBACKS.clear();
        playing = null;
        pending = null;
    }

    private static synchronized void ended(Playback completed) {
        // A callback from a playback that a later start or clear replaced is ignored.
        if (completed != playing) return;
        playing = null;
        CustomMusic.Track current = QUEUE.current();
        // Only a finished non-looping track advances the queue.
        if (current == null || current.loop()) return;
        apply(QUEUE.finished());
    }

    /**
     * This method has no lock of its own and is reached only from the synchronized accept and
     * ended.
     */
    private static void apply(List<CustomMusic.Effect> effects) {
        for (CustomMusic.Effect effect : effects) {
            if (effect instanceof CustomMusic.FadeOut fade) {
                playing = null;
                pending = null;
                BedrockSoundPlayback.fadeOutMusic(fade.seconds());
                // Also stop the Java music that is currently playing.
                Minecraft.getInstance().getMusicManager().stopPlaying();
            } else if (effect instanceof CustomMusic.Start start) {
                if (start.delaySeconds() > 0) {
                    pending = start.track();
                    // Seconds become nanoseconds, e.g. a 1.5 second delay sets pendingAt to now
                    // plus 1,500,000,000.
                    pendingAt = System.nanoTime() + (long) (start.delaySeconds() * 1_000_000_000.0);
                } else {
                    pending = null;
                    start(start.track());
                }
            } else if (effect instanceof CustomMusic.SetVolume volume && playing != null) {
                // Without a current playback, the volume change is dropped.
                BedrockSoundPlayback.setMusicVolume(playing.request, volume.volume());
            }
        }
    }

    private static void start(CustomMusic.Track track) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.getMusicManager().stopPlaying();
        Playback candidate = new Playback();
        // playing is set before playMusic so that its end callback can match this candidate by
        // identity.
        playing = candidate;
        candidate.request = BedrockSoundPlayback.playMusic(track,
                FALLBACKS.getOrDefault(track.name(), ""),
                () -> minecraft.execute(() -> ended(candidate)));
    }

    /**
     * Serves as an identity token for one playback; request keeps playMusic's return value for
     * later volume changes.
     */
    private static final class Playback {
        private Object request;
    }

    private static boolean ambientMusicPlaying() {
        // A non-null translation key counts as Java music playing.
        return Minecraft.getInstance().getMusicManager().getCurrentMusicTranslationKey() != null;
    }
}
