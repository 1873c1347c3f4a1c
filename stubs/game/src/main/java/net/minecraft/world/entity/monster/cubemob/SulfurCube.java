// Stand-in for the game's class net.minecraft.world.entity.monster.cubemob.SulfurCube.
package net.minecraft.world.entity.monster.cubemob;

public class SulfurCube extends AbstractCubeMob {

}
