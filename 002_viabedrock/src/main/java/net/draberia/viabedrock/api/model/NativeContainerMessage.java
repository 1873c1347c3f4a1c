/*
 * Describes a native screen offer for an open Java menu, encoded for any of four channels by one
 * TYPE. read and write handle the fields in declaration order. The title is written as its raw
 * string followed by its localize flag, and the data as a count-prefixed VarInt list. The compact
 * constructor rejects a negative context or menu id and a null title, and asks the kind to check
 * the slot count and the data, so every decoded message has passed those checks. readData and
 * writeData are package-private and are reused by NativeContainerData.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;

/**
 * Offers the native Bedrock screen for an open Java menu. Each channel is one format: 1 carries no
 * native actions, 2 requires them, 3 adds the other container families and 4 the workstations; a
 * kind needs at least its ContainerUi.Kind.minimumFormat.
 */
public record NativeContainerMessage(int context, int menuId, long sequence, ContainerUi.Kind kind, ContainerUi.Title title,
                                     boolean nativeActions, int containerSlots, List<Integer> data, boolean awaitingContents) {

    /**
     * All four channel names share the single TYPE encoding below.
     */
    public static final String CHANNEL = "viabedrock:native_container_inputs_v1";
    public static final String CURRENT_CHANNEL = "viabedrock:native_container_inputs_v2";
    public static final String FAMILIES_CHANNEL = "viabedrock:native_container_inputs_v3";
    public static final String WORKSTATIONS_CHANNEL = "viabedrock:native_container_inputs_v4";
    /**
     * Upper bound for a decoded data list. readData throws on a larger count before reading any
     * values.
     */
    private static final int MAX_DATA = 64;

    public static final Type<NativeContainerMessage> TYPE = new Type<>(NativeContainerMessage.class) {
        @Override
        public NativeContainerMessage read(final ByteBuf buffer) {
            final int context = Types.VAR_INT.readPrimitive(buffer);
            final int menuId = Types.VAR_INT.readPrimitive(buffer);
            final long sequence = Types.VAR_LONG.readPrimitive(buffer);
            final ContainerUi.Kind kind = ContainerUi.Kind.fromWireId(Types.VAR_INT.readPrimitive(buffer));
            // The title is two fields on the wire: the raw string, then whether it is localized.
            final ContainerUi.Title title = new ContainerUi.Title(Types.STRING.read(buffer), buffer.readBoolean());
            final boolean nativeActions = buffer.readBoolean();
            final int slots = Types.VAR_INT.readPrimitive(buffer);
            final List<Integer> data = readData(buffer);
            // awaitingContents is the last field, read after the data list.
            final NativeContainerMessage value = new NativeContainerMessage(context, menuId, sequence, kind, title, nativeActions, slots, data, buffer.readBoolean());
            // Any bytes left after awaitingContents make the whole message invalid.
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected native container fields");
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeContainerMessage value) {
            Types.VAR_INT.writePrimitive(buffer, value.context);
            Types.VAR_INT.writePrimitive(buffer, value.menuId);
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            Types.VAR_INT.writePrimitive(buffer, value.kind.wireId());
            Types.STRING.write(buffer, value.title.raw());
            buffer.writeBoolean(value.title.localize());
            buffer.writeBoolean(value.nativeActions);
            Types.VAR_INT.writePrimitive(buffer, value.containerSlots);
            writeData(buffer, value.data);
            buffer.writeBoolean(value.awaitingContents);
        }
    };

    /**
     * Runs for decoded and directly built messages alike, so read needs no separate checks for
     * these rules.
     */
    public NativeContainerMessage {
        if (context < 0 || menuId < 0 || title == null) throw new IllegalArgumentException("Invalid native container");
        kind.validateContainerSlots(containerSlots);
        kind.validateData(data);
        data = List.copyOf(data);
    }

    /**
     * Only the title and the nativeActions flag go into the UI; kind, slot count and data are not
     * passed.
     */
    public ContainerUi ui(final JsonUiProgram program) {
        return ContainerUi.forContext(program, this.title, this.nativeActions);
    }

    /**
     * Reads a VarInt count, then that many VarInts. For example, bytes 02 05 07 give [5, 7], while
     * a count of -1 or 65 throws.
     */
    static List<Integer> readData(final ByteBuf buffer) {
        final int count = Types.VAR_INT.readPrimitive(buffer);
        if (count < 0 || count > MAX_DATA) throw new IllegalArgumentException("Invalid native container data count");
        final List<Integer> data = new ArrayList<>(count);
        for (int i = 0; i < count; i++) data.add(Types.VAR_INT.readPrimitive(buffer));
        return data;
    }

    /**
     * Counterpart of readData: the size as a VarInt, then each value as a VarInt.
     */
    static void writeData(final ByteBuf buffer, final List<Integer> data) {
        Types.VAR_INT.writePrimitive(buffer, data.size());
        for (final int value : data) Types.VAR_INT.writePrimitive(buffer, value);
    }
}
