/*
 * Carries one actor position command on CHANNEL, with TYPE as its codec. The layout is the var
 * ints 1 and 2225, the entity id, the two UUIDs, three position floats and the origin offset
 * float. read requires that header and throws on leftover bytes. The compact constructor rejects
 * null UUIDs and any non-finite position or offset.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;
import java.util.UUID;

import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * Where the server put an actor: its Bedrock position, which lies originOffset above the feet,
 * carried on CHANNEL.
 */
public record ActorSpatialCommand(int entityId, UUID uuid, UUID lifetime, Position3f position, float originOffset) {

    public static final String CHANNEL = "viabedrock:actor_spatial_v1";
    public static final Type<ActorSpatialCommand> TYPE = new Type<>(ActorSpatialCommand.class) {
        @Override
        public ActorSpatialCommand read(final ByteBuf buffer) {
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported actor position");
            }
            // Read order must match write below: the offset is the last float, after x, y and z.
            final ActorSpatialCommand command = new ActorSpatialCommand(
                Types.VAR_INT.readPrimitive(buffer),
                Types.UUID.read(buffer),
                Types.UUID.read(buffer),
                new Position3f(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()),
                buffer.readFloat()
            );
            // Any bytes after the offset make the whole read fail.
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Unexpected actor position fields");
            }
            return command;
        }

        @Override
        public void write(final ByteBuf buffer, final ActorSpatialCommand value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, value.entityId);
            Types.UUID.write(buffer, value.uuid);
            Types.UUID.write(buffer, value.lifetime);
            buffer.writeFloat(value.position.x());
            buffer.writeFloat(value.position.y());
            buffer.writeFloat(value.position.z());
            buffer.writeFloat(value.originOffset);
        }
    };

    public ActorSpatialCommand {
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(lifetime, "lifetime");
        // The offset is checked too, so a decoded NaN offset throws just as a NaN coordinate does.
        if (position == null || !Float.isFinite(position.x()) || !Float.isFinite(position.y()) || !Float.isFinite(position.z())
            || !Float.isFinite(originOffset)) {
            throw new IllegalArgumentException("Non-finite actor position");
        }
    }

}
