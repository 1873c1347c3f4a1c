/*
 * Serializes one item stack request in wire order: the request id, a counted list of actions each
 * prefixed by its type byte, a counted list of filter strings, then the text origin as a
 * little-endian int.
 */
package net.draberia.viabedrock.protocol.model.inventory;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.TextProcessingEventOrigin;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * One item stack request: its id, its actions in order, the texts they use and where those texts
 * come from.
 */
public record ItemStackRequestInfo(int requestId, List<ItemStackRequestAction> actions, List<String> filterStrings, TextProcessingEventOrigin textProcessingEventOrigin) {

    public void write(final ByteBuf buffer) {
        BedrockTypes.VAR_INT.write(buffer, this.requestId);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, this.actions.size());
        for (ItemStackRequestAction action : this.actions) {
            // The type byte goes before each action's own fields, so a reader can tell which
            // action layout follows.
            buffer.writeByte(action.type());
            action.write(buffer);
        }
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, this.filterStrings.size());
        for (String text : this.filterStrings) {
            BedrockTypes.STRING.write(buffer, text);
        }
        buffer.writeIntLE(this.textProcessingEventOrigin.getValue());
    }

}
