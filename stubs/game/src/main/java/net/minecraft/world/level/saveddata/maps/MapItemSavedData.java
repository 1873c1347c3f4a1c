// Stand-in for the game's class net.minecraft.world.level.saveddata.maps.MapItemSavedData.
package net.minecraft.world.level.saveddata.maps;

public class MapItemSavedData {

}
