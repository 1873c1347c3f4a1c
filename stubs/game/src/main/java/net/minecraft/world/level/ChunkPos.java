// Stand-in for the game's record net.minecraft.world.level.ChunkPos.
package net.minecraft.world.level;

public record ChunkPos() {

}
