// Stand-in for the game's class net.minecraft.nbt.NbtIo.
package net.minecraft.nbt;

public class NbtIo {

}
