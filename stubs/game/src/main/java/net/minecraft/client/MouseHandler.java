// Stand-in for the game's client class MouseHandler (plain).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

public class MouseHandler {
    private double xpos;
    private double ypos;
    private double accumulatedDX;
    private double accumulatedDY;

    public double getScaledXPos(final Window window) {
        return this.xpos * window.getGuiScaledWidth() / window.getScreenWidth();
    }

    public double getScaledYPos(final Window window) {
        return this.ypos * window.getGuiScaledHeight() / window.getScreenHeight();
    }

    private void turnPlayer(final double movementTime) {
        final Minecraft minecraft = Minecraft.getInstance();
        // Ignores movementTime and applies no camera smoothing or inverted Y, both of which the
        // game handles when turning the player.
        final double speed = minecraft.options.sensitivity().get() * 0.6 + 0.2;
        final double scale = speed * speed * speed * 8.0;
        if (minecraft.player != null) minecraft.player.turn(this.accumulatedDX * scale, this.accumulatedDY * scale);
        this.accumulatedDX = 0.0;
        this.accumulatedDY = 0.0;
    }

    public void grabMouse() {
        KeyMapping.setAll();
    }

    public void setPos(final double x, final double y) {
        this.xpos = x;
        this.ypos = y;
    }
}
