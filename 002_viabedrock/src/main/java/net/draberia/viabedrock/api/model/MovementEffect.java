package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * A movement effect (a MovementEffectType value) granted to an actor for duration ticks, -1 for
 * no end, carried on CHANNEL. serverTick is the tick it was granted at and clientFrame the client
 * frame sent with that tick, or -1. The input fields tie server ticks to client frames as in
 * MovementCorrectionTiming; inputFrame is -1 when the effect has no timing.
 */
public record MovementEffect(int entityId, int type, int duration, long serverTick, long clientFrame, long inputTick, long inputFrame, long historyStartTick) {

    public static final String CHANNEL = "viabedrock:movement_effect";
    public static final Type<MovementEffect> TYPE = new Type<>(MovementEffect.class) {
        @Override
        public MovementEffect read(final ByteBuf buffer) {
            final MovementEffect effect = new MovementEffect(
                Types.VAR_INT.readPrimitive(buffer),
                Types.VAR_INT.readPrimitive(buffer),
                Types.VAR_INT.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer)
            );
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Unexpected movement effect fields");
            }
            return effect;
        }

        @Override
        public void write(final ByteBuf buffer, final MovementEffect value) {
            Types.VAR_INT.writePrimitive(buffer, value.entityId);
            Types.VAR_INT.writePrimitive(buffer, value.type);
            Types.VAR_INT.writePrimitive(buffer, value.duration);
            Types.VAR_LONG.writePrimitive(buffer, value.serverTick);
            Types.VAR_LONG.writePrimitive(buffer, value.clientFrame);
            Types.VAR_LONG.writePrimitive(buffer, value.inputTick);
            Types.VAR_LONG.writePrimitive(buffer, value.inputFrame);
            Types.VAR_LONG.writePrimitive(buffer, value.historyStartTick);
        }
    };

    public boolean hasTiming() {
        return this.inputFrame >= 0;
    }

    /**
     * Ticks left at the given frame: -1 for no end, and otherwise the duration less the frames
     * passed since the grant, never below 0. The grant frame is clientFrame, or else the frame the
     * timing puts serverTick at; without either the full duration is left. For example, duration
     * 20 from frame 10 leaves 15 at frame 15.
     */
    public int remainingAt(final long frame) {
        if (this.duration == -1) {
            return -1;
        }
        if (this.duration < 0) {
            return 0;
        }
        final long start = this.clientFrame >= 0 ? this.clientFrame
            : this.hasTiming() ? this.inputFrame - (this.inputTick - this.serverTick) : -1;
        if (start < 0 || frame <= start) {
            return this.duration;
        }
        return (int) Math.max(0, this.duration - (frame - start));
    }

}
