// Stand-in for the game's record net.minecraft.world.item.component.CustomModelData.
package net.minecraft.world.item.component;

public record CustomModelData() {

}
