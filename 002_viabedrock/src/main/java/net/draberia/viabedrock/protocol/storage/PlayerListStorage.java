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
    // The Java uuid and name each listed player goes by, by its UUID.
    private final Map<UUID, Pair<UUID, String>> javaPlayers = new HashMap<>();

    public void addPlayer(final long uniqueId, final UUID uuid, final String name) {
        this.players.put(uniqueId, new Pair<>(uuid, name));
    }

    public void removePlayer(final UUID uuid) {
        this.players.values().removeIf(player -> player.key().equals(uuid));
    }

    /**
     * Lists a player on the Java side under this uuid and the first name, from the valid one and
     * numbered when needed, that no other listed player goes by; a player listed before keeps its name.
     */
    public String listJava(final UUID uuid, final UUID javaUuid, final String valid, final int maxLength) {
        final Pair<UUID, String> listed = this.javaPlayers.remove(uuid);
        String javaName = listed != null ? listed.value() : valid.substring(0, Math.min(valid.length(), maxLength));
        for (int number = 2; listed == null && this.javaNameTaken(javaName); number++) {
            final String suffix = Integer.toString(number);
            javaName = valid.substring(0, Math.min(valid.length(), maxLength - suffix.length())) + suffix;
        }
        this.javaPlayers.put(uuid, new Pair<>(javaUuid, javaName));
        return javaName;
    }

    /**
     * Frees a player's Java name; the Java uuid it was listed under, else its own.
     */
    public UUID unlistJava(final UUID uuid) {
        final Pair<UUID, String> listed = this.javaPlayers.remove(uuid);
        return listed == null ? uuid : listed.key();
    }

    private boolean javaNameTaken(final String javaName) {
        return this.javaPlayers.values().stream().anyMatch(player -> player.value().equals(javaName));
    }

    /**
     * The UUID and name of a listed player, or null.
     */
    public Pair<UUID, String> getPlayer(final long uniqueId) {
        return this.players.get(uniqueId);
    }

}
