// Stand-in for the game's client class EnchantmentNames (plain).
package net.minecraft.client.gui.screens.inventory;

public class EnchantmentNames {
}
