/*
 * Defines the picking payload on CHANNEL as a sealed pair. A Snapshot lists an owner lifetime's
 * proxy parts plus a reach padding, and a Remove names an owner lifetime. A leading boolean picks
 * the variant, true for Snapshot and false for Remove. read bounds the part count by the readable
 * bytes and rejects trailing bytes, and write mirrors its field order.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The picking parts of a multi-part actor: each Part is a Java proxy entity with its own box that
 * picks its owner. Remove drops the owner's parts for that lifetime.
 */
public sealed interface NativeActorPickingMessage permits NativeActorPickingMessage.Snapshot, NativeActorPickingMessage.Remove {

    String CHANNEL = "viabedrock:actor_picking_v1";

    Type<NativeActorPickingMessage> TYPE = new Type<>(NativeActorPickingMessage.class) {
        @Override
        public NativeActorPickingMessage read(final ByteBuf buffer) {
            final NativeActorPickingMessage value;
            // True selects the Snapshot layout; false means only the owner and lifetime of a
            // Remove follow.
            if (buffer.readBoolean()) {
                final UUID owner = Types.UUID.read(buffer);
                final UUID lifetime = Types.UUID.read(buffer);
                final int count = Types.VAR_INT.readPrimitive(buffer);
                // A part takes 28 bytes, which bounds the count by what is readable.
                if (count < 0 || count > buffer.readableBytes() / 28) throw new IllegalArgumentException("Invalid actor picking part count");
                // The checked count also bounds this allocation: with 60 bytes left, 60 / 28 = 2,
                // so a count of 3 is refused before any list is built.
                final List<Part> parts = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    parts.add(new Part(Types.UUID.read(buffer), buffer.readFloat(), buffer.readFloat(), buffer.readFloat()));
                }
                // The reach padding comes after the parts, so it is read only once the loop has
                // taken all count parts.
                value = new Snapshot(owner, lifetime, parts, buffer.readFloat());
            } else {
                value = new Remove(Types.UUID.read(buffer), Types.UUID.read(buffer));
            }
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected actor picking fields");
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeActorPickingMessage value) {
            // The leading boolean matches the one read tests: true for a Snapshot, false for a
            // Remove.
            if (value instanceof final Snapshot snapshot) {
                buffer.writeBoolean(true);
                Types.UUID.write(buffer, snapshot.owner());
                Types.UUID.write(buffer, snapshot.lifetime());
                // The count goes ahead of the parts so read can size and bound its loop before
                // reading them.
                Types.VAR_INT.writePrimitive(buffer, snapshot.parts().size());
                for (final Part part : snapshot.parts()) {
                    Types.UUID.write(buffer, part.proxy());
                    buffer.writeFloat(part.widthX()).writeFloat(part.widthZ()).writeFloat(part.height());
                }
                buffer.writeFloat(snapshot.reachPadding());
            } else if (value instanceof final Remove remove) {
                buffer.writeBoolean(false);
                Types.UUID.write(buffer, remove.owner());
                Types.UUID.write(buffer, remove.lifetime());
            }
        }
    };

    record Snapshot(UUID owner, UUID lifetime, List<Part> parts, float reachPadding) implements NativeActorPickingMessage {

        public Snapshot {
            // List.copyOf makes an unmodifiable copy and throws on null elements, so later changes
            // to the caller's list do not alter the snapshot.
            parts = List.copyOf(parts);
        }
    }

    /**
     * A proxy's box, given as its widths along x and z and its height; with the UUID it takes 28
     * bytes on the wire.
     */
    record Part(UUID proxy, float widthX, float widthZ, float height) {
    }

    record Remove(UUID owner, UUID lifetime) implements NativeActorPickingMessage {
    }
}
