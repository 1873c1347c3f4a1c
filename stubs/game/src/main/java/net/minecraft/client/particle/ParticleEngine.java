// Stand-in for the game's client class ParticleEngine (plain).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class ParticleEngine {
    protected ClientLevel level;

    public ParticleEngine(final ClientLevel level) {
        this.level = level;
    }

    public void tick() {
    }
}
