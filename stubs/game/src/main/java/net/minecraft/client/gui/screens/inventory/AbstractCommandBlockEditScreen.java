// Stand-in for the game's client class AbstractCommandBlockEditScreen (plain).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;

public abstract class AbstractCommandBlockEditScreen extends Screen {
}
