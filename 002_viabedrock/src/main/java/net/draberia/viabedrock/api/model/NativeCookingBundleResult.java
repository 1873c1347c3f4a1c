/*
 * Answers a furnace bundle press on CHANNEL, saying whether it was accepted and which bundle sound
 * it made. Fields go out as VarInt menuId, VarLong sequence, VarLong request, boolean accepted and
 * one sound byte. read takes the same order through left-to-right argument evaluation. Unlike
 * NativeBundleResult, the sound comes last here, and extra bytes fail the read.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * The translator's answer to a NativeCookingBundleAction, with the bundle sound it made.
 */
public record NativeCookingBundleResult(int menuId, long sequence, long request, boolean accepted, NativeBundleResult.Sound sound) {

    public static final String CHANNEL = "viabedrock:native_cooking_bundle_result_v1";

    public static final Type<NativeCookingBundleResult> TYPE = new Type<>(NativeCookingBundleResult.class) {
        @Override
        public NativeCookingBundleResult read(final ByteBuf buffer) {
            // readSound comes last, and a byte of 4 or more fails the read.
            final NativeCookingBundleResult value = new NativeCookingBundleResult(Types.VAR_INT.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer), buffer.readBoolean(), NativeBundleResult.readSound(buffer));
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected native cooking bundle result fields");
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeCookingBundleResult value) {
            Types.VAR_INT.writePrimitive(buffer, value.menuId);
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            Types.VAR_LONG.writePrimitive(buffer, value.request);
            buffer.writeBoolean(value.accepted);
            // The sound is written as a one-byte ordinal, matching readSound.
            buffer.writeByte(value.sound.ordinal());
        }
    };
}
