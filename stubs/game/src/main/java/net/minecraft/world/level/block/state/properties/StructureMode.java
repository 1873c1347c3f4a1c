// Stand-in for the game's enum net.minecraft.world.level.block.state.properties.StructureMode.
package net.minecraft.world.level.block.state.properties;

public enum StructureMode {
    SAVE,
    LOAD,
    CORNER,
    DATA
}
