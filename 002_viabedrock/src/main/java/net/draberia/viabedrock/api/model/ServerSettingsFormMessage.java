/*
 * Encodes and decodes a server settings form message. It carries a format number and a fixed
 * marker, a non-negative context, a form id and a UTF-8 form text of at most 1,048,576 bytes,
 * whose length prefix must match the rest of the payload.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public record ServerSettingsFormMessage(int context, int formId, String form) {
    public static final String CHANNEL = "viabedrock:server_settings_v1";
    public static final String REQUEST_IDENTIFIER = "viabedrock:server_settings";
    public static final String RESPONSE_PREFIX = REQUEST_IDENTIFIER + "/";
    private static final int FORMAT = 1;

    public static final Type<ServerSettingsFormMessage> TYPE = new Type<>(ServerSettingsFormMessage.class) {
        @Override
        public ServerSettingsFormMessage read(final ByteBuf buffer) {
            // The payload size is capped before any parsing, and both header VarInts must equal
            // what write puts first: FORMAT, then 2225.
            if (buffer.readableBytes() > 1_048_608 || Types.VAR_INT.readPrimitive(buffer) != FORMAT || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported server settings form message");
            }
            final int context = Types.VAR_INT.readPrimitive(buffer);
            final int id = Types.VAR_INT.readPrimitive(buffer);
            final int length = Types.VAR_INT.readPrimitive(buffer);
            // The text must fill the remaining bytes exactly, so trailing data or a short payload
            // fails.
            if (length < 0 || length > 1_048_576 || length != buffer.readableBytes()) {
                throw new IllegalArgumentException("Invalid server settings form length");
            }
            // A negative context decoded here still fails in the constructor.
            return new ServerSettingsFormMessage(context, id, buffer.readCharSequence(length, StandardCharsets.UTF_8).toString());
        }

        @Override
        public void write(final ByteBuf buffer, final ServerSettingsFormMessage value) {
            final byte[] bytes = value.form.getBytes(StandardCharsets.UTF_8);
            // This limit is on UTF-8 bytes, which can exceed the char count the constructor
            // checks; 1,048,576 'é' characters pass the constructor but encode to twice that many
            // bytes.
            if (bytes.length > 1_048_576) {
                throw new IllegalArgumentException("Server settings form exceeds the payload limit");
            }
            Types.VAR_INT.writePrimitive(buffer, FORMAT);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, value.context);
            Types.VAR_INT.writePrimitive(buffer, value.formId);
            Types.VAR_INT.writePrimitive(buffer, bytes.length);
            buffer.writeBytes(bytes);
        }
    };

    public ServerSettingsFormMessage {
        // Read results and direct callers both pass through this check.
        if (context < 0 || form == null || form.length() > 1_048_576) {
            throw new IllegalArgumentException("Invalid server settings form");
        }
    }
}
