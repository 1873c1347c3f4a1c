// Stand-in for the game's class net.minecraft.world.level.BaseCommandBlock.
package net.minecraft.world.level;

public class BaseCommandBlock {
    private boolean trackOutput = true;

    public boolean isTrackOutput() {
        return this.trackOutput;
    }

    public void setTrackOutput(final boolean trackOutput) {
        this.trackOutput = trackOutput;
    }
}
