/*
 * Static helpers that write packets field by field in the order the Bedrock and Java layouts
 * expect, then send them. Player actions and dismounts go to the server, and the passenger list
 * goes to the Java client. Each method builds and sends one packet and keeps no state.
 */
package net.draberia.viabedrock.protocol;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v1_21_9to1_21_11.packet.ClientboundPackets1_21_11;

import java.util.List;

import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InteractPacketPayload_Action;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.PlayerActionType;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Builds Bedrock player action and dismount packets and Java passenger packets.
 */
public final class PlayerActionPacketFactory {

    /**
     * Fields go in this order: entity id, the action type's numeric value, block position, result
     * position, data. Reordering them would shift every later field.
     */
    public static void sendBedrockPlayerAction(final UserConnection user, final long entityId, final PlayerActionType actionType, final BlockPosition position, final BlockPosition resultPosition, final int data) {
        final PacketWrapper startItemUseOn = PacketWrapper.create(ServerboundBedrockPackets.PLAYER_ACTION, user);
        startItemUseOn.write(BedrockTypes.UNSIGNED_VAR_LONG, entityId);
        startItemUseOn.write(BedrockTypes.VAR_INT, actionType.getValue());
        startItemUseOn.write(BedrockTypes.BLOCK_POSITION, position);
        startItemUseOn.write(BedrockTypes.BLOCK_POSITION, resultPosition);
        startItemUseOn.write(BedrockTypes.VAR_INT, data);
        startItemUseOn.sendToServer(BedrockProtocol.class);
    }

    /**
     * Sends a Bedrock "stop riding" (dismount) interact packet for the given runtime entity id.
     */
    public static void sendBedrockDismount(final UserConnection user, final long entityRuntimeId, final Position3f position) {
        final PacketWrapper dismountPacket = PacketWrapper.create(ServerboundBedrockPackets.INTERACT, user);
        // The action value is cast to a short because the unsigned byte type is written from a
        // short.
        dismountPacket.write(Types.UNSIGNED_BYTE, (short) InteractPacketPayload_Action.StopRiding.getValue()); // action
        dismountPacket.write(BedrockTypes.UNSIGNED_VAR_LONG, entityRuntimeId); // target runtime id
        dismountPacket.write(BedrockTypes.OPTIONAL_POSITION_3F, position);
        dismountPacket.sendToServer(BedrockProtocol.class);
    }

    /**
     * Re-sends Java's SET_PASSENGERS for the vehicle so the client's rider list matches tracked passengers.
     */
    public static void sendJavaSetPassengers(final UserConnection user, final Entity vehicle) {
        final EntityTracker entityTracker = user.get(EntityTracker.class);
        // The list comes from the tracker, so the riders sent follow the tracker's current list
        // and its order.
        final List<Entity> passengers = entityTracker.getTrackedPassengers(vehicle);
        final PacketWrapper setPassengersPacket = PacketWrapper.create(ClientboundPackets1_21_11.SET_PASSENGERS, user);
        setPassengersPacket.write(Types.VAR_INT, vehicle.javaId()); // vehicle id
        // An empty list writes a count of zero and no ids.
        setPassengersPacket.write(Types.VAR_INT, passengers.size()); // passenger count
        for (final Entity passenger : passengers) {
            setPassengersPacket.write(Types.VAR_INT, passenger.javaId());
        }
        // send goes toward the Java client, unlike the sendToServer calls above.
        setPassengersPacket.send(BedrockProtocol.class);
    }

    /**
     * Private constructor, since the class offers only static methods.
     */
    private PlayerActionPacketFactory() {
    }

}
