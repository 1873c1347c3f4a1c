/*
 * Works out, once per call, which ambient and heartbeat sound to play from a map of synced actor
 * data. Ambient and Heartbeat each keep their own state between calls. An ambient sound needs an
 * interval entry, an expired countdown and a non-empty name entry. A heartbeat needs a sound event
 * entry and an elapsed interval.
 */
package net.draberia.viabedrock.api.model.entity;

import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;

import java.util.Map;
import java.util.function.IntUnaryOperator;

import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;

/**
 * Client-side actor sounds driven by synced actor data: the ambient sound countdown and the
 * heartbeat playback.
 */
public final class ClientActorSounds {

    /**
     * Only event 376 has a name here; any other beat gives a null heartbeat sound.
     */
    private static final Map<Integer, String> HEARTBEAT_SOUND_EVENTS = Map.of(
            376, "heartbeat"
    );
    private static final int UNDEFINED_SOUND_EVENT = 615;
    private static final int MIN_AMBIENT_TICKS = 20;
    private static final float TICKS_PER_SECOND = 20.0F;

    private final Ambient ambient = new Ambient();
    private final Heartbeat heartbeat = new Heartbeat();

    public Sounds tick(final Map<ActorDataIds, EntityData> data, final long tick, final boolean firstTick, final boolean immobile, final IntUnaryOperator nextInt) {
        String ambientSound = null;
        // The countdown runs before the name is checked, so a tick without a usable name still
        // uses up the emission and rolls a new countdown.
        if (data.get(ActorDataIds.AMBIENT_SOUND_INTERVAL) != null && this.ambient.tick(
                floatData(data, ActorDataIds.AMBIENT_SOUND_INTERVAL),
                floatData(data, ActorDataIds.AMBIENT_SOUND_INTERVAL_RANGE),
                firstTick, immobile, nextInt
        ) && data.get(ActorDataIds.AMBIENT_SOUND_EVENT_NAME) != null && data.get(ActorDataIds.AMBIENT_SOUND_EVENT_NAME).value() instanceof String name && !name.isEmpty()) {
            ambientSound = name;
        }
        String heartbeatSound = null;
        // Without this entry Heartbeat is never called, so its timing pauses.
        if (data.get(ActorDataIds.HEARTBEAT_SOUND_EVENT) != null) {
            final int soundEvent = this.heartbeat.tick(tick, intData(data, ActorDataIds.HEARTBEAT_INTERVAL_TICKS), intData(data, ActorDataIds.HEARTBEAT_SOUND_EVENT));
            if (soundEvent != UNDEFINED_SOUND_EVENT) heartbeatSound = HEARTBEAT_SOUND_EVENTS.get(soundEvent);
        }
        return new Sounds(ambientSound, heartbeatSound);
    }

    private static float floatData(final Map<ActorDataIds, EntityData> data, final ActorDataIds id) {
        final EntityData field = data.get(id);
        // A missing entry or a non-numeric value reads as zero.
        return field != null && field.value() instanceof Number number ? number.floatValue() : 0F;
    }

    private static int intData(final Map<ActorDataIds, EntityData> data, final ActorDataIds id) {
        final EntityData field = data.get(id);
        return field != null && field.value() instanceof Number number ? number.intValue() : 0;
    }

    /**
     * The two resolved sounds to play this tick (null = nothing).
     */
    public record Sounds(String ambient, String heartbeat) {
    }

    /**
     * Ambient sound countdown: a new countdown is rolled whenever the interval or range changes
     * and after each emitted sound; it doesn't run on the first tick or while immobile.
     */
    static final class Ambient {

        /**
         * The NaN start differs under Float.compare from any non-NaN input, so the first call
         * computes the ticks and rolls a countdown.
         */
        private float intervalSeconds = Float.NaN, rangeSeconds = Float.NaN;
        private int interval, range;
        private int countdown;

        /**
         * @return true when the ambient sound should be emitted this tick
         */
        boolean tick(final float intervalSeconds, final float rangeSeconds, final boolean firstTick, final boolean immobile, final IntUnaryOperator nextInt) {
            if (Float.compare(this.intervalSeconds, intervalSeconds) != 0 || Float.compare(this.rangeSeconds, rangeSeconds) != 0) {
                this.intervalSeconds = intervalSeconds;
                this.rangeSeconds = rangeSeconds;
                // For example, 8 s and 4 s give an interval of 160 and a range of 80; any interval
                // under 1 s is raised to 20 ticks.
                this.interval = Math.max(MIN_AMBIENT_TICKS, (int) (intervalSeconds * TICKS_PER_SECOND));
                this.range = Math.max(0, (int) (rangeSeconds * TICKS_PER_SECOND));
                this.countdown = this.nextCountdown(nextInt);
            }
            // The countdown does not move on the first tick or while immobile; when it reaches
            // zero or below, a new one is rolled and the sound fires.
            if (!firstTick && !immobile && --this.countdown <= 0) {
                this.countdown = this.nextCountdown(nextInt);
                return true;
            }
            return false;
        }

        private int nextCountdown(final IntUnaryOperator nextInt) {
            // With the example above, if nextInt returns a value below its bound, this gives 160
            // to 240 ticks. The result is never below 20.
            return Math.max(MIN_AMBIENT_TICKS, nextInt.applyAsInt(this.range + 1) + this.interval);
        }

    }

    /**
     * Heartbeat playback: a beat fires only once the interval has elapsed since the last one,
     * otherwise the undefined sound event is returned.
     */
    static final class Heartbeat {

        private boolean started;
        private long lastBeat;
        private int interval;
        private int soundEvent = UNDEFINED_SOUND_EVENT;

        int tick(final long tick, final int interval, final int soundEvent) {
            // This uses the interval stored at the last beat, so a changed interval applies only
            // after the next beat. With the last beat at 100 and an interval of 20, the next beat
            // comes at 121.
            if (this.started && tick <= this.lastBeat + this.interval) return UNDEFINED_SOUND_EVENT;
            this.interval = interval;
            this.soundEvent = soundEvent;
            this.started = true;
            this.lastBeat = tick;
            // The first call always beats, because started is false.
            return this.soundEvent;
        }

    }

}
