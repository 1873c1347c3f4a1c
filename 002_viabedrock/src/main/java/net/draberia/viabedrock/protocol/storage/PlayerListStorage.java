package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.util.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The players of the server's player list by their unique entity id, each with its UUID and name.
 */
public class PlayerListStorage implements StorableObject {

    private final Map<Long, Pair<UUID, String>> players = new HashMap<>();

    public void addPlayer(final long uniqueId, final UUID uuid, final String name) {
        this.players.put(uniqueId, new Pair<>(uuid, name));
    }

    public void removePlayer(final UUID uuid) {
        this.players.values().removeIf(player -> player.key().equals(uuid));
    }

    /**
     * The UUID and name of a listed player, or null.
     */
    public Pair<UUID, String> getPlayer(final long uniqueId) {
        return this.players.get(uniqueId);
    }

}
