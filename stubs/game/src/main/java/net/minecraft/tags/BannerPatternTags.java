// Stand-in for the game's class net.minecraft.tags.BannerPatternTags.
package net.minecraft.tags;

public class BannerPatternTags {

}
