// Stand-in for the game's class net.minecraft.world.item.BannerItem.
package net.minecraft.world.item;

public class BannerItem extends BlockItem {

}
