// Stand-in for the game's class net.minecraft.world.scores.PlayerTeam.
package net.minecraft.world.scores;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class PlayerTeam {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new HashSet<>();
    private Component playerPrefix = Component.empty();
    private Component playerSuffix = Component.empty();

    public PlayerTeam(final Scoreboard scoreboard, final String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    public Scoreboard getScoreboard() {
        return this.scoreboard;
    }

    public String getName() {
        return this.name;
    }

    public Set<String> getPlayers() {
        return this.players;
    }

    public Component getPlayerPrefix() {
        return this.playerPrefix;
    }

    public void setPlayerPrefix(final Component playerPrefix) {
        this.playerPrefix = playerPrefix == null ? Component.empty() : playerPrefix;
    }

    public Component getPlayerSuffix() {
        return this.playerSuffix;
    }

    public void setPlayerSuffix(final Component playerSuffix) {
        this.playerSuffix = playerSuffix == null ? Component.empty() : playerSuffix;
    }

    public MutableComponent getFormattedName(final Component name) {
        return Component.empty().append(this.playerPrefix).append(name).append(this.playerSuffix);
    }

    public static MutableComponent formatNameForTeam(final PlayerTeam team, final Component name) {
        return team == null ? name.copy() : team.getFormattedName(name);
    }
}
