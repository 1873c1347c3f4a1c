package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectMap;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectOpenHashMap;
import com.viaversion.viaversion.libs.fastutil.longs.Long2ObjectMap;
import com.viaversion.viaversion.libs.fastutil.longs.Long2ObjectOpenHashMap;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.protocol.BedrockProtocol;

/**
 * The actors the server has added, findable by Bedrock unique id, Bedrock runtime id and Java
 * entity id, with the client's own player among them.
 */
public class EntityTracker extends StoredObject {

    private final Long2ObjectMap<Entity> entitiesByUid = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectMap<Entity> entitiesByRid = new Long2ObjectOpenHashMap<>();
    private final Int2ObjectMap<Entity> entitiesByJid = new Int2ObjectOpenHashMap<>();
    private final EntityReferenceTracker references = new EntityReferenceTracker(this::getEntityByUid);
    private ClientPlayerEntity clientPlayer;
    private int nextJavaEntityId = 1;

    public EntityTracker(final UserConnection user) {
        super(user);
    }

    /**
     * Tracks an entity. One that had the same unique, runtime or Java id is no longer tracked.
     */
    public <T extends Entity> T addEntity(final T entity) {
        for (final Entity previous : new Entity[]{this.entitiesByUid.get(entity.uniqueId()), this.entitiesByRid.get(entity.runtimeId()), this.entitiesByJid.get(entity.javaId())}) {
            if (previous != null) this.removeEntity(previous);
        }
        this.entitiesByUid.put(entity.uniqueId(), entity);
        this.entitiesByRid.put(entity.runtimeId(), entity);
        this.entitiesByJid.put(entity.javaId(), entity);
        if (entity instanceof final ClientPlayerEntity player) this.clientPlayer = player;
        return entity;
    }

    public void removeEntity(final Entity entity) {
        this.entitiesByUid.remove(entity.uniqueId(), entity);
        this.entitiesByRid.remove(entity.runtimeId(), entity);
        this.entitiesByJid.remove(entity.javaId(), entity);
    }

    public void tick() {
        for (final Entity entity : new ArrayList<>(this.entitiesByUid.values())) {
            entity.tick();
        }
    }

    public ClientPlayerEntity getClientPlayer() {
        return this.clientPlayer;
    }

    public Entity getEntityByUid(final long uniqueId) {
        return this.entitiesByUid.get(uniqueId);
    }

    public Entity getEntityByRid(final long runtimeId) {
        return this.entitiesByRid.get(runtimeId);
    }

    /**
     * The entity with this Java id; for a picking proxy, the actor it stands in for.
     */
    public Entity getEntityByJid(final int javaId) {
        final Entity entity = this.entitiesByJid.get(javaId);
        if (entity != null) return entity;
        for (final Entity owner : this.entitiesByUid.values()) {
            for (final Entity.PickingProxy proxy : owner.pickingProxies()) {
                if (proxy.javaId() == javaId) return owner;
            }
        }
        return null;
    }

    /**
     * A Java entity id that no entity has been given yet.
     */
    public int getNextJavaEntityId() {
        return this.nextJavaEntityId++;
    }

    /**
     * The vehicle's riders that are tracked, the driver first.
     */
    public List<Entity> getTrackedPassengers(final Entity vehicle) {
        final List<Entity> passengers = new ArrayList<>();
        for (final long uniqueId : vehicle.passengers()) {
            final Entity passenger = this.getEntityByUid(uniqueId);
            if (passenger != null) passengers.add(passenger);
        }
        return passengers;
    }

    /**
     * Whether the client is in the world and listens to the native actor state of the entities.
     */
    public boolean nativeActorsJoined() {
        final ChannelStorage channels = this.user().get(ChannelStorage.class);
        return this.clientPlayer != null && this.clientPlayer.isInitiallySpawned() && channels != null && NativeActorMessage.hasStateChannel(channels::hasChannel);
    }

    /**
     * Sends an actor's native state on the newest actor state channel the client listens on, once
     * it has joined.
     */
    public void sendNativeActor(final NativeActorMessage message) {
        if (!this.nativeActorsJoined()) return;
        final String channel = NativeActorMessage.preferredChannel(this.user().get(ChannelStorage.class)::hasChannel);
        final PacketWrapper payload = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        payload.write(Types.STRING, channel);
        payload.write(NativeActorMessage.type(channel), message);
        payload.send(BedrockProtocol.class);
    }

    /**
     * Sends the native state of every actor and the projectile owners, for a client that has just
     * joined or begun to listen.
     */
    public void sendNativeActors() {
        for (final Entity entity : new ArrayList<>(this.entitiesByUid.values())) {
            this.sendNativeActor(entity.nativeActorSnapshot());
        }
        this.references.sendProjectileSnapshots(this.user());
    }

    public EntityReferenceTracker references() {
        return this.references;
    }

}
