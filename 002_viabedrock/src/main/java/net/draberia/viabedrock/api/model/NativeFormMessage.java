/*
 * Encodes a Bedrock form's JSON text for a UI context. The layout is a leading VarInt version that
 * must be 1, the context and form id as VarInts, then the JSON. A read throws on another version,
 * on leftover bytes, or when the compact constructor rejects the values.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.StringType;

import io.netty.buffer.ByteBuf;

/**
 * A Bedrock modal form (its JSON) for the client to draw with the UI program of context. The client
 * answers on viabedrock:form/formId.
 */
public record NativeFormMessage(int context, int formId, String form) {

    public static final String CHANNEL = "viabedrock:native_form_v1";
    /**
     * A separate string type so that the form JSON may be up to 1024 * 1024 long; both read and
     * write use it.
     */
    private static final StringType FORM = new StringType(1024 * 1024);

    public static final Type<NativeFormMessage> TYPE = new Type<>(NativeFormMessage.class) {
        @Override
        public NativeFormMessage read(final ByteBuf buffer) {
            if (Types.VAR_INT.readPrimitive(buffer) != 1) throw new IllegalArgumentException("Unsupported native form message");
            final NativeFormMessage value = new NativeFormMessage(Types.VAR_INT.readPrimitive(buffer), Types.VAR_INT.readPrimitive(buffer), FORM.read(buffer));
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected native form fields");
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeFormMessage value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, value.context);
            Types.VAR_INT.writePrimitive(buffer, value.formId);
            FORM.write(buffer, value.form);
        }
    };

    public NativeFormMessage {
        // This check runs on every construction, including inside read, so a negative context from
        // the wire fails here. formId has no range check.
        if (context < 0 || form == null) throw new IllegalArgumentException("Invalid native form");
    }
}
