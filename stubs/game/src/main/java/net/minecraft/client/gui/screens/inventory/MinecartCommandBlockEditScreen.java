// Stand-in for the game's client class MinecartCommandBlockEditScreen (plain).
package net.minecraft.client.gui.screens.inventory;

public class MinecartCommandBlockEditScreen extends AbstractCommandBlockEditScreen {
}
