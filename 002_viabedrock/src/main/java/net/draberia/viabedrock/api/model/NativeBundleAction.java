/*
 * Carries a bundle press from the native inventory screen as the payload for CHANNEL, encoded and
 * decoded by TYPE. read takes the fields in declaration order, with the kind as one unsigned byte
 * checked by readKind, and rejects any bytes left over. write emits the same order, so the two
 * methods must change together. readKind is package-private and is also used by
 * NativeCookingBundleAction, so both actions share one kind encoding.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * A bundle press on slot index of collection in the native player inventory: PRIMARY takes or
 * places all, SECONDARY takes or places one (from selectedCell of the open tooltip, or -1 for
 * none). tooltipMode is the tooltip's input mode.
 */
public record NativeBundleAction(int menuId, long opening, long generation, long revision, long request, String collection, int index,
                                 Kind kind, int tooltipMode, int selectedCell) {

    public static final String CHANNEL = "viabedrock:native_bundle_action_v1";

    /**
     * Kinds travel as their ordinal, so PRIMARY is 0 and SECONDARY is 1. Reordering or inserting
     * constants changes what existing bytes mean.
     */
    public enum Kind { PRIMARY, SECONDARY }

    public static final Type<NativeBundleAction> TYPE = new Type<>(NativeBundleAction.class) {
        @Override
        public NativeBundleAction read(final ByteBuf buffer) {
            final int menuId = Types.VAR_INT.readPrimitive(buffer);
            final long opening = Types.VAR_LONG.readPrimitive(buffer);
            final long generation = Types.VAR_LONG.readPrimitive(buffer);
            final long revision = Types.VAR_LONG.readPrimitive(buffer);
            final long request = Types.VAR_LONG.readPrimitive(buffer);
            final String collection = Types.STRING.read(buffer);
            final int index = Types.VAR_INT.readPrimitive(buffer);
            // The kind is a single byte, not a VarInt like the other int fields.
            final Kind kind = readKind(buffer);
            // Arguments are evaluated left to right, so tooltipMode is read before selectedCell,
            // matching write.
            final NativeBundleAction value = new NativeBundleAction(menuId, opening, generation, revision, request, collection, index, kind,
                Types.VAR_INT.readPrimitive(buffer), Types.VAR_INT.readPrimitive(buffer));
            // Trailing bytes reject the whole payload instead of being ignored.
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected native bundle action fields");
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeBundleAction value) {
            Types.VAR_INT.writePrimitive(buffer, value.menuId);
            Types.VAR_LONG.writePrimitive(buffer, value.opening);
            Types.VAR_LONG.writePrimitive(buffer, value.generation);
            Types.VAR_LONG.writePrimitive(buffer, value.revision);
            Types.VAR_LONG.writePrimitive(buffer, value.request);
            Types.STRING.write(buffer, value.collection);
            Types.VAR_INT.writePrimitive(buffer, value.index);
            buffer.writeByte(value.kind.ordinal());
            Types.VAR_INT.writePrimitive(buffer, value.tooltipMode);
            Types.VAR_INT.writePrimitive(buffer, value.selectedCell);
        }
    };

    /**
     * readUnsignedByte yields 0 to 255, so only the upper bound needs checking. For example, byte
     * 1 gives SECONDARY and byte 2 throws.
     */
    static Kind readKind(final ByteBuf buffer) {
        final int kind = buffer.readUnsignedByte();
        if (kind >= Kind.values().length) throw new IllegalArgumentException("Unknown native bundle action");
        return Kind.values()[kind];
    }
}
