/*
 * Encodes a move of items between furnace slots. The fields are the menu id, three VarLong
 * counters, the source slot, destination slot and quantity as VarInts, then the kind as one byte
 * holding its ordinal. read decodes them into locals in that order and rejects an unknown kind or
 * trailing bytes before building the record.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * A touch move in the native furnace screen: quantity items from sourceSlot to destinationSlot,
 * either placed there (PLACE) or swapped with what is there (SWAP).
 */
public record NativeCookingSourceAction(int menuId, long sequence, long updateSequence, long request, int sourceSlot, int destinationSlot,
                                        int quantity, Kind kind) {

    public static final String CHANNEL = "viabedrock:native_cooking_source_v1";

    public enum Kind { PLACE, SWAP }

    public static final Type<NativeCookingSourceAction> TYPE = new Type<>(NativeCookingSourceAction.class) {
        @Override
        public NativeCookingSourceAction read(final ByteBuf buffer) {
            final int menuId = Types.VAR_INT.readPrimitive(buffer);
            final long sequence = Types.VAR_LONG.readPrimitive(buffer);
            final long update = Types.VAR_LONG.readPrimitive(buffer);
            final long request = Types.VAR_LONG.readPrimitive(buffer);
            final int source = Types.VAR_INT.readPrimitive(buffer);
            final int destination = Types.VAR_INT.readPrimitive(buffer);
            final int quantity = Types.VAR_INT.readPrimitive(buffer);
            // The kind byte is Kind's ordinal: 0 is PLACE, 1 is SWAP, and any value from 2 to 255
            // is rejected below. Reordering or adding constants therefore changes what every sent
            // byte means.
            final int kind = buffer.readUnsignedByte();
            if (kind >= Kind.values().length || buffer.isReadable()) throw new IllegalArgumentException("Invalid native cooking source action");
            return new NativeCookingSourceAction(menuId, sequence, update, request, source, destination, quantity, Kind.values()[kind]);
        }

        @Override
        public void write(final ByteBuf buffer, final NativeCookingSourceAction value) {
            Types.VAR_INT.writePrimitive(buffer, value.menuId);
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            Types.VAR_LONG.writePrimitive(buffer, value.updateSequence);
            Types.VAR_LONG.writePrimitive(buffer, value.request);
            Types.VAR_INT.writePrimitive(buffer, value.sourceSlot);
            Types.VAR_INT.writePrimitive(buffer, value.destinationSlot);
            Types.VAR_INT.writePrimitive(buffer, value.quantity);
            // The ordinal is written with writeByte, which keeps only the low 8 bits; this holds
            // while Kind has at most 256 constants.
            buffer.writeByte(value.kind.ordinal());
        }
    };
}
