// Stand-in for the game's class net.minecraft.world.inventory.EnchantmentMenu.
package net.minecraft.world.inventory;

public class EnchantmentMenu extends AbstractContainerMenu {

}
