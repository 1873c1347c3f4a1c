// Stand-in for the game's class net.minecraft.nbt.ByteArrayTag.
package net.minecraft.nbt;

public class ByteArrayTag implements Tag {

}
