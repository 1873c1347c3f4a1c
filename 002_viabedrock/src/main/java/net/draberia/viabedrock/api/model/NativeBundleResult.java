/*
 * Pairs a player inventory result with the bundle sound it made, as the payload for CHANNEL. On
 * the wire the sound byte comes first, followed by the NativePlayerInventoryResult encoding, and
 * read and write keep that order. readSound is package-private and is also used by
 * NativeCookingBundleResult.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

/**
 * The translator's answer to a NativeBundleAction, with the bundle sound it made: REMOVE_ONE only
 * answers a SECONDARY action.
 */
public record NativeBundleResult(NativePlayerInventoryResult result, Sound sound) {

    public static final String CHANNEL = "viabedrock:native_bundle_result_v1";

    /**
     * Sounds travel as their ordinal, from NONE at 0 to REMOVE_ONE at 3.
     */
    public enum Sound { NONE, INSERT, INSERT_FAIL, REMOVE_ONE }

    public static final Type<NativeBundleResult> TYPE = new Type<>(NativeBundleResult.class) {
        @Override
        public NativeBundleResult read(final ByteBuf buffer) {
            // The sound is read before the result because write puts it first.
            final Sound sound = readSound(buffer);
            return new NativeBundleResult(NativePlayerInventoryResult.TYPE.read(buffer), sound);
        }

        @Override
        public void write(final ByteBuf buffer, final NativeBundleResult value) {
            buffer.writeByte(value.sound.ordinal());
            NativePlayerInventoryResult.TYPE.write(buffer, value.result);
        }
    };

    /**
     * A byte of 4 or more names no sound and throws.
     */
    static Sound readSound(final ByteBuf buffer) {
        final int sound = buffer.readUnsignedByte();
        if (sound >= Sound.values().length) throw new IllegalArgumentException("Unknown native bundle sound");
        return Sound.values()[sound];
    }
}
