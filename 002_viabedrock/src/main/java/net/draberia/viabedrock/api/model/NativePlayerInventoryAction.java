/*
 * Encodes one request from the native player inventory screen. The wire order is the menu id; the
 * opening, generation, revision and request counters; the kind as an ordinal byte; the target
 * VarInt; then the optional query and the optional options, each behind a presence boolean. read
 * checks the kind before reading further and rejects bytes left after the options, so both ends
 * must share this exact layout.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.protocol.model.InventoryOptions;

/**
 * One request of the native player inventory screen, made against the message (opening,
 * generation, revision) it saw: a recipe press on target (PRIMARY, SECONDARY, BULK), destroying
 * target in creative (AUTO_DESTROY), or a search for query. options, when set, are the recipe book
 * preferences to apply.
 */
public record NativePlayerInventoryAction(int menuId, long opening, long generation, long revision, long request, Kind kind,
                                          int target, String query, InventoryOptions options) {

    public static final String CHANNEL = "viabedrock:native_player_inventory_action_v1";

    /**
     * Sent by ordinal: SEARCH 0, PRIMARY 1, SECONDARY 2, BULK 3, AUTO_DESTROY 4. Reordering the
     * constants changes the meaning of every sent byte, and values 5 to 255 fail to read.
     */
    public enum Kind { SEARCH, PRIMARY, SECONDARY, BULK, AUTO_DESTROY }

    public static final Type<NativePlayerInventoryAction> TYPE = new Type<>(NativePlayerInventoryAction.class) {
        @Override
        public NativePlayerInventoryAction read(final ByteBuf buffer) {
            final int menuId = Types.VAR_INT.readPrimitive(buffer);
            final long opening = Types.VAR_LONG.readPrimitive(buffer);
            final long generation = Types.VAR_LONG.readPrimitive(buffer);
            final long revision = Types.VAR_LONG.readPrimitive(buffer);
            final long request = Types.VAR_LONG.readPrimitive(buffer);
            final int kind = buffer.readUnsignedByte();
            // The kind is checked right after its byte, so an unknown kind fails before target or
            // the optional fields are read.
            if (kind >= Kind.values().length) throw new IllegalArgumentException("Unknown native player inventory action");
            final int target = Types.VAR_INT.readPrimitive(buffer);
            // target is always on the wire, even for SEARCH. query is null when its presence flag
            // is false.
            final String query = buffer.readBoolean() ? Types.STRING.read(buffer) : null;
            // The five option fields go straight into the InventoryOptions constructor in the
            // order leftTab, rightTab, filtering, inventoryLayout, craftingLayout. That is the
            // order write emits them by accessor, so the constructor's parameter order must match
            // it or the values land in the wrong fields.
            final InventoryOptions options = buffer.readBoolean() ? new InventoryOptions(Types.VAR_INT.readPrimitive(buffer), Types.VAR_INT.readPrimitive(buffer),
                buffer.readBoolean(), Types.VAR_INT.readPrimitive(buffer), Types.VAR_INT.readPrimitive(buffer)) : null;
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected native player inventory action fields");
            return new NativePlayerInventoryAction(menuId, opening, generation, revision, request, Kind.values()[kind], target, query, options);
        }

        @Override
        public void write(final ByteBuf buffer, final NativePlayerInventoryAction value) {
            Types.VAR_INT.writePrimitive(buffer, value.menuId);
            Types.VAR_LONG.writePrimitive(buffer, value.opening);
            Types.VAR_LONG.writePrimitive(buffer, value.generation);
            Types.VAR_LONG.writePrimitive(buffer, value.revision);
            Types.VAR_LONG.writePrimitive(buffer, value.request);
            buffer.writeByte(value.kind.ordinal());
            Types.VAR_INT.writePrimitive(buffer, value.target);
            buffer.writeBoolean(value.query != null);
            if (value.query != null) Types.STRING.write(buffer, value.query);
            buffer.writeBoolean(value.options != null);
            if (value.options != null) {
                Types.VAR_INT.writePrimitive(buffer, value.options.leftTab());
                Types.VAR_INT.writePrimitive(buffer, value.options.rightTab());
                buffer.writeBoolean(value.options.filtering());
                Types.VAR_INT.writePrimitive(buffer, value.options.inventoryLayout());
                Types.VAR_INT.writePrimitive(buffer, value.options.craftingLayout());
            }
        }
    };
}
