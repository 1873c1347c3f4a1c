// Stand-in for the game's client class ParticleEngine (plain).
package net.minecraft.client.particle;

public class ParticleEngine {
}
