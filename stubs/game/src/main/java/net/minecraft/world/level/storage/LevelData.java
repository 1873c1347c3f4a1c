// Stand-in for the game's class net.minecraft.world.level.storage.LevelData (the client's copy: times).
package net.minecraft.world.level.storage;

public class LevelData {
    private long gameTime;
    private long dayTime;

    public long getGameTime() {
        return this.gameTime;
    }

    public void setGameTime(final long gameTime) {
        this.gameTime = gameTime;
    }

    public long getDayTime() {
        return this.dayTime;
    }
}
