/*
 * Carries a server animation command for one actor lifetime over CHANNEL, with the Via type that
 * encodes it as two UUIDs, four strings and a float. read fills the record in constructor-argument
 * order, which is the same order write uses, and throws when bytes remain after the float.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

/**
 * A server command to play animation on one actor lifetime inside controller, moving on to
 * nextState once stopExpression holds and blending out over blendOutTime seconds.
 */
public record NativeAnimationMessage(UUID uuid, UUID lifetime, String controller, String animation, String nextState,
                                     String stopExpression, float blendOutTime) {

    public static final String CHANNEL = "viabedrock:actor_animation_v1";

    public static final Type<NativeAnimationMessage> TYPE = new Type<>(NativeAnimationMessage.class) {
        @Override
        public NativeAnimationMessage read(final ByteBuf buffer) {
            // Arguments are evaluated left to right, so the strings come off the buffer as
            // controller, animation, nextState, then stopExpression.
            final NativeAnimationMessage value = new NativeAnimationMessage(Types.UUID.read(buffer), Types.UUID.read(buffer), Types.STRING.read(buffer),
                Types.STRING.read(buffer), Types.STRING.read(buffer), Types.STRING.read(buffer), buffer.readFloat());
            // Leftover bytes make the whole command invalid rather than letting part of it be
            // applied.
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected actor animation fields");
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeAnimationMessage value) {
            Types.UUID.write(buffer, value.uuid);
            Types.UUID.write(buffer, value.lifetime);
            Types.STRING.write(buffer, value.controller);
            Types.STRING.write(buffer, value.animation);
            Types.STRING.write(buffer, value.nextState);
            Types.STRING.write(buffer, value.stopExpression);
            // blendOutTime goes last as a raw float, matching the final readFloat in read.
            buffer.writeFloat(value.blendOutTime);
        }
    };
}
