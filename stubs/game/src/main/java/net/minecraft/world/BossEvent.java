// Stand-in for the game's class BossEvent (plain).
package net.minecraft.world;

import java.util.UUID;

public abstract class BossEvent {
    private final UUID id;
    protected float progress = 1.0F;

    protected BossEvent(final UUID id) {
        this.id = id;
    }

    public UUID getId() {
        return this.id;
    }

    public float getProgress() {
        return this.progress;
    }
}
