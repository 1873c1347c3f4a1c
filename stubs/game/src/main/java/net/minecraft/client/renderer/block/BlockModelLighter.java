// Stand-in for the game's client class BlockModelLighter (plain).
package net.minecraft.client.renderer.block;

public class BlockModelLighter {
}
