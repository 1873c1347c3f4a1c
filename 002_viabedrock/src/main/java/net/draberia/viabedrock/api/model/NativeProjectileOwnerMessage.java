/*
 * Encodes two kinds of projectile owner updates behind one sealed interface. TYPE writes a format
 * var-int of 1, then a kind byte (0 for Remove, 1 for SetOwner), then that kind's fields. For
 * SetOwner an optional Target follows a presence boolean, so a missing owner costs a single byte.
 * read refuses any other format number, any other kind byte and any leftover bytes, which keeps
 * both ends in lockstep.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

/**
 * The Bedrock owner of a projectile, which the client cannot learn from Java entity data: SetOwner
 * names it (a null target means no loaded owner), Remove forgets the projectile.
 */
public sealed interface NativeProjectileOwnerMessage permits NativeProjectileOwnerMessage.Remove, NativeProjectileOwnerMessage.SetOwner {

    String CHANNEL = "viabedrock:projectile_owner_v1";

    Type<NativeProjectileOwnerMessage> TYPE = new Type<>(NativeProjectileOwnerMessage.class) {
        @Override
        public NativeProjectileOwnerMessage read(final ByteBuf buffer) {
            // The leading var-int is a format number; anything but 1 fails before any field is
            // read.
            if (Types.VAR_INT.readPrimitive(buffer) != 1) throw new IllegalArgumentException("Unsupported projectile owner message");
            final NativeProjectileOwnerMessage value = switch (buffer.readUnsignedByte()) {
                case 0 -> new Remove(Types.UUID.read(buffer));
                // Argument order matters here: the projectile UUID and its javaId are read before
                // the presence boolean, which is the order write uses.
                case 1 -> new SetOwner(Types.UUID.read(buffer), Types.VAR_INT.readPrimitive(buffer), buffer.readBoolean()
                    ? new Target(Types.UUID.read(buffer), Types.VAR_INT.readPrimitive(buffer), buffer.readBoolean())
                    : null);
                default -> throw new IllegalArgumentException("Unknown projectile owner message");
            };
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected projectile owner fields");
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeProjectileOwnerMessage value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            if (value instanceof final Remove remove) {
                buffer.writeByte(0);
                Types.UUID.write(buffer, remove.projectile());
            } else if (value instanceof final SetOwner set) {
                buffer.writeByte(1);
                Types.UUID.write(buffer, set.projectile());
                Types.VAR_INT.writePrimitive(buffer, set.javaId());
                // This presence flag is what lets read rebuild a null owner, so it must stay ahead
                // of the Target fields in both write and read.
                buffer.writeBoolean(set.owner() != null);
                if (set.owner() != null) {
                    Types.UUID.write(buffer, set.owner().uuid());
                    Types.VAR_INT.writePrimitive(buffer, set.owner().javaId());
                    buffer.writeBoolean(set.owner().localPlayer());
                }
            }
        }
    };

    record Remove(UUID projectile) implements NativeProjectileOwnerMessage {
    }

    record SetOwner(UUID projectile, int javaId, Target owner) implements NativeProjectileOwnerMessage {
    }

    /**
     * Written after the presence flag in the order uuid, javaId, localPlayer, and read back in
     * that same order.
     */
    record Target(UUID uuid, int javaId, boolean localPlayer) {
    }
}
