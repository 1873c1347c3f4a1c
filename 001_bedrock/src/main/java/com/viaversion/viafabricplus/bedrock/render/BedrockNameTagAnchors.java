/*
 * Keeps, per ViaVersion connection, a snapshot of each Bedrock actor's name-tag data keyed by Java
 * entity id: height, maximum nameplate distance, the always-show value and depth testing. It also
 * offers the rules the name-tag renderer applies with that data. update creates the store on the
 * connection on first use and overwrites the actor's snapshot. remove and get both compare UUIDs,
 * so an id reused by a newer entity never matches a stale snapshot. The map is a
 * ConcurrentHashMap, so single puts, gets and computeIfPresent calls need no extra locking.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockRenderingMetadata;
import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;

public final class BedrockNameTagAnchors implements StorableObject {
    private final Map<Integer, Snapshot> actors = new ConcurrentHashMap<>();

    private BedrockNameTagAnchors() {
    }

    public static void update(final UserConnection connection, final Entity actor) {
        // The store is created on the first update and attached to the connection for later
        // lookups.
        var store = connection.get(BedrockNameTagAnchors.class);
        if (store == null) {
            store = new BedrockNameTagAnchors();
            connection.put(store);
        }
        // A distance is kept only when the data value is a Float; an absent entry or any other
        // type means no limit.
        final EntityData distance = actor.entityData().get(ActorDataIds.NAMEPLATE_RENDER_DISTANCE_MAX);
        // hiddenUnlessLookedAt is true only when the always-show entry is a number equal to 0;
        // missing data leaves the tag shown.
        final EntityData alwaysShow = actor.entityData().get(ActorDataIds.NAMETAG_ALWAYS_SHOW);
        store.actors.put(actor.javaId(), new Snapshot(
                actor.javaUuid(),
                actor.boundingBoxDimensions().height(),
                distance != null && distance.value() instanceof final Float value ? Optional.of(value) : Optional.empty(),
                alwaysShow != null && alwaysShow.value() instanceof final Number value && value.intValue() == 0,
                actor.entityFlags().contains(ActorFlags.NAMEPLATE_DEPTH_TESTED)
        ));
    }

    public static void remove(final UserConnection connection, final Entity actor) {
        final var store = connection.get(BedrockNameTagAnchors.class);
        // An entry is removed only if its UUID matches the actor's, so removing an old actor keeps
        // a newer one with the same Java id; returning null from computeIfPresent deletes the
        // entry.
        if (store != null) store.actors.computeIfPresent(actor.javaId(), (id, snapshot) -> snapshot.uuid().equals(actor.javaUuid()) ? null : snapshot);
    }

    /**
     * A null connection, missing store, unknown id or UUID mismatch all yield null.
     */
    public static Snapshot get(final UserConnection connection, final int id, final UUID uuid) {
        if (connection == null) return null;
        final var store = connection.get(BedrockNameTagAnchors.class);
        final var snapshot = store == null ? null : store.actors.get(id);
        return snapshot != null && snapshot.uuid().equals(uuid) ? snapshot : null;
    }

    /**
     * Anchoring applies on a direct Bedrock connection or while rendering metadata is active;
     * styled additionally needs the nativeNameTags setting.
     */
    public static boolean enabled(final boolean directBedrock) {
        return directBedrock || BedrockRenderingMetadata.active();
    }

    public static boolean styled(final boolean directBedrock) {
        return enabled(directBedrock) && ViaFabricPlusBedrock.impl().settings().nativeNameTags().isActive();
    }

    /**
     * Outside a native context the fallback is always kept. Marker armor stands get a fixed
     * offset. Interaction entities get height + 0.2 only for a finite height of at least 0.005
     * that is not exactly 1.0: height 2.0 gives (0, 2.2, 0), while 1.0 or NaN keeps the fallback.
     */
    public static Vec3 proxyAttachment(final boolean nativeContext, final boolean interaction, final boolean markerArmorStand, final float height, final Vec3 fallback) {
        if (!nativeContext) return fallback;
        if (markerArmorStand) return new Vec3(0, 0.20500000000000002, 0);
        if (interaction && Float.isFinite(height) && height >= 0.005f && height != 1.0f) return new Vec3(0, height + 0.2, 0);
        return fallback;
    }

    /**
     * Depth-tested tags take the world light; all others use one fixed packed light value.
     */
    public static int light(final boolean depthTested, final int worldLight) {
        return depthTested ? worldLight : 0x00F000F0;
    }

    /**
     * Distances are compared squared: limit 10 hides the tag at distanceSq 101 but not at 100.
     * Separately, players flagged hiddenUnlessLookedAt are hidden unless looked at; with no limit
     * only that rule applies.
     */
    public static boolean hidesName(final Snapshot snapshot, final boolean player, final boolean lookedAt, final double distanceSq) {
        final boolean far = snapshot.renderDistance().map(limit -> distanceSq > limit.doubleValue() * limit.doubleValue()).orElse(false);
        return far || player && snapshot.hiddenUnlessLookedAt() && !lookedAt;
    }

    /**
     * Maps the pick to its owner when the mapper returns one, otherwise keeps the pick; a null
     * pick stays null.
     */
    public static <T> T lookedAt(final T picked, final UnaryOperator<T> owner) {
        if (picked == null) return null;
        final var actor = owner.apply(picked);
        return actor == null ? picked : actor;
    }

    public record Snapshot(UUID uuid, Optional<Float> height, Optional<Float> renderDistance, boolean hiddenUnlessLookedAt, boolean depthTested) {
        /**
         * A present height anchors the tag 0.2 above it, so 1.8 gives about (0, 2.0, 0); otherwise
         * the fallback is used.
         */
        public Vec3 attachment(final Vec3 fallback) {
            return height.isPresent() ? new Vec3(0, height.get() + 0.2, 0) : fallback;
        }
    }
}
