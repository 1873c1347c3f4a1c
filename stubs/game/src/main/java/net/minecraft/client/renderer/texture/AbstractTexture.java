// Stand-in for the game's client class AbstractTexture (plain).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
}
