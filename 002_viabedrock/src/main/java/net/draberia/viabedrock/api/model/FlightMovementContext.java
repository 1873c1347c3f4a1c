/*
 * Writes an actor's flight parameters as a fixed sequence and reads them back. The sequence is
 * three var ints (the entity id and the two game types), the vertical fly speed as a 4-byte float,
 * the legacy friction flag as one byte, and the friction and drag modifiers as floats. read
 * consumes the fields in exactly the order write emits them, so adding or moving a field means
 * changing both methods together.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * An actor's flight physics, carried on CHANNEL: its game types, vertical fly speed, whether the
 * legacy flight friction applies, and the friction and drag modifiers.
 */
public record FlightMovementContext(int entityId, int gameType, int levelGameType, float verticalFlySpeed, boolean legacyFriction,
                                    float frictionModifier, float dragModifier) {

    public static final String CHANNEL = "viabedrock:flight_movement";
    public static final Type<FlightMovementContext> TYPE = new Type<>(FlightMovementContext.class) {
        @Override
        public FlightMovementContext read(final ByteBuf buffer) {
            // Java evaluates the arguments left to right, so the reads follow the component order,
            // which is also the write order.
            return new FlightMovementContext(
                Types.VAR_INT.readPrimitive(buffer),
                Types.VAR_INT.readPrimitive(buffer),
                Types.VAR_INT.readPrimitive(buffer),
                buffer.readFloat(),
                buffer.readBoolean(),
                buffer.readFloat(),
                buffer.readFloat()
            );
        }

        @Override
        public void write(final ByteBuf buffer, final FlightMovementContext value) {
            Types.VAR_INT.writePrimitive(buffer, value.entityId);
            Types.VAR_INT.writePrimitive(buffer, value.gameType);
            Types.VAR_INT.writePrimitive(buffer, value.levelGameType);
            buffer.writeFloat(value.verticalFlySpeed);
            buffer.writeBoolean(value.legacyFriction);
            buffer.writeFloat(value.frictionModifier);
            buffer.writeFloat(value.dragModifier);
        }
    };

}
