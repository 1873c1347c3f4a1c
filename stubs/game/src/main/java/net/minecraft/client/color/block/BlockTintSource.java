// Stand-in for the game's client class BlockTintSource (plain).
package net.minecraft.client.color.block;

public class BlockTintSource {
}
