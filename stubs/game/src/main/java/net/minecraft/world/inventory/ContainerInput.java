// Stand-in for the game's enum net.minecraft.world.inventory.ContainerInput.
package net.minecraft.world.inventory;

public enum ContainerInput {
    ;
}
