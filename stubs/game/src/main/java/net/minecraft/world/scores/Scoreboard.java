// Stand-in for the game's class net.minecraft.world.scores.Scoreboard: objectives, scores and teams.
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;

public class Scoreboard {
    private final Map<String, Objective> objectives = new HashMap<>();
    private final Map<Objective, Map<String, PlayerScoreEntry>> scores = new HashMap<>();
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public Objective addObjective(final String name, final Component displayName) {
        return this.objectives.computeIfAbsent(name, key -> new Objective(this, key, displayName, null));
    }

    public Objective getObjective(final String name) {
        return this.objectives.get(name);
    }

    public void setScore(final Objective objective, final String owner, final int value) {
        this.scores.computeIfAbsent(objective, key -> new LinkedHashMap<>()).put(owner, new PlayerScoreEntry(owner, value, null, null));
    }

    public List<PlayerScoreEntry> listPlayerScores(final Objective objective) {
        return new ArrayList<>(this.scores.getOrDefault(objective, Map.of()).values());
    }

    public PlayerTeam addPlayerTeam(final String name) {
        return this.teams.computeIfAbsent(name, key -> new PlayerTeam(this, key));
    }

    public boolean addPlayerToTeam(final String player, final PlayerTeam team) {
        team.getPlayers().add(player);
        this.teamsByPlayer.put(player, team);
        return true;
    }

    public PlayerTeam getPlayersTeam(final String player) {
        return this.teamsByPlayer.get(player);
    }
}
