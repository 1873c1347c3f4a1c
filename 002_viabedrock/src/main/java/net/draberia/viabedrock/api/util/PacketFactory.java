package net.draberia.viabedrock.api.util;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.blockentity.BlockEntity;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;

/**
 * Builds and sends the packets that several parts of the translation send alike.
 */
public final class PacketFactory {

    private PacketFactory() {
    }

    /**
     * Sends a block entity's data to the Java client.
     */
    public static void sendJavaBlockEntityData(final UserConnection user, final BlockPosition position, final BlockEntity blockEntity) {
        final PacketWrapper blockEntityData = PacketWrapper.create(ClientboundPackets26_3.BLOCK_ENTITY_DATA, user);
        blockEntityData.write(Types.BLOCK_POSITION1_14, position);
        blockEntityData.write(Types.VAR_INT, blockEntity.typeId());
        blockEntityData.write(Types.COMPOUND_TAG, blockEntity.tag());
        blockEntityData.send(BedrockProtocol.class);
    }

    /**
     * Tells the server that the client closed a container.
     */
    public static void sendBedrockContainerClose(final UserConnection user, final byte containerId, final ContainerType containerType) {
        final PacketWrapper containerClose = PacketWrapper.create(ServerboundBedrockPackets.CONTAINER_CLOSE, user);
        containerClose.write(Types.BYTE, containerId);
        containerClose.write(Types.BYTE, (byte) containerType.getValue());
        containerClose.write(Types.BOOLEAN, false); // server initiated
        containerClose.sendToServer(BedrockProtocol.class);
    }

}
