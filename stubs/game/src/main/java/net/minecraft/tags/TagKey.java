// Stand-in for the game's record net.minecraft.tags.TagKey.
package net.minecraft.tags;

public record TagKey<T>() {

}
