/*
 * Holds one command minecart edit together with its binary codec. TYPE writes a leading 2225
 * marker, then the entity id, command, output flag, tick delay and first-tick flag. read checks
 * the marker, reads the same fields in the same order and rejects leftover bytes. Values that are
 * decoded and values that are built directly both pass through the validating constructor.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record CommandMinecartEdit(int javaEntityId, String command, boolean trackOutput, int tickDelay, boolean executeOnFirstTick) {

    public static final String CHANNEL = "viabedrock:command_minecart_edit_v1";

    public static final Type<CommandMinecartEdit> TYPE = new Type<>(CommandMinecartEdit.class) {
        @Override
        public CommandMinecartEdit read(final ByteBuf buffer) {
            // The marker is the same 2225 that the culling metadata records as bedrock_protocol;
            // any other value is refused before any field is read.
            if (Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported native command minecart edit");
            }
            final CommandMinecartEdit value = new CommandMinecartEdit(
                Types.VAR_INT.readPrimitive(buffer),
                Types.STRING.read(buffer),
                buffer.readBoolean(),
                Types.VAR_INT.readPrimitive(buffer),
                buffer.readBoolean()
            );
            // Any trailing byte rejects the payload, so a successful read consumes the buffer
            // exactly.
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Unexpected command minecart edit fields");
            }
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final CommandMinecartEdit value) {
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, value.javaEntityId);
            Types.STRING.write(buffer, value.command);
            buffer.writeBoolean(value.trackOutput);
            Types.VAR_INT.writePrimitive(buffer, value.tickDelay);
            buffer.writeBoolean(value.executeOnFirstTick);
        }
    };

    /**
     * Rejects a null command, a command longer than 32,500 characters, or a negative tick delay;
     * because read builds values through this constructor, such payloads fail to decode. The
     * entity id has no check.
     */
    public CommandMinecartEdit(final int javaEntityId, final String command, final boolean trackOutput, final int tickDelay, final boolean executeOnFirstTick) {
        if (command == null || command.length() > 32_500 || tickDelay < 0) {
            throw new IllegalArgumentException("Invalid native command minecart edit");
        }
        this.javaEntityId = javaEntityId;
        this.command = command;
        this.trackOutput = trackOutput;
        this.tickDelay = tickDelay;
        this.executeOnFirstTick = executeOnFirstTick;
    }

}
