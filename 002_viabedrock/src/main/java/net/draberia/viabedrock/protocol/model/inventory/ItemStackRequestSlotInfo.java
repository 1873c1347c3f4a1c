package net.draberia.viabedrock.protocol.model.inventory;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * A slot named in an item stack request: container, slot, and the network id of the stack the
 * client believes is there (0 for an empty slot).
 */
public record ItemStackRequestSlotInfo(FullContainerName containerName, byte slot, int netId) {

    void write(final ByteBuf buffer) {
        buffer.writeByte(this.containerName.container().getValue());
        buffer.writeBoolean(this.containerName.dynamicId() != null);
        if (this.containerName.dynamicId() != null) {
            buffer.writeIntLE(this.containerName.dynamicId());
        }
        buffer.writeByte(this.slot);
        BedrockTypes.VAR_INT.write(buffer, this.netId);
    }

}
