// Stand-in for the game's client class StructureBlockEditScreen (plain).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;

public class StructureBlockEditScreen extends Screen {
}
