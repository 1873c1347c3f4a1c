package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectMap;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectOpenHashMap;
import com.viaversion.viaversion.libs.fastutil.longs.Long2ObjectMap;
import com.viaversion.viaversion.libs.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.model.entity.Entity;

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

    public Entity getEntityByJid(final int javaId) {
        return this.entitiesByJid.get(javaId);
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

    public EntityReferenceTracker references() {
        return this.references;
    }

}
