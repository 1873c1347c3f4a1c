// Stand-in for the game's class net.minecraft.world.item.component.CustomData.
package net.minecraft.world.item.component;

public class CustomData {

}
