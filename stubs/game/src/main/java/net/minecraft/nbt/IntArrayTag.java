// Stand-in for the game's class net.minecraft.nbt.IntArrayTag.
package net.minecraft.nbt;

public class IntArrayTag implements Tag {

}
