// Stand-in for the game's class net.minecraft.world.level.saveddata.maps.MapItemSavedData.
package net.minecraft.world.level.saveddata.maps;

public class MapItemSavedData {
    public final byte scale;
    public final boolean locked;
    public byte[] colors = new byte[16384];

    public MapItemSavedData(final byte scale, final boolean locked) {
        this.scale = scale;
        this.locked = locked;
    }
}
