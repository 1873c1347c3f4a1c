/*
 * Builds one packet at a time and sends it right away, either to the Java client or to the Bedrock
 * server. Each method creates a wrapper for a fixed packet type, writes its fields in the order
 * that packet's layout needs, and sends it with BedrockProtocol as the sending protocol. The
 * methods share no state, so they can be called in any order.
 */
package net.draberia.viabedrock.api.util;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.Particle;
import com.viaversion.viaversion.api.minecraft.Vector3d;
import com.viaversion.viaversion.api.minecraft.blockentity.BlockEntity;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.data.enums.java.EntityEvent;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Builds and sends the packets that several parts of the translation send alike.
 */
public final class PacketFactory {

    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private PacketFactory() {
    }

    /**
     * Sends a block entity's data to the Java client.
     */
    public static void sendJavaBlockEntityData(final UserConnection user, final BlockPosition position, final BlockEntity blockEntity) {
        final PacketWrapper blockEntityData = PacketWrapper.create(ClientboundPackets26_3.BLOCK_ENTITY_DATA, user);
        blockEntityData.write(Types.BLOCK_POSITION1_14, position);
        // The block entity supplies both the Java type id and the NBT, so the caller must have
        // converted it to Java form first.
        blockEntityData.write(Types.VAR_INT, blockEntity.typeId());
        blockEntityData.write(Types.COMPOUND_TAG, blockEntity.tag());
        blockEntityData.send(BedrockProtocol.class);
    }

    /**
     * Turns the entity's head to its head yaw.
     */
    public static void sendJavaRotateHead(final UserConnection user, final Entity entity) {
        final PacketWrapper rotateHead = PacketWrapper.create(ClientboundPackets26_3.ROTATE_HEAD, user);
        rotateHead.write(Types.VAR_INT, entity.javaId());
        // Turns yaw degrees into a byte of 256 steps per turn. For example, 90 degrees gives 90 *
        // 256 / 360 = 64, and 270 degrees gives 192, which the narrowing cast stores as -64. The
        // protocol reads the byte as the same angle.
        rotateHead.write(Types.BYTE, (byte) (entity.javaRotation().z() * 256F / 360F));
        rotateHead.send(BedrockProtocol.class);
    }

    /**
     * Sets the entity's motion, in blocks per tick on both sides.
     */
    public static void sendJavaEntityMotion(final UserConnection user, final Entity entity, final Position3f motion) {
        final PacketWrapper entityMotion = PacketWrapper.create(ClientboundPackets26_3.SET_ENTITY_MOTION, user);
        entityMotion.write(Types.VAR_INT, entity.javaId());
        // The float motion is only widened to doubles, not scaled, because both sides already
        // measure it in blocks per tick.
        entityMotion.write(Types.LOW_PRECISION_VECTOR, new Vector3d(motion.x(), motion.y(), motion.z()));
        entityMotion.send(BedrockProtocol.class);
    }

    /**
     * One particle at the position, with no spread or speed, seen only near it.
     */
    public static void sendJavaParticle(final UserConnection user, final Position3f position, final Particle particle) {
        final PacketWrapper particles = PacketWrapper.create(ClientboundPackets26_3.LEVEL_PARTICLES, user);
        particles.write(Types.BOOLEAN, false); // override limiter
        particles.write(Types.BOOLEAN, false); // always show
        particles.write(Types.DOUBLE, (double) position.x());
        particles.write(Types.DOUBLE, (double) position.y());
        particles.write(Types.DOUBLE, (double) position.z());
        for (int i = 0; i < 4; i++) particles.write(Types.FLOAT, 0F); // spread and speed
        // The particle count is one, so only one particle appears at the position.
        particles.write(Types.INT, 1);
        particles.write(Types.VAR_INT, particle.id());
        // The arguments' layout depends on the particle type, so the particle writes them into a
        // scratch buffer. Those bytes are then appended raw as the rest of the packet.
        final ByteBuf arguments = Unpooled.buffer();
        particle.writeArguments(arguments);
        particles.write(Types.REMAINING_BYTES, ByteBufUtil.getBytes(arguments));
        particles.send(BedrockProtocol.class);
    }

    public static void sendJavaEntityEvent(final UserConnection user, final Entity entity, final EntityEvent event) {
        final PacketWrapper entityEvent = PacketWrapper.create(ClientboundPackets26_3.ENTITY_EVENT, user);
        // The entity id is a plain INT here, not a VAR_INT as in the other entity packets, and the
        // event value is narrowed to one byte.
        entityEvent.write(Types.INT, entity.javaId());
        entityEvent.write(Types.BYTE, (byte) event.getValue());
        entityEvent.send(BedrockProtocol.class);
    }

    /**
     * Tells the server that the client closed a container.
     */
    public static void sendBedrockContainerClose(final UserConnection user, final byte containerId, final ContainerType containerType) {
        final PacketWrapper containerClose = PacketWrapper.create(ServerboundBedrockPackets.CONTAINER_CLOSE, user);
        containerClose.write(Types.BYTE, containerId);
        // The container type's value is narrowed to one byte.
        containerClose.write(Types.BYTE, (byte) containerType.getValue());
        containerClose.write(Types.BOOLEAN, false); // server initiated
        containerClose.sendToServer(BedrockProtocol.class);
    }

    /**
     * Sends a container's items, in Java slot order, and the item on the cursor to the Java client.
     */
    public static void sendJavaContainerSetContent(final UserConnection user, final Container container) {
        final ItemRewriter items = user.get(ItemRewriter.class);
        final BedrockItem[] contents = container.javaItems();
        final PacketWrapper setContent = PacketWrapper.create(ClientboundPackets26_3.CONTAINER_SET_CONTENT, user);
        // The container id is held as a signed byte, so it is widened as unsigned. For example, a
        // stored -1 is sent as 255, not as a negative var-int.
        setContent.write(Types.VAR_INT, Byte.toUnsignedInt(container.javaContainerId()));
        setContent.write(Types.VAR_INT, 0); // state id
        // The slot count comes first and must match the number of item writes that follow.
        setContent.write(Types.VAR_INT, contents.length);
        for (BedrockItem item : contents) {
            setContent.write(VersionedTypes.V26_3.item, items.javaItem(item));
        }
        // The extra trailing item is the one on the cursor, read from slot 0 of the HUD container,
        // not from the container being sent.
        setContent.write(VersionedTypes.V26_3.item, items.javaItem(user.get(InventoryTracker.class).getHudContainer().getItem(0)));
        setContent.send(BedrockProtocol.class);
    }

    /**
     * Sends item stack requests to the server, in order.
     */
    public static void sendBedrockInventoryRequest(final UserConnection user, final ItemStackRequestInfo[] requests) {
        // The requests are encoded into a scratch buffer: a count as an unsigned var-int, then
        // each request in array order. An empty array sends only a count of 0.
        final ByteBuf data = Unpooled.buffer();
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, requests.length);
        for (ItemStackRequestInfo request : requests) {
            request.write(data);
        }
        final PacketWrapper request = PacketWrapper.create(ServerboundBedrockPackets.ITEM_STACK_REQUEST, user);
        // The encoded bytes are copied out and written as the whole packet body, so the body holds
        // exactly the count and the requests.
        final byte[] bytes = new byte[data.readableBytes()];
        data.readBytes(bytes);
        request.write(Types.REMAINING_BYTES, bytes);
        request.sendToServer(BedrockProtocol.class);
    }

}
