package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * The client's prediction for the item use with the given sequence: whether it consumed the held
 * item. Sent by the client on CHANNEL.
 */
public record ItemUsePrediction(int sequence, boolean consumed) {

    public static final String CHANNEL = "viabedrock:item_use_prediction";
    public static final Type<ItemUsePrediction> TYPE = new Type<>(ItemUsePrediction.class) {
        @Override
        public ItemUsePrediction read(final ByteBuf buffer) {
            return new ItemUsePrediction(Types.VAR_INT.readPrimitive(buffer), buffer.readBoolean());
        }

        @Override
        public void write(final ByteBuf buffer, final ItemUsePrediction value) {
            Types.VAR_INT.writePrimitive(buffer, value.sequence);
            buffer.writeBoolean(value.consumed);
        }
    };

}
