/*
 * Carries each step of a press held on a furnace slot, on CHANNEL. read takes menuId, sequence,
 * updateSequence, request and slot, then the phase as one unsigned byte, then quantity. It throws
 * on an unknown phase or leftover bytes, and write emits the same order. Each step carries its own
 * request, and NativeCookingHoldResult carries menuId, sequence and request back.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * A press held on a furnace slot to pick a quantity: it STARTs, UPDATEs the quantity while held, and
 * ends by RELEASE (take the quantity) or CANCEL.
 */
public record NativeCookingHoldAction(int menuId, long sequence, long updateSequence, long request, int slot, Phase phase, int quantity) {

    public static final String CHANNEL = "viabedrock:native_cooking_hold_v1";

    /**
     * Phases travel as their ordinal: START 0, UPDATE 1, RELEASE 2, CANCEL 3. Reordering them
     * changes decoding.
     */
    public enum Phase { START, UPDATE, RELEASE, CANCEL }

    public static final Type<NativeCookingHoldAction> TYPE = new Type<>(NativeCookingHoldAction.class) {
        @Override
        public NativeCookingHoldAction read(final ByteBuf buffer) {
            final int menuId = Types.VAR_INT.readPrimitive(buffer);
            final long sequence = Types.VAR_LONG.readPrimitive(buffer);
            final long update = Types.VAR_LONG.readPrimitive(buffer);
            final long request = Types.VAR_LONG.readPrimitive(buffer);
            final int slot = Types.VAR_INT.readPrimitive(buffer);
            final int phase = buffer.readUnsignedByte();
            // A phase byte of 4 or more fails the read.
            if (phase >= Phase.values().length) throw new IllegalArgumentException("Unknown native cooking hold phase");
            // quantity is the last field, a VarInt read after the phase byte.
            final NativeCookingHoldAction value = new NativeCookingHoldAction(menuId, sequence, update, request, slot, Phase.values()[phase], Types.VAR_INT.readPrimitive(buffer));
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected native cooking hold fields");
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeCookingHoldAction value) {
            Types.VAR_INT.writePrimitive(buffer, value.menuId);
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            Types.VAR_LONG.writePrimitive(buffer, value.updateSequence);
            Types.VAR_LONG.writePrimitive(buffer, value.request);
            Types.VAR_INT.writePrimitive(buffer, value.slot);
            // The phase is a one-byte ordinal, unlike the VarInt fields around it.
            buffer.writeByte(value.phase.ordinal());
            Types.VAR_INT.writePrimitive(buffer, value.quantity);
        }
    };
}
