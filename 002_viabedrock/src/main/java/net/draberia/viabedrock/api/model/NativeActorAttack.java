/*
 * Carries an attack on an entity over CHANNEL, with the Via type that encodes it. On the wire it
 * is a VarInt Java id, the actor uuid and lifetime as two UUIDs, then the hit position as three
 * floats. read and write use the same field order, so a change to one has to be made in the other.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * The client attacks the Java entity javaId as the Bedrock actor uuid of the given lifetime, hit at
 * position; a picking proxy attacks as its owner.
 */
public record NativeActorAttack(int javaId, UUID uuid, UUID lifetime, Position3f position) {

    public static final String CHANNEL = "viabedrock:actor_attack_v1";

    public static final Type<NativeActorAttack> TYPE = new Type<>(NativeActorAttack.class) {
        @Override
        public NativeActorAttack read(final ByteBuf buffer) {
            // Java evaluates constructor arguments left to right, so the fields come off the
            // buffer in the order write puts them: id, uuid, lifetime, then x, y and z.
            final NativeActorAttack value = new NativeActorAttack(Types.VAR_INT.readPrimitive(buffer), Types.UUID.read(buffer), Types.UUID.read(buffer),
                new Position3f(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()));
            // Any byte left after the last float makes the payload invalid, so a message with
            // extra fields throws instead of being half read.
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected actor attack fields");
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeActorAttack value) {
            Types.VAR_INT.writePrimitive(buffer, value.javaId);
            Types.UUID.write(buffer, value.uuid);
            Types.UUID.write(buffer, value.lifetime);
            buffer.writeFloat(value.position.x()).writeFloat(value.position.y()).writeFloat(value.position.z());
        }
    };
}
