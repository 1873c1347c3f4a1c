// Stand-in for the game's record net.minecraft.nbt.IntTag.
package net.minecraft.nbt;

public record IntTag() implements Tag {

}
