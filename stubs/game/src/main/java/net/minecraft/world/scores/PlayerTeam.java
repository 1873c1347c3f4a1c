// Stand-in for the game's class net.minecraft.world.scores.PlayerTeam.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class PlayerTeam {
    private final Scoreboard scoreboard;
    private final String name;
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

    public Component getPlayerPrefix() {
        return this.playerPrefix;
    }

    public void setPlayerPrefix(final Component prefix) {
        this.playerPrefix = prefix;
    }

    /**
     * Unlike the game, applies no team colour; the suffix has no setter here, so it stays empty.
     */
    public MutableComponent getFormattedName(final Component name) {
        return Component.empty().append(this.playerPrefix).append(name).append(this.playerSuffix);
    }

    public static MutableComponent formatNameForTeam(final PlayerTeam team, final Component name) {
        return team == null ? name.copy() : team.getFormattedName(name);
    }
}
