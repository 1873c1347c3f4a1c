// Stand-in for the game's class net.minecraft.world.level.BaseCommandBlock.
package net.minecraft.world.level;

import net.minecraft.network.chat.Component;

public class BaseCommandBlock {
    private String command = "";
    private boolean trackOutput = true;
    private Component lastOutput;

    public String getCommand() {
        return this.command;
    }

    public void setCommand(final String command) {
        this.command = command;
    }

    public boolean isTrackOutput() {
        return this.trackOutput;
    }

    public void setTrackOutput(final boolean trackOutput) {
        this.trackOutput = trackOutput;
    }

    public Component getLastOutput() {
        return this.lastOutput;
    }

    public void setLastOutput(final Component lastOutput) {
        this.lastOutput = lastOutput;
    }
}
