// Stand-in for the game's client class PlayerSkinWidget (plain).
package net.minecraft.client.gui.components;

public class PlayerSkinWidget extends AbstractWidget {
}
