// Stand-in for the game's enum net.minecraft.world.inventory.ContainerInput (the kinds of slot clicks).
package net.minecraft.world.inventory;

public enum ContainerInput {
    PICKUP,
    QUICK_MOVE,
    SWAP,
    CLONE,
    THROW,
    QUICK_CRAFT,
    PICKUP_ALL
}
