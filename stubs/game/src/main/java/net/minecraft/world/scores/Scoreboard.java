// Stand-in for the game's class net.minecraft.world.scores.Scoreboard: scores by objective and teams by player.
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Scoreboard {
    /**
     * Nothing fills these maps, so scores stay empty and teams null.
     */
    private final Map<Objective, Map<String, PlayerScoreEntry>> scores = new HashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public List<PlayerScoreEntry> listPlayerScores(final Objective objective) {
        return new ArrayList<>(this.scores.getOrDefault(objective, Map.of()).values());
    }

    public PlayerTeam getPlayersTeam(final String player) {
        return this.teamsByPlayer.get(player);
    }
}
