/*
 * Encodes NPC dialogue or editor input for a UI context; both channels share one layout. The
 * layout is a VarInt version that must be 1, the context, the response identifier, a presence
 * boolean, and the inputs text only when that boolean is true. The inputs may be up to 1024 * 1024
 * long, while the response identifier uses the default string type.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.StringType;

import io.netty.buffer.ByteBuf;

/**
 * An NPC dialogue (CHANNEL) or NPC editor (EDITOR_CHANNEL) scene input for the UI program of
 * context. Null inputs close the scene that answers on responseIdentifier.
 */
public record NativeNpcDialogueMessage(int context, String responseIdentifier, String inputs) {

    public static final String CHANNEL = "viabedrock:native_npc_dialogue_v1";
    public static final String EDITOR_CHANNEL = "viabedrock:native_npc_editor_v1";
    private static final StringType INPUTS = new StringType(1024 * 1024);

    public static final Type<NativeNpcDialogueMessage> TYPE = new Type<>(NativeNpcDialogueMessage.class) {
        @Override
        public NativeNpcDialogueMessage read(final ByteBuf buffer) {
            if (Types.VAR_INT.readPrimitive(buffer) != 1) throw new IllegalArgumentException("Unsupported native NPC dialogue");
            final int context = Types.VAR_INT.readPrimitive(buffer);
            final String response = Types.STRING.read(buffer);
            // The boolean tells whether inputs follow. False decodes to null inputs, the state
            // that closes the scene, and then no further bytes may follow.
            final NativeNpcDialogueMessage value = new NativeNpcDialogueMessage(context, response, buffer.readBoolean() ? INPUTS.read(buffer) : null);
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected native NPC dialogue fields");
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeNpcDialogueMessage value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, value.context);
            Types.STRING.write(buffer, value.responseIdentifier);
            buffer.writeBoolean(value.inputs != null);
            if (value.inputs != null) INPUTS.write(buffer, value.inputs);
        }
    };

    public NativeNpcDialogueMessage {
        // inputs may be null but responseIdentifier may not, because write sends it
        // unconditionally.
        if (context < 0 || responseIdentifier == null) throw new IllegalArgumentException("Invalid native NPC dialogue");
    }
}
