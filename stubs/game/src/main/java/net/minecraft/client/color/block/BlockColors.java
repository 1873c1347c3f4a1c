// Stand-in for the game's client class BlockColors (plain).
package net.minecraft.client.color.block;

public class BlockColors {
}
