/*
 * Converts a Bedrock packet that seats an entity on a block into Java position updates. The
 * handler reads the entity's unique id and optional seat data, moves the tracked entity through
 * seat, then either rewrites the packet as a player position for the client's own player or fills
 * an entity position sync followed by head rotation and zero motion packets. seat combines the
 * position and rotation helpers.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.java.Relative;
import net.draberia.viabedrock.protocol.model.PassengerOfBlocks;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public final class PassengerOfBlockPackets {

    /**
     * Interpolation step count written into the position sync sent for entities other than the
     * client's own player.
     */
    private static final int INTERPOLATION_STEP_TICKS = 3;

    private PassengerOfBlockPackets() {
    }

    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.SET_PASSENGER_OF_BLOCK, ClientboundPackets26_3.ENTITY_POSITION_SYNC, wrapper -> {
            final EntityTracker entityTracker = wrapper.user().get(EntityTracker.class);

            final long entityId = wrapper.read(BedrockTypes.VAR_LONG);
            final PassengerOfBlocks passengerOfBlocks = wrapper.read(BedrockTypes.OPTIONAL_PASSENGER_OF_BLOCKS);
            final Entity entity = entityTracker.getEntityByUid(entityId);
            // Without seat data or a known entity there is nothing to move, so the packet is
            // dropped rather than sent half written.
            if (passengerOfBlocks == null || entity == null) {
                wrapper.cancel();
                return;
            }

            // Seating runs before either branch so both the player position packet and the sync
            // read the updated position and rotation.
            seat(entity, passengerOfBlocks);

            // The client's own player gets an absolute player position packet, built by the player
            // object, instead of an entity sync.
            if (entity == entityTracker.getClientPlayer()) {
                wrapper.setPacketType(ClientboundPackets26_3.PLAYER_POSITION);
                entityTracker.getClientPlayer().writePlayerPositionPacketToClient(wrapper, Relative.NONE, true);
                return;
            }

            entity.clearSpatialInterpolation();

            final Position3f javaPosition = entity.javaPosition();
            wrapper.write(Types.VAR_INT, entity.javaId());
            wrapper.write(Types.VAR_INT, 1);
            wrapper.write(Types.VAR_INT, 1);
            wrapper.write(Types.DOUBLE, (double) javaPosition.x());
            wrapper.write(Types.DOUBLE, (double) javaPosition.y());
            wrapper.write(Types.DOUBLE, (double) javaPosition.z());
            wrapper.write(Types.VAR_INT, INTERPOLATION_STEP_TICKS);
            // The y component of the Java rotation is written before the x component.
            wrapper.write(Types.FLOAT, entity.javaRotation().y());
            wrapper.write(Types.FLOAT, entity.javaRotation().x());
            wrapper.write(Types.BOOLEAN, entity.isOnGround());

            PacketFactory.sendJavaRotateHead(wrapper.user(), entity);
            // A zero motion follows the sync so the entity holds still on its seat.
            PacketFactory.sendJavaEntityMotion(wrapper.user(), entity, Position3f.ZERO);
        });
    }

    public static void seat(final Entity entity, final PassengerOfBlocks passengerOfBlocks) {
        entity.setRotation(rotation(entity.rotation(), passengerOfBlocks));
        entity.setPosition(position(passengerOfBlocks));
    }

    /**
     * Adds the offset to the block position per axis; position (10, 64, 5) with offset (0.5, 0.6,
     * 0.5) gives (10.5, 64.6, 5.5).
     */
    public static Position3f position(final PassengerOfBlocks passengerOfBlocks) {
        return new Position3f(
            passengerOfBlocks.position().x() + passengerOfBlocks.offset().x(),
            passengerOfBlocks.position().y() + passengerOfBlocks.offset().y(),
            passengerOfBlocks.position().z() + passengerOfBlocks.offset().z()
        );
    }

    /**
     * Keeps the current x component, or 0 when no rotation is known, and puts the seat rotation in
     * both y and z; current (30, 90, 90) with seat rotation 45 gives (30, 45, 45).
     */
    public static Position3f rotation(final Position3f current, final PassengerOfBlocks passengerOfBlocks) {
        return new Position3f(
            current == null ? 0F : current.x(),
            passengerOfBlocks.rotation(),
            passengerOfBlocks.rotation()
        );
    }

}
