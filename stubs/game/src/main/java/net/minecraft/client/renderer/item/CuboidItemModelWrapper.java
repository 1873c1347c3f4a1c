// Stand-in for the game's client class CuboidItemModelWrapper (plain).
package net.minecraft.client.renderer.item;

public class CuboidItemModelWrapper {
}
