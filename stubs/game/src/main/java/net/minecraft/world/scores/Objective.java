// Stand-in for the game's class net.minecraft.world.scores.Objective.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;

public class Objective {
    private final Scoreboard scoreboard;
    private final String name;
    private Component displayName;
    private NumberFormat numberFormat;

    /**
     * Takes no criteria, render type or auto-update flag, unlike the game's constructor.
     */
    public Objective(final Scoreboard scoreboard, final String name, final Component displayName, final NumberFormat numberFormat) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = displayName;
        this.numberFormat = numberFormat;
    }

    public Scoreboard getScoreboard() {
        return this.scoreboard;
    }

    public String getName() {
        return this.name;
    }

    public Component getDisplayName() {
        return this.displayName;
    }

    public NumberFormat numberFormatOrDefault(final NumberFormat fallback) {
        return this.numberFormat != null ? this.numberFormat : fallback;
    }
}
