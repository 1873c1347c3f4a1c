// Stand-in for the game's record net.minecraft.world.scores.PlayerScoreEntry.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.numbers.NumberFormat;

public record PlayerScoreEntry(String owner, int value, Component display, NumberFormat numberFormatOverride) {
    public boolean isHidden() {
        return this.owner.startsWith("#");
    }

    public Component ownerName() {
        return this.display != null ? this.display : Component.literal(this.owner);
    }

    public MutableComponent formatValue(final NumberFormat fallback) {
        return (this.numberFormatOverride != null ? this.numberFormatOverride : fallback).format(this.value);
    }
}
