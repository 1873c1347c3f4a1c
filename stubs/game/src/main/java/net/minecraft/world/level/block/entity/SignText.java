// Stand-in for the game's class net.minecraft.world.level.block.entity.SignText.
package net.minecraft.world.level.block.entity;

public class SignText {

}
