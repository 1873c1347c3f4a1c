// Stand-in for the game's client class BlindnessFogEnvironment (plain).
package net.minecraft.client.renderer.fog.environment;

public class BlindnessFogEnvironment extends FogEnvironment {
}
