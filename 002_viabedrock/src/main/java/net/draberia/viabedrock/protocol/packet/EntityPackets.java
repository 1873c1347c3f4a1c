/*
 * Turns the Bedrock server's actor packets into Java entity packets for one connection, and turns
 * two kinds of native client report back into Bedrock packets for the server. Each handler reads
 * its Bedrock packet field by field and looks the actor up in the connection's EntityTracker by
 * runtime id or unique id. It then either rewrites the wrapper into the Java packet or cancels it
 * and sends its own packets. Spawning and moving go through spawn and move, which send the Java
 * packet at once so that entity data, head rotation, picking proxies, native-channel messages,
 * waypoints and reference updates arrive after it. Riders, hand shields, stored actor data and
 * picking proxies are kept on the tracked entities, so later packets read what earlier ones
 * stored. handleNativeAttack and handleHoveredActor send an INVENTORY_TRANSACTION or INTERACT
 * packet to the server only for an entity the tracker knows by its Java id.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.Vector3d;
import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.libs.fastutil.ints.Int2IntOpenHashMap;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectOpenHashMap;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.draberia.viabedrock.api.model.ActorSpatialCommand;
import net.draberia.viabedrock.api.model.HoveredActor;
import net.draberia.viabedrock.api.model.LastDeathLocation;
import net.draberia.viabedrock.api.model.LocatorBarWaypoint;
import net.draberia.viabedrock.api.model.NativeActorAttack;
import net.draberia.viabedrock.api.model.NativeActorBoundsMessage;
import net.draberia.viabedrock.api.model.NativeActorHitboxes;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.NativeActorPickingMessage;
import net.draberia.viabedrock.api.model.NativeAnimationMessage;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.model.entity.AbstractHorseEntity;
import net.draberia.viabedrock.api.model.entity.ArmadilloEntity;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.model.entity.CustomEntity;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.api.model.entity.LivingEntity;
import net.draberia.viabedrock.api.model.entity.MobEntity;
import net.draberia.viabedrock.api.model.entity.VehicleDismount;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.PlayerActionPacketFactory;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InteractPacketPayload_Action;
import net.draberia.viabedrock.protocol.data.enums.java.Relative;
import net.draberia.viabedrock.protocol.data.enums.java.generated.EquipmentSlot;
import net.draberia.viabedrock.protocol.model.EntityProperties;
import net.draberia.viabedrock.protocol.model.LocatorBarUpdate;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.rewriter.EntityMetadataRewriter;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.rewriter.item.BedrockItemCodec;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;
import net.draberia.viabedrock.protocol.storage.EntityPropertyTracker;
import net.draberia.viabedrock.protocol.storage.EntityReferenceTracker;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.PlayerWaypointTracker;
import net.draberia.viabedrock.protocol.storage.VehiclePredictionStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import net.draberia.viabedrock.protocol.types.entitydata.EntityDataTypesBedrock;

/**
 * Adds, removes and updates the Java entities that show the server's actors.
 */
public final class EntityPackets {

    /**
     * The Bedrock actor types whose Java type has another name.
     */
    private static final Map<String, EntityTypes26_3> RENAMED_TYPES = Map.of(
        "minecraft:ender_crystal", EntityTypes26_3.END_CRYSTAL,
        "minecraft:eye_of_ender_signal", EntityTypes26_3.EYE_OF_ENDER,
        "minecraft:fireworks_rocket", EntityTypes26_3.FIREWORK_ROCKET,
        "minecraft:xp_orb", EntityTypes26_3.EXPERIENCE_ORB
    );
    /**
     * Written by handleNativeAttack as the transaction type and as the action of that transaction.
     */
    private static final int USE_ITEM_ON_ENTITY = 3;
    private static final int ATTACK = 1;
    /**
     * Bits of MOVE_ACTOR_ABSOLUTE's flags byte.
     */
    private static final int ON_GROUND = 0x01;
    private static final int TELEPORT = 0x02;
    /**
     * The MOVE_PLAYER mode that is passed on as a teleport and that is followed by two extra int
     * fields in the packet.
     */
    private static final int MOVE_MODE_TELEPORT = 2;
    /**
     * Bits of MOVE_ACTOR_DELTA's header. They sit above the six low bits that mark which values
     * follow.
     */
    private static final int DELTA_ON_GROUND = 0x40;
    private static final int DELTA_TELEPORT = 0x80;
    /**
     * Interpolation steps that writePositionSync gives a move that is not a teleport. A teleport
     * gets 1.
     */
    private static final int INTERPOLATION_STEP_TICKS = 3;
    /**
     * Operation codes of PLAYER_UPDATE_ENTITY_OVERRIDES. Any other code is ignored.
     */
    private static final int OVERRIDES_CLEAR_ALL = 0;
    private static final int OVERRIDE_REMOVE = 1;
    private static final int OVERRIDE_SET_INT = 2;
    private static final int OVERRIDE_SET_FLOAT = 3;
    /**
     * Link types as read by readLink. They are long so they compare directly with the link array's
     * third element.
     */
    private static final long REMOVE = 0;
    private static final long RIDER = 1;
    private static final long PASSENGER = 2;
    /**
     * Container ids that sendEquipment tells apart. Only CONTAINER_OFFHAND selects the offhand
     * slot, and any other id means the main hand.
     */
    private static final int CONTAINER_INVENTORY = 0;
    private static final int CONTAINER_OFFHAND = 119;
    /**
     * Used by dismount when the player's bounding box has no width or height of its own.
     */
    private static final float PLAYER_WIDTH = 0.6F;
    private static final float PLAYER_HEIGHT = 1.8F;
    /**
     * The box the dismount search is given for any block whose Java state is not 0.
     */
    private static final float[] FULL_BLOCK = {0F, 0F, 0F, 1F, 1F, 1F};

    /**
     * Only static handlers, so no instance is made.
     */
    private EntityPackets() {
    }

    /**
     * Registers each clientbound handler on the protocol. Handlers mapped to null only cancel
     * their wrapper and send whatever packets they build themselves.
     */
    public static void register(final BedrockProtocol protocol) {
        // Every field is read in order even when it is dropped, because the data, properties and
        // links can only be reached by reading past the ones before them.
        protocol.registerClientbound(ClientboundBedrockPackets.ADD_ACTOR, ClientboundPackets26_3.ADD_ENTITY, wrapper -> {
            final EntityTracker entityTracker = wrapper.user().get(EntityTracker.class);
            final long uniqueId = wrapper.read(BedrockTypes.VAR_LONG);
            final long runtimeId = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
            final String type = wrapper.read(BedrockTypes.STRING);
            final Position3f position = wrapper.read(BedrockTypes.POSITION_3F);
            final Position3f motion = wrapper.read(BedrockTypes.POSITION_3F);
            final float pitch = wrapper.read(BedrockTypes.FLOAT_LE);
            final float yaw = wrapper.read(BedrockTypes.FLOAT_LE);
            final float headYaw = wrapper.read(BedrockTypes.FLOAT_LE);
            wrapper.read(BedrockTypes.FLOAT_LE); // body yaw
            // Attributes are skipped: each is a name and three floats, and none is kept.
            final int attributes = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            for (int i = 0; i < attributes; i++) {
                wrapper.read(BedrockTypes.STRING); // name
                wrapper.read(BedrockTypes.FLOAT_LE); // min
                wrapper.read(BedrockTypes.FLOAT_LE); // current
                wrapper.read(BedrockTypes.FLOAT_LE); // max
            }
            final EntityData[] entityData = readEntityData(wrapper);
            final EntityProperties properties = readProperties(wrapper);
            // Links are only read here. They are applied after the actor is tracked and spawned.
            final long[][] links = new long[wrapper.read(BedrockTypes.UNSIGNED_VAR_INT)][];
            for (int i = 0; i < links.length; i++) {
                links[i] = readLink(wrapper);
            }

            // For example "minecraft:xp_orb" gives EXPERIENCE_ORB, and "custom:thing" gives null
            // and so an INTERACTION entity.
            final EntityTypes26_3 mapped = javaType(type);
            // An actor without a Java counterpart stands as an interaction entity of its bounding box's size.
            final EntityTypes26_3 javaType = mapped == null ? EntityTypes26_3.INTERACTION : mapped;
            // The actor is added to the tracker before it is linked, because link looks up both
            // vehicle and rider by unique id in the tracker.
            final Entity entity = entityTracker.addEntity(create(wrapper.user(), uniqueId, runtimeId, type, entityTracker.getNextJavaEntityId(), javaType));
            spawn(wrapper, entity, position, motion, new Position3f(pitch, yaw, headYaw), entityData, properties);
            // Each link is applied after the spawn, so its SET_PASSENGERS refers to an entity the
            // client already has.
            for (final long[] link : links) {
                link(wrapper.user(), link);
            }
        });

        // Another player: the UUID it is listed under, with the item in its hand. Its unique id
        // comes with its abilities.
        protocol.registerClientbound(ClientboundBedrockPackets.ADD_PLAYER, ClientboundPackets26_3.ADD_ENTITY, wrapper -> {
            final EntityTracker entityTracker = wrapper.user().get(EntityTracker.class);
            final UUID uuid = wrapper.read(BedrockTypes.UUID);
            wrapper.read(BedrockTypes.STRING); // name
            final long runtimeId = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
            wrapper.read(BedrockTypes.STRING); // platform chat id
            final Position3f position = wrapper.read(BedrockTypes.POSITION_3F);
            final Position3f motion = wrapper.read(BedrockTypes.POSITION_3F);
            // The three floats are pitch, yaw and head yaw, held as x, y and z, which is the order
            // spawn writes them as angle bytes.
            final Position3f rotation = new Position3f(wrapper.read(BedrockTypes.FLOAT_LE), wrapper.read(BedrockTypes.FLOAT_LE), wrapper.read(BedrockTypes.FLOAT_LE));
            // The held item comes in the older stack layout, unlike MOB_EQUIPMENT's.
            final BedrockItem held = readItem(wrapper, false);
            wrapper.read(BedrockTypes.VAR_INT); // game type
            final EntityData[] entityData = readEntityData(wrapper);
            final EntityProperties properties = readProperties(wrapper);
            // The unique id is only reached after the data and the properties, so the entity
            // cannot be created before this point.
            final long uniqueId = wrapper.read(BedrockTypes.LONG_LE);
            wrapper.read(Types.BYTE); // player permissions
            wrapper.read(Types.BYTE); // command permissions
            // Each ability layer is a fixed run of a short, two ints and three floats, all
            // skipped.
            for (int i = 0, layers = wrapper.read(Types.UNSIGNED_BYTE); i < layers; i++) {
                wrapper.read(BedrockTypes.SHORT_LE); // layer
                wrapper.read(BedrockTypes.INT_LE); // declared abilities
                wrapper.read(BedrockTypes.INT_LE); // ability values
                wrapper.read(BedrockTypes.FLOAT_LE); // fly speed
                wrapper.read(BedrockTypes.FLOAT_LE); // vertical fly speed
                wrapper.read(BedrockTypes.FLOAT_LE); // walk speed
            }
            final long[][] links = new long[wrapper.read(BedrockTypes.UNSIGNED_VAR_INT)][];
            for (int i = 0; i < links.length; i++) {
                links[i] = readLink(wrapper);
            }
            wrapper.read(BedrockTypes.STRING); // device id
            wrapper.read(BedrockTypes.INT_LE); // build platform

            // Unlike ADD_ACTOR, the player keeps the UUID from the packet rather than a random
            // one, and is always a LivingEntity of the PLAYER type.
            final Entity player = entityTracker.addEntity(new LivingEntity(wrapper.user(), uniqueId, runtimeId, "minecraft:player", entityTracker.getNextJavaEntityId(), uuid, EntityTypes26_3.PLAYER));
            spawn(wrapper, player, position, motion, rotation, entityData, properties);
            // Sent after spawn so the client already knows the entity. CONTAINER_INVENTORY selects
            // the main hand.
            sendEquipment(wrapper.user(), player, held, CONTAINER_INVENTORY);
            for (final long[] link : links) {
                link(wrapper.user(), link);
            }
        });

        // The item in an actor's hand: the main hand from the inventory, else the offhand.
        protocol.registerClientbound(ClientboundBedrockPackets.MOB_EQUIPMENT, null, wrapper -> {
            wrapper.cancel();
            // Looked up by runtime id. The rest of the packet is read even for an unknown actor.
            final Entity entity = wrapper.user().get(EntityTracker.class).getEntityByRid(wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG));
            final BedrockItem item = readItem(wrapper, true);
            wrapper.read(Types.UNSIGNED_BYTE); // slot
            wrapper.read(Types.UNSIGNED_BYTE); // selected slot
            // Only the container id decides the hand. The slot and the selected slot are read
            // past.
            final short containerId = wrapper.read(Types.UNSIGNED_BYTE);
            // The client's own hands are its inventory's.
            if (entity == null || entity == wrapper.user().get(EntityTracker.class).getClientPlayer()) return;
            // Sent as its own SET_EQUIPMENT, since the wrapper is cancelled.
            sendEquipment(wrapper.user(), entity, item, containerId);
        });

        // The armour an actor wears: head, chest, legs, feet and body.
        protocol.registerClientbound(ClientboundBedrockPackets.MOB_ARMOR_EQUIPMENT, null, wrapper -> {
            wrapper.cancel();
            final Entity entity = wrapper.user().get(EntityTracker.class).getEntityByRid(wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG));
            // The items arrive in this slot order, and items[i] is written for slots[i].
            final EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.BODY};
            final BedrockItem[] items = new BedrockItem[slots.length];
            for (int i = 0; i < items.length; i++) {
                items[i] = readItem(wrapper, true);
            }
            // All five stacks are read before this check, so the whole packet is consumed even
            // when nothing is sent.
            if (entity == null || entity == wrapper.user().get(EntityTracker.class).getClientPlayer()) return;
            final ItemRewriter itemRewriter = wrapper.user().get(ItemRewriter.class);
            final PacketWrapper equipment = PacketWrapper.create(ClientboundPackets26_3.SET_EQUIPMENT, wrapper.user());
            equipment.write(Types.VAR_INT, entity.javaId());
            // With five slots, the first four bytes carry 0x80 and BODY's byte has it clear, which
            // ends the list.
            for (int i = 0; i < slots.length; i++) {
                // The top bit of the slot tells that another slot follows.
                equipment.write(Types.BYTE, (byte) (slots[i].ordinal() | (i < slots.length - 1 ? 0x80 : 0)));
                equipment.write(VersionedTypes.V26_3.item, itemRewriter.javaItem(items[i]));
            }
            equipment.send(BedrockProtocol.class);
        });

        // The locator bar's waypoints by group: each update flags the fields it carries, each an
        // optional value, then its action.
        protocol.registerClientbound(ClientboundBedrockPackets.LOCATOR_BAR, null, wrapper -> {
            wrapper.cancel();
            // One update per count. Every optional field is a boolean presence flag followed by
            // its value when the flag is true.
            final LocatorBarUpdate[] updates = new LocatorBarUpdate[wrapper.read(BedrockTypes.UNSIGNED_VAR_INT)];
            for (int i = 0; i < updates.length; i++) {
                final UUID group = wrapper.read(BedrockTypes.UUID);
                final int flags = wrapper.read(BedrockTypes.INT_LE);
                // Null stands for an absent field and is kept apart from false.
                final Boolean visible = wrapper.read(Types.BOOLEAN) ? wrapper.read(Types.BOOLEAN) : null;
                final Position3f position = wrapper.read(BedrockTypes.OPTIONAL_POSITION_3F);
                // The dimension is present only with a position and is read past, so a waypoint
                // keeps only its coordinates.
                if (position != null) wrapper.read(BedrockTypes.VAR_INT); // dimension
                final String texture = wrapper.read(Types.BOOLEAN) ? wrapper.read(BedrockTypes.STRING) : null;
                final LocatorBarWaypoint.IconSize size = wrapper.read(Types.BOOLEAN) ? new LocatorBarWaypoint.IconSize(wrapper.read(BedrockTypes.FLOAT_LE), wrapper.read(BedrockTypes.FLOAT_LE)) : null;
                final Integer color = wrapper.read(Types.BOOLEAN) ? wrapper.read(BedrockTypes.INT_LE) : null;
                final Boolean authority = wrapper.read(Types.BOOLEAN) ? wrapper.read(Types.BOOLEAN) : null;
                final Long actor = wrapper.read(Types.BOOLEAN) ? wrapper.read(BedrockTypes.VAR_LONG) : null;
                // The trailing unsigned byte, read last, is the update's action.
                updates[i] = new LocatorBarUpdate(group, flags, visible, position == null ? null : new LocatorBarWaypoint.WorldPosition(position),
                    texture, size, color, authority, actor, wrapper.read(Types.UNSIGNED_BYTE));
            }
            // The tracker gets the whole batch at once, in the order the updates arrived.
            wrapper.user().get(PlayerWaypointTracker.class).applyLocatorUpdates(updates);
        });

        protocol.registerClientbound(ClientboundBedrockPackets.SET_ACTOR_LINK, null, wrapper -> {
            // The Java client learns the new riders of the vehicle instead.
            wrapper.cancel();
            // Both the immediate and the rider-initiated flags are read past by readLink, so a
            // link here acts the same as one in ADD_ACTOR.
            link(wrapper.user(), readLink(wrapper));
        });

        protocol.registerClientbound(ClientboundBedrockPackets.REMOVE_ACTOR, ClientboundPackets26_3.REMOVE_ENTITIES, wrapper -> {
            final EntityTracker entityTracker = wrapper.user().get(EntityTracker.class);
            // Removal goes by unique id, while most other handlers here look up by runtime id.
            final Entity entity = entityTracker.getEntityByUid(wrapper.read(BedrockTypes.VAR_LONG));
            // The client player is never removed; an unknown actor has nothing to remove.
            if (entity == null || entity == entityTracker.getClientPlayer()) {
                wrapper.cancel();
                return;
            }
            // The entity leaves the tracker, its waypoint and any vehicle prediction before the
            // Java removal is written.
            entityTracker.removeEntity(entity);
            wrapper.user().get(PlayerWaypointTracker.class).remove(entity.javaUuid());
            final VehiclePredictionStorage vehicles = wrapper.user().get(VehiclePredictionStorage.class);
            if (vehicles != null) vehicles.invalidate(entity);
            // The picking proxies leave with their actor.
            final int[] javaIds = new int[1 + entity.pickingProxies().size()];
            // For example, an actor with two proxies gives an array of three ids: the actor's own,
            // then each proxy's in list order.
            javaIds[0] = entity.javaId();
            for (int i = 1; i < javaIds.length; i++) javaIds[i] = entity.pickingProxies().get(i - 1).javaId();
            wrapper.write(Types.VAR_INT_ARRAY_PRIMITIVE, javaIds);
            // Sent now, ahead of the native messages below, and cancelled so the wrapper is not
            // sent a second time when the handler returns.
            wrapper.send(BedrockProtocol.class);
            wrapper.cancel();
            // The native channel is told by UUID and lifetime, so a later actor reusing ids is not
            // confused with this one.
            entityTracker.sendNativeActor(new NativeActorMessage.Remove(entity.javaUuid(), entity.lifetime(), false));
            // A picking removal is sent only when proxies were made, and the proxy list is read
            // before anything clears it.
            if (!entity.pickingProxies().isEmpty()) {
                PlayerPackets.send(wrapper.user(), NativeActorPickingMessage.CHANNEL, NativeActorPickingMessage.TYPE, new NativeActorPickingMessage.Remove(entity.javaUuid(), entity.lifetime()));
            }
            EntityReferenceTracker.sendUpdates(wrapper.user(), entityTracker.references().actorRemoved(entity));
        });

        protocol.registerClientbound(ClientboundBedrockPackets.SET_ACTOR_DATA, ClientboundPackets26_3.SET_ENTITY_DATA, wrapper -> {
            // Data, properties and the tick are all read before the null check, and an unknown
            // actor drops the packet.
            final Entity entity = wrapper.user().get(EntityTracker.class).getEntityByRid(wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG));
            final EntityData[] entityData = readEntityData(wrapper);
            final EntityProperties properties = readProperties(wrapper);
            wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG); // tick
            if (entity == null) {
                wrapper.cancel();
                return;
            }
            // Every value is stored before any is translated, because translations read other
            // values of the same update from the entity.
            store(entity, entityData);
            // Runs after store, so the last death location is built from this update's values
            // merged with earlier ones on the entity.
            if (entity == wrapper.user().get(EntityTracker.class).getClientPlayer()) sendLastDeathLocation(wrapper.user(), entity, entityData);
            final List<EntityData> javaEntityData = new ArrayList<>();
            for (final EntityData data : entityData) {
                final ActorDataIds id = ActorDataIds.getByValue(data.id());
                // Ids that ActorDataIds does not know are stored nowhere and rewritten to nothing.
                if (id != null) EntityMetadataRewriter.rewrite(wrapper.user(), entity, id, data, javaEntityData);
            }
            EntityMetadataRewriter.rewriteProperties(wrapper.user(), entity, properties, javaEntityData);
            // The native state goes out even when no Java data results, since it reflects the
            // stored values rather than the Java list.
            sendNativeState(wrapper.user(), entity, entityData);
            // An update with nothing for Java is cancelled rather than sent as an empty data list.
            if (javaEntityData.isEmpty()) {
                wrapper.cancel();
                return;
            }
            wrapper.write(Types.VAR_INT, entity.javaId());
            wrapper.write(VersionedTypes.V26_3.entityDataList, javaEntityData);
        });

        protocol.registerClientbound(ClientboundBedrockPackets.MOVE_ACTOR_ABSOLUTE, ClientboundPackets26_3.ENTITY_POSITION_SYNC, wrapper -> {
            final EntityTracker entityTracker = wrapper.user().get(EntityTracker.class);
            final Entity entity = entityTracker.getEntityByRid(wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG));
            // Only ON_GROUND and TELEPORT are taken from this byte.
            final byte flags = wrapper.read(Types.BYTE);
            final Position3f position = wrapper.read(BedrockTypes.POSITION_3F);
            // Each angle is one signed byte turned into degrees by byteAngle.
            final float pitch = byteAngle(wrapper.read(Types.BYTE));
            final float yaw = byteAngle(wrapper.read(Types.BYTE));
            final float headYaw = byteAngle(wrapper.read(Types.BYTE));
            if (entity == null) {
                wrapper.cancel();
                return;
            }
            // Position and rotation are absolute here, unlike MOVE_ACTOR_DELTA.
            move(wrapper, entity, position, new Position3f(pitch, yaw, headYaw), (flags & ON_GROUND) != 0, (flags & TELEPORT) != 0);
        });

        // A player the server moves; the client's own player is teleported there, with the
        // correction of that teleport.
        protocol.registerClientbound(ClientboundBedrockPackets.MOVE_PLAYER, ClientboundPackets26_3.ENTITY_POSITION_SYNC, wrapper -> {
            final EntityTracker entityTracker = wrapper.user().get(EntityTracker.class);
            final Entity entity = entityTracker.getEntityByRid(wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG));
            final Position3f position = wrapper.read(BedrockTypes.POSITION_3F);
            final Position3f rotation = new Position3f(wrapper.read(BedrockTypes.FLOAT_LE), wrapper.read(BedrockTypes.FLOAT_LE), wrapper.read(BedrockTypes.FLOAT_LE));
            // Mode MOVE_MODE_TELEPORT adds two int fields after the ridden actor, so the mode has
            // to be checked before the tick can be read.
            final short mode = wrapper.read(Types.UNSIGNED_BYTE);
            final boolean onGround = wrapper.read(Types.BOOLEAN);
            wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG); // ridden actor
            if (mode == MOVE_MODE_TELEPORT) {
                wrapper.read(BedrockTypes.INT_LE); // teleport cause
                wrapper.read(BedrockTypes.INT_LE); // source actor type
            }
            // The tick is read only for the client player's teleport correction.
            final long tick = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
            if (entity == null) {
                wrapper.cancel();
                return;
            }
            // For the client player, move turns the wrapper into PLAYER_POSITION, and the
            // correction follows it.
            move(wrapper, entity, position, rotation, onGround, mode == MOVE_MODE_TELEPORT);
            if (entity == entityTracker.getClientPlayer()) {
                PlayerPackets.sendTeleportCorrection(wrapper.user(), entityTracker.getClientPlayer(), tick, position, onGround);
            }
        });

        protocol.registerClientbound(ClientboundBedrockPackets.MOVE_ACTOR_DELTA, ClientboundPackets26_3.ENTITY_POSITION_SYNC, wrapper -> {
            final Entity entity = wrapper.user().get(EntityTracker.class).getEntityByRid(wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG));
            // The short is masked to 16 bits so the 0x80 and 0x40 tests are not upset by sign
            // extension.
            final int flags = wrapper.read(BedrockTypes.SHORT_LE) & 0xFFFF;
            // Only the changed values are sent, the position as floats and the angles as bytes.
            final Float[] values = new Float[6];
            for (int i = 0; i < values.length; i++) {
                // Bit i marks that slot i follows. For example, flags 0x0043 reads x and y as
                // floats, keeps the previous z and all angles, and sets on ground.
                if ((flags & 1 << i) != 0) values[i] = i < 3 ? wrapper.read(BedrockTypes.FLOAT_LE) : byteAngle(wrapper.read(Types.BYTE));
            }
            // A delta needs a previous position to fill the unchanged values from, so an entity
            // that has none drops the packet.
            if (entity == null || entity.position() == null) {
                wrapper.cancel();
                return;
            }
            final Position3f position = entity.position();
            // Unchanged angles come from javaRotation, while unchanged coordinates come from the
            // Bedrock position.
            final Position3f rotation = entity.javaRotation();
            move(wrapper, entity,
                new Position3f(or(values[0], position.x()), or(values[1], position.y()), or(values[2], position.z())),
                new Position3f(or(values[3], rotation.x()), or(values[4], rotation.y()), or(values[5], rotation.z())),
                (flags & DELTA_ON_GROUND) != 0, (flags & DELTA_TELEPORT) != 0);
        });

        protocol.registerClientbound(ClientboundBedrockPackets.ANIMATE_ENTITY, null, wrapper -> {
            // Only the native channel receives animations. The Java client gets no packet for
            // them.
            wrapper.cancel();
            final String animation = wrapper.read(BedrockTypes.STRING);
            final String nextState = wrapper.read(BedrockTypes.STRING);
            final String stopExpression = wrapper.read(BedrockTypes.STRING);
            wrapper.read(BedrockTypes.INT_LE); // stop expression Molang version
            final String controller = wrapper.read(BedrockTypes.STRING);
            final float blendOutTime = wrapper.read(BedrockTypes.FLOAT_LE);
            final EntityTracker entityTracker = wrapper.user().get(EntityTracker.class);
            // One message per runtime id that the tracker knows. Unknown ids are read and skipped.
            for (int i = 0, count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); i < count; i++) {
                final Entity entity = entityTracker.getEntityByRid(wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG));
                if (entity != null) {
                    PlayerPackets.send(wrapper.user(), NativeAnimationMessage.CHANNEL, NativeAnimationMessage.TYPE,
                        new NativeAnimationMessage(entity.javaUuid(), entity.lifetime(), controller, animation, nextState, stopExpression, blendOutTime));
                }
            }
        });

        protocol.registerClientbound(ClientboundBedrockPackets.SYNC_ACTOR_PROPERTY, null, wrapper -> {
            // The property declarations of an actor type have no Java counterpart.
            wrapper.cancel();
            // The declarations are stored from the tag with null as the second argument, for later
            // property updates to resolve against.
            wrapper.user().get(EntityPropertyTracker.class).addFromTag(wrapper.read(BedrockTypes.NETWORK_TAG), null);
        });
        // A property value this player alone sees for an actor; it applies from the actor's next
        // property update.
        protocol.registerClientbound(ClientboundBedrockPackets.PLAYER_UPDATE_ENTITY_OVERRIDES, null, wrapper -> {
            wrapper.cancel();
            final EntityPropertyTracker properties = wrapper.user().get(EntityPropertyTracker.class);
            final Entity entity = wrapper.user().get(EntityTracker.class).getEntityByRid(wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG));
            // An unknown actor stops the handler before the index and the operation are read. The
            // wrapper is already cancelled, so nothing is sent.
            if (entity == null) return;
            // Overrides are kept by unique id, not by runtime id.
            final long uniqueId = entity.uniqueId();
            // The property index is read for every operation, even clear-all, which then ignores
            // it.
            final int index = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            switch (wrapper.read(Types.UNSIGNED_BYTE)) {
                case OVERRIDES_CLEAR_ALL -> properties.clearOverrides(uniqueId);
                case OVERRIDE_REMOVE -> properties.removeOverride(uniqueId, index);
                // A value follows only for the two set operations, as an int or as a float.
                case OVERRIDE_SET_INT -> properties.setOverride(uniqueId, index, wrapper.read(BedrockTypes.INT_LE));
                case OVERRIDE_SET_FLOAT -> properties.setOverride(uniqueId, index, wrapper.read(BedrockTypes.FLOAT_LE));
                default -> {
                }
            }
        });
    }

    /**
     * The Java type of a vanilla Bedrock actor type: the renamed one, else the one of the same
     * name; null when there is none.
     */
    static EntityTypes26_3 javaType(final String type) {
        // Renamed types are checked first, since their names do not match an enum constant.
        final EntityTypes26_3 renamed = RENAMED_TYPES.get(type);
        if (renamed != null) return renamed;
        // Types outside the "minecraft:" namespace never map. ADD_ACTOR shows them as INTERACTION
        // entities, and create makes them CustomEntity.
        if (!type.startsWith("minecraft:")) return null;
        try {
            // For example "minecraft:armadillo" becomes "ARMADILLO". A name that is not a constant
            // throws and gives null below.
            final EntityTypes26_3 javaType = EntityTypes26_3.valueOf(type.substring("minecraft:".length()).toUpperCase(Locale.ROOT));
            // A constant whose id is -1 is treated as having no Java type.
            return javaType.getId() == -1 ? null : javaType;
        } catch (final IllegalArgumentException unknown) {
            return null;
        }
    }

    /**
     * Shows a tracked actor on the client: the Java entity at its position, then its data, its
     * native state and where it is, and the references to it.
     */
    private static void spawn(final PacketWrapper wrapper, final Entity entity, final Position3f position, final Position3f motion, final Position3f rotation,
                              final EntityData[] entityData, final EntityProperties properties) {
        final EntityTracker entityTracker = wrapper.user().get(EntityTracker.class);
        // Position, rotation and data are set before javaPosition is read, so the Java position is
        // derived from the state just stored.
        entity.setPosition(position);
        entity.setRotation(rotation);
        store(entity, entityData);

        final Position3f javaPosition = entity.javaPosition();
        wrapper.write(Types.VAR_INT, entity.javaId());
        wrapper.write(Types.UUID, entity.javaUuid());
        // The entity's javaType, which is INTERACTION for actors without a Java counterpart.
        wrapper.write(Types.VAR_INT, entity.javaType().getId());
        wrapper.write(Types.DOUBLE, (double) javaPosition.x());
        wrapper.write(Types.DOUBLE, (double) javaPosition.y());
        wrapper.write(Types.DOUBLE, (double) javaPosition.z());
        wrapper.write(Types.LOW_PRECISION_VECTOR, new Vector3d(motion.x(), motion.y(), motion.z()));
        // Rotation x, y and z, which are pitch, yaw and head yaw, each become one angle byte.
        wrapper.write(Types.BYTE, angle(rotation.x()));
        wrapper.write(Types.BYTE, angle(rotation.y()));
        wrapper.write(Types.BYTE, angle(rotation.z()));
        // The extra spawn value is taken from the reference tracker, which looks at the actor's
        // data.
        wrapper.write(Types.VAR_INT, entityTracker.references().projectileSpawnData(entity, entityData));
        // The entity must exist on the client before its data and the references to it.
        wrapper.send(BedrockProtocol.class);
        // Cancelled after sending so the wrapper is not sent a second time.
        wrapper.cancel();

        // The same rewrite as SET_ACTOR_DATA, but sent through the entity after the spawn rather
        // than in the wrapper.
        final List<EntityData> javaEntityData = new ArrayList<>();
        for (final EntityData data : entityData) {
            final ActorDataIds id = ActorDataIds.getByValue(data.id());
            if (id != null) EntityMetadataRewriter.rewrite(wrapper.user(), entity, id, data, javaEntityData);
        }
        EntityMetadataRewriter.rewriteProperties(wrapper.user(), entity, properties, javaEntityData);
        if (!javaEntityData.isEmpty()) entity.sendEntityData(javaEntityData);
        sendNativeState(wrapper.user(), entity, entityData);
        // The spatial command, the waypoint and the references use the new position. The client
        // player is skipped by sendSpatial.
        sendSpatial(wrapper.user(), entity);
        wrapper.user().get(PlayerWaypointTracker.class).update(entity.javaUuid(), entity.uniqueId(), javaPosition);
        EntityReferenceTracker.sendUpdates(wrapper.user(), entityTracker.references().actorSpawned(entity));
    }

    /**
     * A stack with its network id, in the newer layout for equipment, else as a player's spawn sends it.
     */
    private static BedrockItem readItem(final PacketWrapper wrapper, final boolean newer) {
        final ItemRewriter items = wrapper.user().get(ItemRewriter.class);
        // -1 when no ItemRewriter is stored for the connection.
        final int shield = items == null ? -1 : items.shieldId();
        // A one-off read-only Type lets the codec read straight from the wrapper's buffer. Writing
        // it throws.
        return wrapper.read(new Type<BedrockItem>(BedrockItem.class) {
            @Override
            public BedrockItem read(final ByteBuf buffer) {
                // newer picks readNewStack for equipment packets, and readStack for ADD_PLAYER's
                // held item.
                return newer ? BedrockItemCodec.readNewStack(buffer, shield) : BedrockItemCodec.readStack(buffer, shield);
            }

            @Override
            public void write(final ByteBuf buffer, final BedrockItem value) {
                throw new UnsupportedOperationException();
            }
        });
    }

    /**
     * The item in one of the actor's hands. An enderman shows it as the block it carries; any
     * other actor holds it, and a shield in either hand is kept for its blocking pose.
     */
    private static void sendEquipment(final UserConnection user, final Entity entity, final BedrockItem item, final int containerId) {
        final ItemRewriter items = user.get(ItemRewriter.class);
        // Any container id other than CONTAINER_OFFHAND counts as the main hand.
        final boolean offhand = containerId == CONTAINER_OFFHAND;
        if (entity.javaType() == EntityTypes26_3.ENDERMAN) {
            // An enderman's offhand item is dropped, since only its carried block is shown.
            if (offhand) return;
            // The carried block's Bedrock state is mapped to a Java state through
            // BlockStateRewriter.
            final int carried = EntityMetadataRewriter.carriedBlockState(item, id -> user.get(BlockStateRewriter.class).javaId(id));
            entity.sendEntityData(List.of(new EntityData(entity.getJavaEntityDataIndex("CARRY_STATE"), VersionedTypes.V26_3.entityDataTypes().optionalBlockStateType, carried)));
            return;
        }
        // An empty stack never counts as a shield, whatever its identifier.
        final boolean shield = !item.isEmpty() && item.identifier() == items.shieldId();
        if (offhand) {
            // Only the hand that was sent is updated, so a shield in the other hand stays
            // recorded.
            entity.setOffhandShield(shield);
        } else {
            entity.setMainhandShield(shield);
        }
        final PacketWrapper equipment = PacketWrapper.create(ClientboundPackets26_3.SET_EQUIPMENT, user);
        equipment.write(Types.VAR_INT, entity.javaId());
        equipment.write(Types.BYTE, (byte) (offhand ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND).ordinal());
        equipment.write(VersionedTypes.V26_3.item, items.javaItem(item));
        equipment.send(BedrockProtocol.class);
    }

    private static Entity create(final UserConnection user, final long uniqueId, final long runtimeId, final String type, final int javaId, final EntityTypes26_3 javaType) {
        // Every actor gets a fresh random Java UUID. Only ADD_PLAYER uses the server's UUID.
        final UUID javaUuid = UUID.randomUUID();
        // Non-vanilla types become CustomEntity with the Java type they were given, which
        // ADD_ACTOR sets to INTERACTION.
        if (!type.startsWith("minecraft:")) {
            return new CustomEntity(user, uniqueId, runtimeId, type, javaId, javaUuid, javaType);
        } else if (javaType == EntityTypes26_3.ARMADILLO) {
            return new ArmadilloEntity(user, uniqueId, runtimeId, type, javaId, javaUuid);
        } else if (javaType.isOrHasParent(EntityTypes26_3.ABSTRACT_HORSE)) {
            return new AbstractHorseEntity(user, uniqueId, runtimeId, type, javaId, javaUuid, javaType);
        } else if (javaType.isOrHasParent(EntityTypes26_3.MOB)) {
            return new MobEntity(user, uniqueId, runtimeId, type, javaId, javaUuid, javaType);
        } else if (javaType.isOrHasParent(EntityTypes26_3.LIVING_ENTITY)) {
            return new LivingEntity(user, uniqueId, runtimeId, type, javaId, javaUuid, javaType);
        }
        // Anything not living, such as a projectile or an item, becomes a plain Entity.
        return new Entity(user, uniqueId, runtimeId, type, javaId, javaUuid, javaType);
    }

    /**
     * The vehicle's and the rider's unique ids and the link type, then the immediate and rider
     * initiated flags and the vehicle's angular velocity, which are not kept.
     */
    private static long[] readLink(final PacketWrapper wrapper) {
        // The link type byte is sign-extended into the long array, so it compares directly with
        // REMOVE, RIDER and PASSENGER.
        final long[] link = {wrapper.read(BedrockTypes.VAR_LONG), wrapper.read(BedrockTypes.VAR_LONG), wrapper.read(Types.BYTE)};
        wrapper.read(Types.BOOLEAN); // immediate
        wrapper.read(Types.BOOLEAN); // rider initiated
        wrapper.read(BedrockTypes.FLOAT_LE); // vehicle angular velocity
        return link;
    }

    /**
     * Link type 0 takes the rider off the vehicle, 1 seats it as the driver and 2 as a passenger
     * behind the others; the client then gets the vehicle's riders anew.
     */
    private static void link(final UserConnection user, final long[] link) {
        final EntityTracker entityTracker = user.get(EntityTracker.class);
        final Entity vehicle = entityTracker.getEntityByUid(link[0]);
        // An unknown vehicle leaves everything unchanged, including the rider's mount id.
        if (vehicle == null) return;
        final Long riderId = link[1];
        // The rider is removed first so it is never listed twice. For example [A, B] with B linked
        // as RIDER becomes [B, A], and any other type leaves it removed.
        vehicle.passengers().remove(riderId);
        if (link[2] == RIDER) {
            vehicle.passengers().addFirst(riderId);
        } else if (link[2] == PASSENGER) {
            vehicle.passengers().add(riderId);
        }
        final Entity rider = entityTracker.getEntityByUid(riderId);
        // Type REMOVE clears the mount with -1. Any other type, including one not handled above,
        // records the vehicle's runtime id.
        if (rider != null) rider.setMountEntityRuntimeId(link[2] == REMOVE ? -1L : vehicle.runtimeId());
        // The full passenger list is sent each time rather than a single change.
        PlayerActionPacketFactory.sendJavaSetPassengers(user, vehicle);
        // The client's vehicle context follows its player's mount.
        final VehiclePredictionStorage vehicles = user.get(VehiclePredictionStorage.class);
        if (vehicles != null && rider != null) vehicles.invalidate(rider);
        // Only the client's own player is moved off, and only when the vehicle's position is known
        // to place it by.
        if (link[2] == REMOVE && rider != null && rider == entityTracker.getClientPlayer() && vehicle.position() != null) {
            dismount(user, entityTracker.getClientPlayer(), vehicle);
        }
    }

    /**
     * The client's own player gets off where the Bedrock client puts it: a free spot beside the
     * vehicle, else a boat's seat. With no block shapes at hand, any block but air counts as full.
     */
    private static void dismount(final UserConnection user, final ClientPlayerEntity player, final Entity vehicle) {
        final ChunkTracker chunks = user.get(ChunkTracker.class);
        final Entity.BoundingBoxDimensions size = player.boundingBoxDimensions();
        // Without a ChunkTracker the spot search is skipped and only the fallback is tried. Air
        // (state 0) gives no box, and every other state gives FULL_BLOCK.
        Position3f exit = chunks == null ? null : VehicleDismount.exit(vehicle.position(), Position3f.ZERO, size.width().orElse(PLAYER_WIDTH), size.height().orElse(PLAYER_HEIGHT),
            (x, y, z) -> chunks.getJavaBlockState(new BlockPosition(x, y, z)) == 0 ? null : FULL_BLOCK);
        // The fallback depends on the vehicle's type and may also find nothing, in which case the
        // player is left where it is.
        if (exit == null) exit = VehicleDismount.fallback(vehicle.type(), vehicle.position());
        if (exit == null) return;
        // The exit is raised by the player's eye offset before it is stored as its position.
        player.setPosition(exit.add(0F, player.eyeOffset(), 0F));
        final PacketWrapper position = PacketWrapper.create(ClientboundPackets26_3.PLAYER_POSITION, user);
        // Written with Relative.NONE, so the client takes the position as absolute.
        player.writePlayerPositionPacketToClient(position, Relative.NONE, false);
        position.send(BedrockProtocol.class);
    }

    /**
     * The client player's last death location, when the update carries one of its values.
     */
    private static void sendLastDeathLocation(final UserConnection user, final Entity player, final EntityData[] entityData) {
        for (final EntityData data : entityData) {
            final ActorDataIds id = ActorDataIds.getByValue(data.id());
            // Any one of the three ids triggers a single message built from all three stored
            // values, and the method returns after the first match.
            if (id == ActorDataIds.PLAYER_LAST_DEATH_POS || id == ActorDataIds.PLAYER_LAST_DEATH_DIMENSION || id == ActorDataIds.PLAYER_HAS_DIED) {
                final Map<ActorDataIds, EntityData> values = player.entityData();
                PlayerPackets.send(user, LastDeathLocation.CHANNEL, LastDeathLocation.TYPE, LastDeathLocation.fromActorData(
                    values.get(ActorDataIds.PLAYER_LAST_DEATH_POS), values.get(ActorDataIds.PLAYER_LAST_DEATH_DIMENSION), values.get(ActorDataIds.PLAYER_HAS_DIED)));
                return;
            }
        }
    }

    private static void store(final Entity entity, final EntityData[] entityData) {
        for (final EntityData data : entityData) {
            final ActorDataIds id = ActorDataIds.getByValue(data.id());
            // Known ids replace earlier values of the same id. Unknown ids are never stored.
            if (id != null) entity.entityData().put(id, data);
        }
    }

    /**
     * An unsigned var-int count of entries, each an unsigned var-int id, an unsigned var-int value
     * type and the value.
     */
    static EntityData[] readEntityData(final PacketWrapper wrapper) {
        final EntityData[] entityData = new EntityData[wrapper.read(BedrockTypes.UNSIGNED_VAR_INT)];
        for (int i = 0; i < entityData.length; i++) {
            final int id = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            final int typeId = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            // The unsigned read is checked for both ends. For example, a type id equal to the
            // number of known types throws rather than indexing past the array.
            if (typeId < 0 || typeId >= EntityDataTypesBedrock.values().length) {
                throw new IllegalArgumentException("Unknown actor data type " + typeId);
            }
            final EntityDataTypesBedrock type = EntityDataTypesBedrock.values()[typeId];
            // The value is read with the type's own reader, so one unknown type stops the whole
            // packet.
            entityData[i] = new EntityData(id, type, wrapper.read(type.type()));
        }
        return entityData;
    }

    /**
     * The int values (unsigned var-int index, var-int value) and then the float values (unsigned
     * var-int index, float) of the synced properties.
     */
    static EntityProperties readProperties(final PacketWrapper wrapper) {
        // Both maps are keyed by property index. A repeated index keeps the last value read.
        final Int2IntOpenHashMap ints = new Int2IntOpenHashMap();
        for (int i = 0, count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); i < count; i++) {
            // Indexes are unsigned var-ints and int values are signed var-ints.
            ints.put((int) wrapper.read(BedrockTypes.UNSIGNED_VAR_INT), (int) wrapper.read(BedrockTypes.VAR_INT));
        }
        final Int2ObjectOpenHashMap<Float> floats = new Int2ObjectOpenHashMap<>();
        for (int i = 0, count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); i < count; i++) {
            floats.put((int) wrapper.read(BedrockTypes.UNSIGNED_VAR_INT), wrapper.read(BedrockTypes.FLOAT_LE));
        }
        return new EntityProperties(ints, floats);
    }

    /**
     * Moves the entity on the client: the client's own player by a teleport, any other by an
     * entity sync that keeps its head turned, followed by the Bedrock position for the client's
     * own collisions.
     */
    private static void move(final PacketWrapper wrapper, final Entity entity, final Position3f position, final Position3f rotation, final boolean onGround, final boolean teleport) {
        final EntityTracker entityTracker = wrapper.user().get(EntityTracker.class);
        // The Bedrock position, rotation and ground flag are stored for both paths.
        entity.setPosition(position);
        entity.setRotation(rotation);
        entity.setOnGround(onGround);
        // The client's own player cannot be moved by an entity sync, so it is teleported.
        if (entity == entityTracker.getClientPlayer()) {
            // The wrapper itself becomes PLAYER_POSITION and is sent normally when the handler
            // returns.
            wrapper.setPacketType(ClientboundPackets26_3.PLAYER_POSITION);
            entityTracker.getClientPlayer().writePlayerPositionPacketToClient(wrapper, Relative.NONE, true);
            return;
        }
        final Position3f javaPosition = entity.javaPosition();
        // The waypoint follows the Java position, not the Bedrock one.
        wrapper.user().get(PlayerWaypointTracker.class).update(entity.javaUuid(), entity.uniqueId(), javaPosition);
        writePositionSync(wrapper, entity.javaId(), javaPosition, rotation, onGround, teleport);
        wrapper.send(BedrockProtocol.class);
        // Sent now and cancelled, so the head rotation and proxy syncs reach the client after the
        // move.
        wrapper.cancel();
        PacketFactory.sendJavaRotateHead(wrapper.user(), entity);
        for (final Entity.PickingProxy proxy : entity.pickingProxies()) {
            final PacketWrapper sync = PacketWrapper.create(ClientboundPackets26_3.ENTITY_POSITION_SYNC, wrapper.user());
            // Each proxy is synced to its box's spot relative to the new Java position, with no
            // rotation.
            writePositionSync(sync, proxy.javaId(), proxy.box().interactionPosition(javaPosition), Position3f.ZERO, onGround, teleport);
            sync.send(BedrockProtocol.class);
        }
        sendSpatial(wrapper.user(), entity);
    }

    private static void writePositionSync(final PacketWrapper wrapper, final int javaId, final Position3f javaPosition, final Position3f rotation, final boolean onGround, final boolean teleport) {
        wrapper.write(Types.VAR_INT, javaId);
        wrapper.write(Types.VAR_INT, 1);
        // Both fixed values are written for every sync made here.
        wrapper.write(Types.VAR_INT, 1);
        wrapper.write(Types.DOUBLE, (double) javaPosition.x());
        wrapper.write(Types.DOUBLE, (double) javaPosition.y());
        wrapper.write(Types.DOUBLE, (double) javaPosition.z());
        // A teleport lands at once; other moves are interpolated like Bedrock does.
        wrapper.write(Types.VAR_INT, teleport ? 1 : INTERPOLATION_STEP_TICKS);
        // Yaw (rotation y) comes before pitch (rotation x). Head yaw is not written and is sent by
        // the head rotation packet.
        wrapper.write(Types.FLOAT, rotation.y());
        wrapper.write(Types.FLOAT, rotation.x());
        wrapper.write(Types.BOOLEAN, onGround);
    }

    private static float or(final Float value, final float previous) {
        return value == null ? previous : value;
    }

    /**
     * Where the server put an actor other than the client's own player, at its Bedrock position.
     */
    private static void sendSpatial(final UserConnection user, final Entity entity) {
        // The client player is skipped, and so is every move that reaches this through its
        // teleport path.
        if (entity == user.get(EntityTracker.class).getClientPlayer()) return;
        PlayerPackets.send(user, ActorSpatialCommand.CHANNEL, ActorSpatialCommand.TYPE,
            new ActorSpatialCommand(entity.javaId(), entity.javaUuid(), entity.lifetime(), entity.position(), entity.eyeOffset()));
    }

    /**
     * The actor's native state after its data changed, its unscaled bounds when the update carries
     * them and its picking parts when it carries hitboxes.
     */
    private static void sendNativeState(final UserConnection user, final Entity entity, final EntityData[] entityData) {
        // A full snapshot is sent for every data update, whichever values changed.
        user.get(EntityTracker.class).sendNativeActor(entity.nativeActorSnapshot());
        boolean bounds = false;
        boolean hitboxes = false;
        for (final EntityData data : entityData) {
            // The bounds message is sent only when RESERVED_053 or RESERVED_054 is in this update,
            // not when an earlier update carried them.
            bounds |= data.id() == ActorDataIds.RESERVED_053.getValue() || data.id() == ActorDataIds.RESERVED_054.getValue();
            hitboxes |= data.id() == ActorDataIds.HITBOX.getValue();
        }
        if (bounds) {
            final Entity.BoundingBoxDimensions dimensions = entity.boundingBoxDimensions();
            PlayerPackets.send(user, NativeActorBoundsMessage.CHANNEL, NativeActorBoundsMessage.TYPE,
                new NativeActorBoundsMessage(entity.javaUuid(), entity.lifetime(), dimensions.width().orElse(null), dimensions.height().orElse(null)));
        }
        // Proxies are made only for other actors, and only when the client has the picking
        // channel.
        if (hitboxes && entity != user.get(EntityTracker.class).getClientPlayer() && PlayerPackets.hasChannel(user, NativeActorPickingMessage.CHANNEL)) {
            sendPicking(user, entity);
        }
    }

    /**
     * Stands a Java interaction entity in for each of the actor's padded hitboxes, which the client
     * picks as the actor; the proxies of the hitboxes before go.
     */
    private static void sendPicking(final UserConnection user, final Entity entity) {
        // The previous proxies are removed before new ones are made, so a changed hitbox never
        // leaves stale interaction entities.
        if (!entity.pickingProxies().isEmpty()) {
            final PacketWrapper removeEntities = PacketWrapper.create(ClientboundPackets26_3.REMOVE_ENTITIES, user);
            removeEntities.write(Types.VAR_INT_ARRAY_PRIMITIVE, entity.pickingProxies().stream().mapToInt(Entity.PickingProxy::javaId).toArray());
            removeEntities.send(BedrockProtocol.class);
        }
        // The Java field list gives the data indexes of WIDTH and HEIGHT for INTERACTION.
        final List<String> fields = BedrockProtocol.MAPPINGS.getJavaEntityDataFields().get(EntityTypes26_3.INTERACTION);
        final List<Entity.PickingProxy> proxies = new ArrayList<>();
        final List<NativeActorPickingMessage.Part> parts = new ArrayList<>();
        // Only the boxes that NativeActorHitboxes.picking keeps from the stored HITBOX value get a
        // proxy.
        for (final NativeActorHitboxes.Box box : NativeActorHitboxes.picking(NativeActorHitboxes.read(entity.entityData().get(ActorDataIds.HITBOX)))) {
            final Entity.PickingProxy proxy = new Entity.PickingProxy(user.get(EntityTracker.class).getNextJavaEntityId(), UUID.randomUUID(), box);
            // Each proxy stands at its box's interaction spot relative to the actor's Java
            // position.
            final Position3f position = box.interactionPosition(entity.javaPosition());
            final PacketWrapper addEntity = PacketWrapper.create(ClientboundPackets26_3.ADD_ENTITY, user);
            addEntity.write(Types.VAR_INT, proxy.javaId());
            addEntity.write(Types.UUID, proxy.javaUuid());
            addEntity.write(Types.VAR_INT, EntityTypes26_3.INTERACTION.getId());
            addEntity.write(Types.DOUBLE, (double) position.x());
            addEntity.write(Types.DOUBLE, (double) position.y());
            addEntity.write(Types.DOUBLE, (double) position.z());
            addEntity.write(Types.LOW_PRECISION_VECTOR, Vector3d.ZERO);
            addEntity.write(Types.BYTE, (byte) 0);
            addEntity.write(Types.BYTE, (byte) 0);
            addEntity.write(Types.BYTE, (byte) 0);
            // The spawn packet's final value is 0, unlike an actor's, which comes from
            // projectileSpawnData.
            addEntity.write(Types.VAR_INT, 0);
            addEntity.send(BedrockProtocol.class);
            final Position3f size = box.dimensions();
            final PacketWrapper setEntityData = PacketWrapper.create(ClientboundPackets26_3.SET_ENTITY_DATA, user);
            setEntityData.write(Types.VAR_INT, proxy.javaId());
            setEntityData.write(VersionedTypes.V26_3.entityDataList, List.of(
                new EntityData(fields.indexOf("WIDTH"), VersionedTypes.V26_3.entityDataTypes().floatType, box.interactionWidth()),
                new EntityData(fields.indexOf("HEIGHT"), VersionedTypes.V26_3.entityDataTypes().floatType, size.y())));
            setEntityData.send(BedrockProtocol.class);
            proxies.add(proxy);
            // The part lists the box's x, z and y sizes, in that order.
            parts.add(new NativeActorPickingMessage.Part(proxy.javaUuid(), size.x(), size.z(), size.y()));
        }
        // The new list replaces the old one, even when empty, so a hitbox update with no picking
        // boxes leaves the actor without proxies.
        entity.setPickingProxies(proxies);
        PlayerPackets.send(user, NativeActorPickingMessage.CHANNEL, NativeActorPickingMessage.TYPE,
            new NativeActorPickingMessage.Snapshot(entity.javaUuid(), entity.lifetime(), parts, NativeActorHitboxes.PICK_PADDING));
    }

    /**
     * The client attacked an actor natively: when the entity is still that actor and lifetime, the
     * Bedrock use-item-on-entity transaction with the attack action goes to the server, with the
     * held hotbar stack, the player's position and the hit position.
     */
    public static void handleNativeAttack(final UserConnection user, final NativeActorAttack attack) {
        final EntityTracker entities = user.get(EntityTracker.class);
        final Entity target = entities.getEntityByJid(attack.javaId());
        final Entity player = entities.getClientPlayer();
        // A stale attack is dropped when the id now belongs to another actor or to another
        // lifetime of the same one.
        if (target == null || player == null || !target.javaUuid().equals(attack.uuid())
            || !target.lifetime().equals(attack.lifetime())) {
            return;
        }
        // The held stack and slot are read from the inventory at the moment of the attack.
        final InventoryContainer inventory = user.get(InventoryTracker.class).getInventoryContainer();
        final BedrockItem held = inventory.getSelectedHotbarItem();
        final PacketWrapper transaction = PacketWrapper.create(ServerboundBedrockPackets.INVENTORY_TRANSACTION, user);
        // Zero means no legacy request, so the legacy slot list is skipped by the boolean after
        // it.
        transaction.write(BedrockTypes.VAR_INT, 0); // no legacy request
        transaction.write(Types.BOOLEAN, false); // nor legacy slots
        transaction.write(Types.BOOLEAN, true);
        // USE_ITEM_ON_ENTITY selects the payload that follows: the target, the action, the slot,
        // the stack and two positions.
        transaction.write(BedrockTypes.UNSIGNED_VAR_INT, USE_ITEM_ON_ENTITY);
        transaction.write(Types.BOOLEAN, false); // no inventory actions
        transaction.write(BedrockTypes.UNSIGNED_VAR_LONG, target.runtimeId());
        transaction.write(BedrockTypes.VAR_INT, ATTACK);
        transaction.write(BedrockTypes.VAR_INT, inventory.getSelectedHotbarSlot());
        PlayerPackets.writeHeldStack(transaction, held);
        // The player's Bedrock position, then the position that the attack reports.
        transaction.write(BedrockTypes.POSITION_3F, player.position());
        transaction.write(BedrockTypes.POSITION_3F, attack.position());
        transaction.sendToServer(BedrockProtocol.class);
    }

    /**
     * The client looks at another entity, or at none: the server learns the actor under the
     * crosshair (runtime id 0 for none) and where it is hit, relative to the actor's Bedrock
     * position, so it can offer its interact text.
     */
    public static void handleHoveredActor(final UserConnection user, final HoveredActor hovered) {
        final Entity target = user.get(EntityTracker.class).getEntityByJid(hovered.javaEntityId());
        // With no target the offset stays zero, and the runtime id sent is 0.
        Position3f offset = Position3f.ZERO;
        if (target != null) {
            // For example, a hit at (0.2, 1.0, 0.1) on a target with eye offset 1.62 gives (0.2,
            // -0.62, 0.1).
            offset = new Position3f(hovered.x(), hovered.y() - target.eyeOffset(), hovered.z());
            // A picking proxy's hit is measured from the proxy, which stands apart from its actor.
            for (final Entity.PickingProxy proxy : target.pickingProxies()) {
                // Only a proxy whose Java id matches the hovered id shifts the offset, by the gap
                // from the actor's Java position to the proxy's interaction spot.
                if (proxy.javaId() == hovered.javaEntityId()) offset = offset.add(proxy.box().interactionPosition(target.javaPosition()).subtract(target.javaPosition()));
            }
        }
        final PacketWrapper interact = PacketWrapper.create(ServerboundBedrockPackets.INTERACT, user);
        // Mouseover is the action for both hovering an actor and hovering nothing.
        interact.write(Types.UNSIGNED_BYTE, (short) InteractPacketPayload_Action.Mouseover.getValue());
        interact.write(BedrockTypes.UNSIGNED_VAR_LONG, target == null ? 0L : target.runtimeId());
        interact.write(BedrockTypes.OPTIONAL_POSITION_3F, offset);
        interact.sendToServer(BedrockProtocol.class);
    }

    private static float byteAngle(final byte angle) {
        // 256 steps make a full turn and the byte is signed. For example, 64 gives 90 degrees and
        // -64 gives -90.
        return angle * 360F / 256F;
    }

    private static byte angle(final float degrees) {
        // The float is cut to an int and then to a byte. For example, 90 gives 64, and 270 gives
        // 192, which wraps to -64, the same heading as -90.
        return (byte) (degrees * 256F / 360F);
    }

}
