package net.draberia.viabedrock.api.model;

import java.util.ArrayDeque;
import java.util.List;

/**
 * Bedrock's custom music queue: play replaces the current track and the queue, queue appends a
 * track (or starts it when nothing custom plays), stop ends everything with a fade, and set volume
 * changes the playing track. The queue only decides; the effects it returns are played by the
 * caller.
 */
public final class CustomMusic {

    private CustomMusic() {
    }

    /**
     * Written as its ordinal by SoundPlaybackMessage, so the order is part of the wire format.
     */
    public enum Action { PLAY, QUEUE, STOP, SET_VOLUME }

    /**
     * fadeSeconds fades out the music playing before and delays this track by as much.
     */
    public record Track(String name, float volume, float fadeSeconds, boolean loop) {
    }

    /**
     * track is null for STOP and SET_VOLUME; fadeSeconds is the fade of STOP and volume the volume
     * of SET_VOLUME.
     */
    public record Command(Action action, Track track, float fadeSeconds, float volume) {
    }

    public sealed interface Effect permits FadeOut, Start, SetVolume {
    }

    public record FadeOut(float seconds) implements Effect {
    }

    public record Start(Track track, float delaySeconds) implements Effect {
    }

    public record SetVolume(float volume) implements Effect {
    }

    public static final class Queue {
        private final ArrayDeque<Track> queued = new ArrayDeque<>();
        private Track current;

        /**
         * musicPlaying tells whether any music, custom or not, is audible now; a new track then
         * waits for it to fade out.
         */
        public List<Effect> accept(final Command command, final boolean musicPlaying) {
            return switch (command.action()) {
                case PLAY -> {
                    this.queued.clear();
                    yield this.play(command.track(), musicPlaying);
                }
                case QUEUE -> {
                    if (this.current != null) {
                        this.queued.add(command.track());
                        yield List.of();
                    }
                    yield this.play(command.track(), musicPlaying);
                }
                case STOP -> {
                    this.clear();
                    yield List.of(new FadeOut(command.fadeSeconds()));
                }
                case SET_VOLUME -> {
                    if (this.current == null) yield List.of();
                    this.current = new Track(this.current.name(), command.volume(), this.current.fadeSeconds(), this.current.loop());
                    yield List.of(new SetVolume(command.volume()));
                }
            };
        }

        /**
         * The current track ended by itself: the next queued one starts right away.
         */
        public List<Effect> finished() {
            this.current = this.queued.poll();
            return this.current == null ? List.of() : List.of(new Start(this.current, 0.0F));
        }

        public boolean active() {
            return this.current != null;
        }

        public Track current() {
            return this.current;
        }

        public void clear() {
            this.queued.clear();
            this.current = null;
        }

        private List<Effect> play(final Track track, final boolean musicPlaying) {
            this.current = track;
            if (!musicPlaying) return List.of(new Start(track, 0.0F));
            return List.of(new FadeOut(track.fadeSeconds()), new Start(track, track.fadeSeconds()));
        }
    }
}
