/*
 * Carries new live values for one native container screen, keyed by menu id and sequence, on
 * CHANNEL. The kind travels as its wire id. The values use NativeContainerMessage's count-prefixed
 * VarInt list, which caps the list at 64 entries on read. The compact constructor validates the
 * values against the kind and stores a copy, so decoding and direct construction pass the same
 * check.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;

/**
 * New live values (ContainerUi.Kind.initialData's shape) for the native screen of a menu and
 * presentation sequence.
 */
public record NativeContainerData(int menuId, long sequence, ContainerUi.Kind kind, List<Integer> data) {

    public static final String CHANNEL = "viabedrock:native_container_data";

    public static final Type<NativeContainerData> TYPE = new Type<>(NativeContainerData.class) {
        @Override
        public NativeContainerData read(final ByteBuf buffer) {
            final int menuId = Types.VAR_INT.readPrimitive(buffer);
            final long sequence = Types.VAR_LONG.readPrimitive(buffer);
            // The kind has to be decoded before the data so that the constructor can validate the
            // list against it.
            final ContainerUi.Kind kind = ContainerUi.Kind.fromWireId(Types.VAR_INT.readPrimitive(buffer));
            final NativeContainerData value = new NativeContainerData(menuId, sequence, kind, NativeContainerMessage.readData(buffer));
            // Leftover bytes fail the read.
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected native container data fields");
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeContainerData value) {
            Types.VAR_INT.writePrimitive(buffer, value.menuId);
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            Types.VAR_INT.writePrimitive(buffer, value.kind.wireId());
            NativeContainerMessage.writeData(buffer, value.data);
        }
    };

    /**
     * Validation runs before copying, so a rejected list is never stored. List.copyOf also refuses
     * null elements and makes the stored list unmodifiable.
     */
    public NativeContainerData {
        kind.validateData(data);
        data = List.copyOf(data);
    }
}
