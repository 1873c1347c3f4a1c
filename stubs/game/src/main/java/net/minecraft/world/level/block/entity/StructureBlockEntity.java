// Stand-in for the game's class net.minecraft.world.level.block.entity.StructureBlockEntity.
package net.minecraft.world.level.block.entity;

public class StructureBlockEntity {

}
