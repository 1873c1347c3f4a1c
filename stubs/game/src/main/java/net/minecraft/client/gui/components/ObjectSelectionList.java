// Stand-in for the game's client class ObjectSelectionList (plain).
package net.minecraft.client.gui.components;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
}
