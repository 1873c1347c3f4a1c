// Stand-in for the game's client class AbstractSignRenderer (plain).
package net.minecraft.client.renderer.blockentity;

public abstract class AbstractSignRenderer {
}
