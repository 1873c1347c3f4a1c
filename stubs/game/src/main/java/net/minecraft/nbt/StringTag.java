// Stand-in for the game's record net.minecraft.nbt.StringTag.
package net.minecraft.nbt;

public record StringTag() implements Tag {

}
