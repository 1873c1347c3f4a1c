/*
 * Pairs a player's entity id, UUID and lifetime UUID with six tick and frame counters, and
 * converts them to and from a plugin-message payload on CHANNEL. read checks a header of two
 * var-ints, reads the fields in the order write emits them, and rejects trailing bytes. The
 * constructor requires only the two UUIDs and the timing to be non-null.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;
import java.util.UUID;

public record PlayerUpdateTiming(int entityId, UUID uuid, UUID lifetime, PlayerModeTiming timing) {

    public static final String CHANNEL = "viabedrock:player_update_timing_v1";
    public static final Type<PlayerUpdateTiming> TYPE = new Type<>(PlayerUpdateTiming.class) {
        @Override
        public PlayerUpdateTiming read(final ByteBuf buffer) {
            // The header must be 1, which matches the v1 suffix of CHANNEL, and then 2225; any
            // other pair throws before a single field is read.
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported player update timing");
            }
            final PlayerUpdateTiming value = new PlayerUpdateTiming(
                Types.VAR_INT.readPrimitive(buffer),
                Types.UUID.read(buffer),
                Types.UUID.read(buffer),
                new PlayerModeTiming(
                    Types.VAR_LONG.readPrimitive(buffer),
                    Types.VAR_LONG.readPrimitive(buffer),
                    Types.VAR_LONG.readPrimitive(buffer),
                    Types.VAR_LONG.readPrimitive(buffer),
                    Types.VAR_LONG.readPrimitive(buffer),
                    Types.VAR_LONG.readPrimitive(buffer)
                )
            );
            // The payload must end right after the last counter.
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing player update timing data");
            }
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final PlayerUpdateTiming value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, value.entityId);
            Types.UUID.write(buffer, value.uuid);
            Types.UUID.write(buffer, value.lifetime);
            Types.VAR_LONG.writePrimitive(buffer, value.timing.tick());
            Types.VAR_LONG.writePrimitive(buffer, value.timing.inputTick());
            Types.VAR_LONG.writePrimitive(buffer, value.timing.inputFrame());
            Types.VAR_LONG.writePrimitive(buffer, value.timing.historyStartTick());
            Types.VAR_LONG.writePrimitive(buffer, value.timing.sourceFrame());
            Types.VAR_LONG.writePrimitive(buffer, value.timing.followingFrame());
        }
    };

    /**
     * write dereferences all three of these, so they are checked here; the entity id and the
     * counters get no range check.
     */
    public PlayerUpdateTiming {
        Objects.requireNonNull(uuid);
        Objects.requireNonNull(lifetime);
        Objects.requireNonNull(timing);
    }

}
