// Stand-in for the game's client class MouseHandler (plain).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

public class MouseHandler {
    private double xpos;
    private double ypos;

    public double getScaledXPos(final Window window) {
        return this.xpos * window.getGuiScaledWidth() / window.getScreenWidth();
    }

    public double getScaledYPos(final Window window) {
        return this.ypos * window.getGuiScaledHeight() / window.getScreenHeight();
    }

    public void setPos(final double x, final double y) {
        this.xpos = x;
        this.ypos = y;
    }
}
