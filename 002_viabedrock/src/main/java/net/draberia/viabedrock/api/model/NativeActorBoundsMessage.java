/*
 * Carries the unscaled bounding box of one actor lifetime over CHANNEL and scales a dimension for
 * use. The wire form is the uuid and lifetime, then width and then height, each as a boolean
 * presence flag followed by a float only when the flag is true. A null dimension is written as a
 * lone false.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

/**
 * The unscaled Bedrock bounding box of an actor lifetime; width or height is null while the actor
 * has none.
 */
public record NativeActorBoundsMessage(UUID uuid, UUID lifetime, Float width, Float height) {

    public static final String CHANNEL = "viabedrock:actor_bounds_v1";

    public static final Type<NativeActorBoundsMessage> TYPE = new Type<>(NativeActorBoundsMessage.class) {
        @Override
        public NativeActorBoundsMessage read(final ByteBuf buffer) {
            final UUID uuid = Types.UUID.read(buffer);
            final UUID lifetime = Types.UUID.read(buffer);
            // A false flag reads as null rather than 0, so an actor without a width or height
            // keeps that dimension unset.
            final Float width = buffer.readBoolean() ? buffer.readFloat() : null;
            final Float height = buffer.readBoolean() ? buffer.readFloat() : null;
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected actor bounds fields");
            return new NativeActorBoundsMessage(uuid, lifetime, width, height);
        }

        @Override
        public void write(final ByteBuf buffer, final NativeActorBoundsMessage value) {
            Types.UUID.write(buffer, value.uuid);
            Types.UUID.write(buffer, value.lifetime);
            // The flag is written even for null so read stays aligned: width 0.6 with no height
            // gives true, 0.6, false.
            buffer.writeBoolean(value.width != null);
            if (value.width != null) buffer.writeFloat(value.width);
            buffer.writeBoolean(value.height != null);
            if (value.height != null) buffer.writeFloat(value.height);
        }
    };

    /**
     * dimension times scale; both must be finite and not negative, and the product finite and
     * below 1.0E9.
     */
    public static float scaledDimension(final float dimension, final float scale) {
        // The product is taken before the check so one test also covers overflow: 3.0E38 times 10
        // becomes infinity and throws, and 2.0E9 times 1 fails the 1.0E9 limit.
        final float scaled = dimension * scale;
        if (!Float.isFinite(dimension) || dimension < 0 || !Float.isFinite(scale) || scale < 0 || !Float.isFinite(scaled) || scaled >= 1.0E9F) {
            throw new IllegalArgumentException("Invalid actor dimension");
        }
        return scaled;
    }
}
