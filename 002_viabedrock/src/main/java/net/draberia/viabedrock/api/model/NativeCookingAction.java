/*
 * Sends a recipe book press from the native furnace screen on CHANNEL. read takes menuId, the
 * three VarLongs and recipe in declaration order. It then reads the mode as one unsigned byte
 * bounded by Mode's size, and controllerMode and phase as VarInts, and throws on leftover bytes.
 * write emits the identical sequence. NativeCookingActionResult carries the same menuId, sequence
 * and request fields back.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * A recipe press in the native furnace recipe book, made against the update (sequence,
 * updateSequence) the screen saw. controllerMode and phase tell how the press was made.
 */
public record NativeCookingAction(int menuId, long sequence, long updateSequence, long request, int recipe, Mode mode,
                                  int controllerMode, int phase) {

    public static final String CHANNEL = "viabedrock:native_cooking_action_v1";

    /**
     * Each mode is the recipe button the authored screen maps its input to.
     */
    public enum Mode {
        /**
         * Modes travel as their ordinal, so PRIMARY is 0, SECONDARY 1 and TERTIARY 2. Reordering
         * them changes decoding, while the button strings never go on the wire.
         */
        PRIMARY("button.recipe_select"), SECONDARY("button.recipe_secondary"), TERTIARY("button.recipe_tertiary");

        private final String button;

        Mode(final String button) {
            this.button = button;
        }

        public String button() {
            return this.button;
        }
    }

    public static final Type<NativeCookingAction> TYPE = new Type<>(NativeCookingAction.class) {
        @Override
        public NativeCookingAction read(final ByteBuf buffer) {
            final int menuId = Types.VAR_INT.readPrimitive(buffer);
            final long sequence = Types.VAR_LONG.readPrimitive(buffer);
            // The local update holds the record's updateSequence.
            final long update = Types.VAR_LONG.readPrimitive(buffer);
            final long request = Types.VAR_LONG.readPrimitive(buffer);
            final int recipe = Types.VAR_INT.readPrimitive(buffer);
            final int mode = buffer.readUnsignedByte();
            // Bytes from 3 to 255 name no mode and fail the whole read.
            if (mode >= Mode.values().length) throw new IllegalArgumentException("Unknown native cooking action");
            // The two trailing VarInts are read left to right, as controllerMode then phase.
            final NativeCookingAction value = new NativeCookingAction(menuId, sequence, update, request, recipe, Mode.values()[mode],
                Types.VAR_INT.readPrimitive(buffer), Types.VAR_INT.readPrimitive(buffer));
            // Extra bytes after phase fail the read.
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected native cooking action fields");
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeCookingAction value) {
            Types.VAR_INT.writePrimitive(buffer, value.menuId);
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            Types.VAR_LONG.writePrimitive(buffer, value.updateSequence);
            Types.VAR_LONG.writePrimitive(buffer, value.request);
            Types.VAR_INT.writePrimitive(buffer, value.recipe);
            buffer.writeByte(value.mode.ordinal());
            Types.VAR_INT.writePrimitive(buffer, value.controllerMode);
            Types.VAR_INT.writePrimitive(buffer, value.phase);
        }
    };
}
