/*
 * Encodes and decodes one cooking progress update for a plugin channel. TYPE writes the menu id as
 * a VarInt, then the three sequence values as VarLongs, then the four progress counters through
 * writeProgress, and reads them back in the same order. A read throws IllegalArgumentException
 * when bytes remain after the last field, so the writer and the reader must agree on the exact
 * field list.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;

/**
 * New cooking progress for one update of a native furnace screen; dataRevision orders progress
 * within that update.
 */
public record NativeCookingProgress(int menuId, long sequence, long updateSequence, long dataRevision, CookingUi.Progress progress) {

    public static final String CHANNEL = "viabedrock:native_cooking_progress_v1";

    public static final Type<NativeCookingProgress> TYPE = new Type<>(NativeCookingProgress.class) {
        @Override
        public NativeCookingProgress read(final ByteBuf buffer) {
            // The reads sit inside constructor arguments, which Java evaluates left to right, so
            // their order is the wire order: menuId, sequence, updateSequence, dataRevision,
            // progress.
            final NativeCookingProgress value = new NativeCookingProgress(Types.VAR_INT.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), readProgress(buffer));
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected native cooking progress fields");
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeCookingProgress value) {
            Types.VAR_INT.writePrimitive(buffer, value.menuId);
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            Types.VAR_LONG.writePrimitive(buffer, value.updateSequence);
            Types.VAR_LONG.writePrimitive(buffer, value.dataRevision);
            writeProgress(buffer, value.progress);
        }
    };

    static CookingUi.Progress readProgress(final ByteBuf buffer) {
        // Reads litTime, litDuration, cookTime and cookDuration in that order, the same order
        // writeProgress writes them. The four values are taken as sent, with no range check.
        return new CookingUi.Progress(Types.VAR_INT.readPrimitive(buffer), Types.VAR_INT.readPrimitive(buffer), Types.VAR_INT.readPrimitive(buffer),
            Types.VAR_INT.readPrimitive(buffer));
    }

    static void writeProgress(final ByteBuf buffer, final CookingUi.Progress progress) {
        Types.VAR_INT.writePrimitive(buffer, progress.litTime());
        Types.VAR_INT.writePrimitive(buffer, progress.litDuration());
        Types.VAR_INT.writePrimitive(buffer, progress.cookTime());
        Types.VAR_INT.writePrimitive(buffer, progress.cookDuration());
    }
}
