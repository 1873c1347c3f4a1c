/*
 * Tracks Bedrock entity references from a source entity to a target entity, where the target is
 * named by its Bedrock unique id. The reference kinds are owners, attack and hook targets, wither
 * targets, projectile owners and leash holders. Each reference becomes Java entity data, a custom
 * payload message or an entity link packet. Every binding is indexed twice, per kind under its
 * source in sources and under the target id in targets, so a change on either side finds the
 * affected bindings. A target the lookup cannot find stays null until actorSpawned resolves it.
 * actorRemoved drops the removed entity's own bindings and clears those that point at it, and both
 * methods return an Updates batch for sendUpdates.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongFunction;

import net.draberia.viabedrock.api.model.NativeProjectileOwnerMessage;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.types.entitydata.EntityDataTypesBedrock;

public final class EntityReferenceTracker {
    /**
     * Resolves a Bedrock unique id to the currently known entity, or null; it is consulted at bind
     * time and again when an actor spawns.
     */
    private final LongFunction<Entity> lookup;
    /**
     * Holds at most one binding per kind for each source, and a source whose last binding goes
     * away is removed from this map.
     */
    private final Map<Entity, EnumMap<Kind, Binding>> sources = new HashMap<>();
    /**
     * Reverse index from target id to the bindings pointing at it; Binding does not override
     * equals, so the set holds bindings by identity.
     */
    private final Map<Long, Set<Binding>> targets = new HashMap<>();

    public EntityReferenceTracker(final LongFunction<Entity> lookup) {
        this.lookup = lookup;
    }

    /**
     * Rebinds the kind and returns the entity data value for the new target, which is the empty
     * value when the id means none or the target is not resolved yet.
     */
    public EntityData update(final Entity source, final Kind kind, final long targetId) {
        return metadata(source, kind, this.bind(source, kind, targetId));
    }

    /**
     * The owner message goes out even when the owner is not resolved yet, with no target;
     * actorSpawned later sends the resolved owner.
     */
    public void updateProjectileOwner(final UserConnection user, final Entity source, final long targetId) {
        sendProjectileMessage(user, projectileOwner(source, this.bind(source, Kind.PROJECTILE_OWNER, targetId)));
    }

    public void updateLeashHolder(final UserConnection user, final Entity source, final long holderId) {
        // Entities that are neither mobs nor boats never get a leash binding.
        if (!isLeashable(source.javaType())) return;
        // Bedrock uses 0 for no holder while bindings use -1, so both mean no holder. The next
        // check suppresses a packet when nothing changed, e.g. no previous binding and holderId 0,
        // or a previous binding to 17 and holderId 17.
        final long targetId = holderId == 0 ? Kind.LEASH_HOLDER.emptyId : holderId;
        final var bindings = this.sources.get(source);
        final var previous = bindings == null ? null : bindings.get(Kind.LEASH_HOLDER);
        if (previous == null ? targetId == Kind.LEASH_HOLDER.emptyId : previous.targetId == targetId) return;
        sendLeashLink(user, new LeashLink(source, this.bind(source, Kind.LEASH_HOLDER, targetId)));
    }

    public static boolean isLeashable(final EntityTypes26_3 type) {
        return type.isOrHasParent(EntityTypes26_3.MOB) || type.isOrHasParent(EntityTypes26_3.ABSTRACT_BOAT);
    }

    public static boolean isProjectile(final EntityTypes26_3 type) {
        return type.isOrHasParent(EntityTypes26_3.PROJECTILE) || type.isOrHasParent(EntityTypes26_3.ABSTRACT_FIREBALL);
    }

    /**
     * Returns the Java id of the owner named by the Bedrock OWNER long field, or 0 for a
     * non-projectile, a missing or -1 owner field, or an owner the lookup cannot find; if several
     * fields match, the last one wins.
     */
    public int projectileSpawnData(final Entity source, final EntityData[] data) {
        if (!isProjectile(source.javaType())) return 0;
        long ownerId = -1L;
        for (final var field : data) {
            if (field.id() == ActorDataIds.OWNER.getValue()
                && field.dataType() == EntityDataTypesBedrock.LONG
                && field.value() instanceof Long value) ownerId = value;
        }
        final var target = ownerId == -1L ? null : this.lookup.apply(ownerId);
        return target == null ? 0 : target.javaId();
    }

    public void sendProjectileSnapshots(final UserConnection user) {
        for (final var kinds : this.sources.values()) {
            final var binding = kinds.get(Kind.PROJECTILE_OWNER);
            if (binding != null) {
                sendProjectileMessage(user, projectileOwner(binding.source, binding.resolved));
            }
        }
    }

    /**
     * The old binding of this kind is unlinked from the target index first, so one kind never sits
     * under two target ids. The empty id stores nothing and so clears the kind, and the returned
     * target is null then or when the lookup finds no entity.
     */
    private Entity bind(final Entity source, final Kind kind, final long targetId) {
        final var bindings = this.sources.computeIfAbsent(source, ignored -> new EnumMap<>(Kind.class));
        final var previous = bindings.remove(kind);
        if (previous != null) this.detach(previous);

        Entity target = null;
        if (targetId != kind.emptyId) {
            target = this.lookup.apply(targetId);
            final var binding = new Binding(source, kind, targetId, target);
            bindings.put(kind, binding);
            this.targets.computeIfAbsent(targetId, ignored -> new LinkedHashSet<>()).add(binding);
        }
        // Drops the map created above when clearing a kind left the source with no bindings.
        if (bindings.isEmpty()) this.sources.remove(source);
        return target;
    }

    public Updates actorSpawned(final Entity target) {
        final var updates = new Updates(new LinkedHashMap<>(), new ArrayList<>(), new ArrayList<>());
        // Only the instance registered under its unique id may resolve bindings, so a stale or
        // duplicate instance changes nothing.
        if (this.lookup.apply(target.uniqueId()) != target) return updates;
        for (final var binding : this.targets.getOrDefault(target.uniqueId(), Set.of())) {
            // Only real changes produce an update, so a repeated spawn of the same instance sends
            // nothing.
            if (binding.resolved != target) {
                binding.resolved = target;
                addUpdate(updates, binding, target);
            }
        }
        return updates;
    }

    public Updates actorRemoved(final Entity actor) {
        // The actor's own bindings leave the target index first; only the projectile owner kind
        // gets an explicit Remove message, other own bindings are dropped without one.
        final var owned = this.sources.remove(actor);
        final var updates = new Updates(new LinkedHashMap<>(), new ArrayList<>(), new ArrayList<>());
        if (owned != null) {
            owned.values().forEach(this::detach);
            if (owned.containsKey(Kind.PROJECTILE_OWNER)) {
                updates.owners.add(new NativeProjectileOwnerMessage.Remove(actor.javaUuid()));
            }
        }
        for (final var binding : this.targets.getOrDefault(actor.uniqueId(), Set.of())) {
            // Bindings already resolved to a different entity under this id keep that entity.
            if (binding.resolved == actor) {
                binding.resolved = null;
                addUpdate(updates, binding, null);
            }
        }
        return updates;
    }

    /**
     * Sends one SET_ENTITY_DATA packet per source with its changed fields batched, then owner
     * messages, then leash links.
     */
    public static void sendUpdates(final UserConnection user, final Updates updates) {
        updates.metadata.forEach((entity, data) -> {
            final var metadata = PacketWrapper.create(ClientboundPackets26_3.SET_ENTITY_DATA, user);
            metadata.write(Types.VAR_INT, entity.javaId());
            metadata.write(VersionedTypes.V26_3.entityDataList, data);
            metadata.send(BedrockProtocol.class);
        });
        updates.owners.forEach(message -> sendProjectileMessage(user, message));
        updates.leashes.forEach(link -> sendLeashLink(user, link));
    }

    /**
     * Projectile owners and leash holders have no entity data field, so they become a message or a
     * link; other kinds become entity data grouped by source.
     */
    private static void addUpdate(final Updates updates, final Binding binding, final Entity target) {
        if (binding.kind == Kind.PROJECTILE_OWNER) {
            updates.owners.add(projectileOwner(binding.source, target));
        } else if (binding.kind == Kind.LEASH_HOLDER) {
            updates.leashes.add(new LeashLink(binding.source, target));
        } else {
            updates.metadata
                .computeIfAbsent(binding.source, ignored -> new ArrayList<>())
                .add(metadata(binding.source, binding.kind, target));
        }
    }

    /**
     * The flag tells whether the owner is the client's own player; a null target yields a SetOwner
     * with no target, not a Remove.
     */
    private static NativeProjectileOwnerMessage.SetOwner projectileOwner(final Entity source, final Entity target) {
        return new NativeProjectileOwnerMessage.SetOwner(
            source.javaUuid(),
            source.javaId(),
            target == null ? null : new NativeProjectileOwnerMessage.Target(
                target.javaUuid(),
                target.javaId(),
                target instanceof ClientPlayerEntity
            )
        );
    }

    private static void sendLeashLink(final UserConnection user, final LeashLink link) {
        final var entityLink = PacketWrapper.create(ClientboundPackets26_3.SET_ENTITY_LINK, user);
        entityLink.write(Types.INT, link.source.javaId());
        // Holder id 0 detaches the leash.
        entityLink.write(Types.INT, link.holder == null ? 0 : link.holder.javaId());
        entityLink.send(BedrockProtocol.class);
    }

    private static void sendProjectileMessage(
        final UserConnection user,
        final NativeProjectileOwnerMessage message
    ) {
        // The message is dropped unless the client registered the projectile owner channel and the
        // server side is in PLAY.
        final var channels = user.get(ChannelStorage.class);
        if (channels != null
            && channels.hasChannel("viabedrock:projectile_owner_v1")
            && user.getProtocolInfo().getServerState() == State.PLAY) {
            final var payload = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
            payload.write(Types.STRING, "viabedrock:projectile_owner_v1");
            payload.write(NativeProjectileOwnerMessage.TYPE, message);
            payload.send(BedrockProtocol.class);
        }
    }

    private void detach(final Binding binding) {
        final var dependents = this.targets.get(binding.targetId);
        dependents.remove(binding);
        if (dependents.isEmpty()) this.targets.remove(binding.targetId);
    }

    // The hooked entity id is sent offset by one, with 0 meaning no entity
    private static EntityData metadata(final Entity source, final Kind kind, final Entity target) {
        // UUID kinds write an optional UUID, absent when unresolved; other kinds write a VarInt
        // Java id, 0 when unresolved. A fishing hook on Java id 41 writes 42, while a guardian
        // target on 41 writes 41.
        return kind.uuid
            ? new EntityData(source.getJavaEntityDataIndex(kind.field), VersionedTypes.V26_3.entityDataTypes().optionalUUIDType, target == null ? null : target.javaUuid())
            : new EntityData(source.getJavaEntityDataIndex(kind.field), VersionedTypes.V26_3.entityDataTypes().varIntType, target == null ? 0 : target.javaId() + (kind == Kind.FISHING_TARGET ? 1 : 0));
    }

    /**
     * Each kind names its Java entity data field, the Bedrock id meaning no target, and whether
     * the field holds a UUID.
     */
    public enum Kind {
        OWNER("OWNERUUID", -1L, true),
        GUARDIAN_TARGET("ATTACK_TARGET", 0L, false),
        FISHING_TARGET("HOOKED_ENTITY", 0L, false),
        WITHER_TARGET_A("TARGET_A", -1L, false),
        WITHER_TARGET_B("TARGET_B", -1L, false),
        WITHER_TARGET_C("TARGET_C", -1L, false),
        PROJECTILE_OWNER(null, -1L, false),
        LEASH_HOLDER(null, -1L, false);

        private final String field;
        private final long emptyId;
        private final boolean uuid;

        Kind(final String field, final long emptyId, final boolean uuid) {
            this.field = field;
            this.emptyId = emptyId;
            this.uuid = uuid;
        }
    }

    private static final class Binding {
        private final Entity source;
        private final Kind kind;
        private final long targetId;
        /**
         * The only mutable part: it follows spawns and removals of the target while targetId stays
         * fixed.
         */
        private Entity resolved;

        private Binding(final Entity source, final Kind kind, final long targetId, final Entity resolved) {
            this.source = source;
            this.kind = kind;
            this.targetId = targetId;
            this.resolved = resolved;
        }
    }

    public record Updates(
        Map<Entity, List<EntityData>> metadata,
        List<NativeProjectileOwnerMessage> owners,
        List<LeashLink> leashes
    ) {
    }

    public record LeashLink(Entity source, Entity holder) {
    }
}
