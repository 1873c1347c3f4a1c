// Stand-in for the game's client class SubmitNodeCollector (plain).
package net.minecraft.client.renderer;

public interface SubmitNodeCollector {
}
