// Stand-in for the game's client class EnchantmentScreen (plain).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.inventory.EnchantmentMenu;

public class EnchantmentScreen extends AbstractContainerScreen<EnchantmentMenu> {
}
