// Stand-in for the game's interface net.minecraft.nbt.Tag.
package net.minecraft.nbt;

public interface Tag {

}
