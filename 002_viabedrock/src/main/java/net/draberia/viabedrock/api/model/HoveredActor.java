/*
 * Carries the entity a player is hovering and a point, with a plugin-channel codec. The payload is
 * two fixed VAR_INT header values, the Java entity id as a VAR_INT, and x, y, z as floats.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record HoveredActor(int javaEntityId, float x, float y, float z) {

    /**
     * Marks "nothing hovered" with entity id -1 and zero coordinates.
     */
    public static final HoveredActor NONE = new HoveredActor(-1, 0, 0, 0);
    public static final String CHANNEL = "viabedrock:hovered_actor";

    public static final Type<HoveredActor> TYPE = new Type<>(HoveredActor.class) {
        @Override
        public HoveredActor read(final ByteBuf buffer) {
            // Both header values must match exactly what write emits, or reading fails before any
            // field is decoded.
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported hovered actor");
            }
            return new HoveredActor(Types.VAR_INT.readPrimitive(buffer), buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
        }

        @Override
        public void write(final ByteBuf buffer, final HoveredActor value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, value.javaEntityId());
            buffer.writeFloat(value.x());
            buffer.writeFloat(value.y());
            buffer.writeFloat(value.z());
        }
    };

}
