// Stand-in for the game's client class FogEnvironment (plain).
package net.minecraft.client.renderer.fog.environment;

public abstract class FogEnvironment {
}
