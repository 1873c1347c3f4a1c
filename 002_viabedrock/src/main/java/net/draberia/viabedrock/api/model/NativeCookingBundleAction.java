/*
 * Carries a bundle press from the native furnace screen on CHANNEL. Its encoding follows
 * NativeBundleAction's, except that menuId is followed by sequence, updateSequence and request
 * instead of opening, generation, revision and request. The kind is read through
 * NativeBundleAction.readKind, so both actions share one ordinal set and range check. read rejects
 * trailing bytes, and write must stay in step with it.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * A bundle press in the native furnace screen, as NativeBundleAction is in the player inventory.
 */
public record NativeCookingBundleAction(int menuId, long sequence, long updateSequence, long request, String collection, int index,
                                        NativeBundleAction.Kind kind, int tooltipMode, int selectedCell) {

    public static final String CHANNEL = "viabedrock:native_cooking_bundle_v1";

    public static final Type<NativeCookingBundleAction> TYPE = new Type<>(NativeCookingBundleAction.class) {
        @Override
        public NativeCookingBundleAction read(final ByteBuf buffer) {
            final int menuId = Types.VAR_INT.readPrimitive(buffer);
            final long sequence = Types.VAR_LONG.readPrimitive(buffer);
            final long update = Types.VAR_LONG.readPrimitive(buffer);
            final long request = Types.VAR_LONG.readPrimitive(buffer);
            final String collection = Types.STRING.read(buffer);
            final int index = Types.VAR_INT.readPrimitive(buffer);
            // The kind is one unsigned byte, and any value of 2 or more throws in readKind.
            final NativeBundleAction.Kind kind = NativeBundleAction.readKind(buffer);
            // tooltipMode is read before selectedCell, by left-to-right argument evaluation.
            final NativeCookingBundleAction value = new NativeCookingBundleAction(menuId, sequence, update, request, collection, index, kind,
                Types.VAR_INT.readPrimitive(buffer), Types.VAR_INT.readPrimitive(buffer));
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected native cooking bundle fields");
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeCookingBundleAction value) {
            Types.VAR_INT.writePrimitive(buffer, value.menuId);
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            Types.VAR_LONG.writePrimitive(buffer, value.updateSequence);
            Types.VAR_LONG.writePrimitive(buffer, value.request);
            Types.STRING.write(buffer, value.collection);
            Types.VAR_INT.writePrimitive(buffer, value.index);
            // The kind is written as a one-byte ordinal, 0 for PRIMARY and 1 for SECONDARY.
            buffer.writeByte(value.kind.ordinal());
            Types.VAR_INT.writePrimitive(buffer, value.tooltipMode);
            Types.VAR_INT.writePrimitive(buffer, value.selectedCell);
        }
    };
}
