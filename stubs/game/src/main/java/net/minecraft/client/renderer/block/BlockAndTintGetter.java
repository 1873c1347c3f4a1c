// Stand-in for the game's client class BlockAndTintGetter (plain).
package net.minecraft.client.renderer.block;

public interface BlockAndTintGetter {
}
