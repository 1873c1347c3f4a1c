/*
 * Stores picking snapshots keyed by owner UUID, together with a reverse map from each part's proxy
 * UUID to its owner, and validates every message before changing either map. Lookups return a
 * snapshot only when its lifetime equals the current one from the supplied lifetime function, so
 * stale entries stay stored but are never returned. A generation counter, bumped by clear, lets
 * accept reject messages received before the clear.
 */
package com.viaversion.viafabricplus.bedrock.render;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.draberia.viabedrock.api.model.NativeActorPickingMessage;

public final class BedrockActorPickingState {
    /**
     * Owner UUID to its latest accepted snapshot; apply never stores a snapshot with no parts.
     */
    private final Map<UUID, NativeActorPickingMessage.Snapshot> owners = new HashMap<>();
    /**
     * Proxy UUID to owner UUID, covering the parts of every snapshot in owners; apply keeps one
     * proxy from being claimed by two owners.
     */
    private final Map<UUID, UUID> proxies = new HashMap<>();
    /**
     * Volatile because callers read it on the receiving thread before scheduling work.
     */
    private volatile long generation;

    public long generation() {
        return generation;
    }

    public boolean accept(
        final long receivedGeneration,
        final NativeActorPickingMessage message,
        final Function<UUID, UUID> lifetimes,
        final UUID localPlayer
    ) {
        // A clear since the message was received makes it stale.
        if (receivedGeneration != generation) {
            return false;
        }
        return apply(message, lifetimes, localPlayer);
    }

    /**
     * Returns whether state changed. A Remove succeeds only when its lifetime matches the stored
     * snapshot. Any other message is treated as a Snapshot and rejected whole if its owner is the
     * local player, is itself a proxy, or is not at its current lifetime. It is also rejected if
     * any part's proxy is the local player, the owner, another owner, or already claimed by a
     * different owner.
     */
    public boolean apply(
        final NativeActorPickingMessage message,
        final Function<UUID, UUID> lifetimes,
        final UUID localPlayer
    ) {
        if (message instanceof NativeActorPickingMessage.Remove remove) {
            final NativeActorPickingMessage.Snapshot prior = owners.get(remove.owner());
            if (prior == null || !prior.lifetime().equals(remove.lifetime())) {
                return false;
            }
            remove(remove.owner());
            return true;
        }
        final NativeActorPickingMessage.Snapshot snapshot =
            (NativeActorPickingMessage.Snapshot) message;

        if (snapshot.owner().equals(localPlayer) || !snapshot.lifetime().equals(lifetimes.apply(snapshot.owner()))
            || proxies.containsKey(snapshot.owner())) {
            return false;
        }

        for (final NativeActorPickingMessage.Part part : snapshot.parts()) {
            final UUID previousOwner = proxies.get(part.proxy());
            if (part.proxy().equals(localPlayer) || part.proxy().equals(snapshot.owner())
                || owners.containsKey(part.proxy())
                || previousOwner != null && !previousOwner.equals(snapshot.owner())) {
                return false;
            }
        }

        // Dropping the prior snapshot first frees proxies the new one no longer lists, and a
        // snapshot with no parts ends up as a plain removal.
        remove(snapshot.owner());
        if (!snapshot.parts().isEmpty()) {
            owners.put(snapshot.owner(), snapshot);
            snapshot.parts().forEach(part -> proxies.put(part.proxy(), snapshot.owner()));
        }
        return true;
    }

    private void remove(final UUID owner) {
        final NativeActorPickingMessage.Snapshot removed = owners.remove(owner);
        if (removed != null) {
            removed.parts().forEach(part -> proxies.remove(part.proxy()));
        }
    }

    /**
     * Returns null as well when the stored lifetime differs from the current one.
     */
    public NativeActorPickingMessage.Snapshot owner(
        final UUID uuid,
        final Function<UUID, UUID> lifetimes
    ) {
        final NativeActorPickingMessage.Snapshot snapshot = owners.get(uuid);
        return snapshot == null || snapshot.lifetime().equals(lifetimes.apply(uuid)) ? snapshot : null;
    }

    public NativeActorPickingMessage.Snapshot proxyOwner(
        final UUID proxy,
        final Function<UUID, UUID> lifetimes
    ) {
        final UUID owner = proxies.get(proxy);
        return owner == null ? null : owner(owner, lifetimes);
    }

    public NativeActorPickingMessage.Part part(
        final UUID proxy,
        final Function<UUID, UUID> lifetimes
    ) {
        final NativeActorPickingMessage.Snapshot owner = proxyOwner(proxy, lifetimes);
        return owner == null ? null : part(owner, proxy);
    }

    /**
     * Linear scan of the owner's parts; returns null when the proxy is not listed.
     */
    public static NativeActorPickingMessage.Part part(
        final NativeActorPickingMessage.Snapshot owner,
        final UUID proxy
    ) {
        for (final NativeActorPickingMessage.Part part : owner.parts()) {
            if (part.proxy().equals(proxy)) {
                return part;
            }
        }
        return null;
    }

    /**
     * A live proxy is eligible through its owner, unless that owner is the camera. Anything else
     * must not be in the proxy map, even as a stale entry, and must not be an owner with a live
     * snapshot; it then has to pass the vanilla test itself.
     */
    public boolean eligible(
        final UUID candidate,
        final Function<UUID, UUID> lifetimes,
        final UUID camera,
        final Predicate<UUID> vanillaEligibility
    ) {
        final NativeActorPickingMessage.Snapshot proxyOwner = proxyOwner(candidate, lifetimes);
        if (proxyOwner != null) {
            return !proxyOwner.owner().equals(camera) && vanillaEligibility.test(proxyOwner.owner());
        }
        return !proxies.containsKey(candidate)
            && owner(candidate, lifetimes) == null
            && vanillaEligibility.test(candidate);
    }

    /**
     * The bumped generation makes accept reject messages captured before this call.
     */
    public void clear() {
        generation++;
        owners.clear();
        proxies.clear();
    }
}
