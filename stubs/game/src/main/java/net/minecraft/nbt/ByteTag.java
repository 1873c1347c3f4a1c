// Stand-in for the game's record net.minecraft.nbt.ByteTag.
package net.minecraft.nbt;

public record ByteTag() implements Tag {

}
