// Stand-in for the game library's Window (plain, no GPU/window/sound).
package com.mojang.blaze3d.platform;

public class Window {
    private int width = 854;
    private int height = 480;
    private int guiScale = 2;

    /**
     * Screen and framebuffer sizes share one field here. The game library keeps them apart and
     * takes them from GLFW.
     */
    public int getScreenWidth() {
        return this.width;
    }

    public int getScreenHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getGuiScale() {
        return this.guiScale;
    }

    public int getGuiScaledWidth() {
        return Math.max(1, this.width / this.guiScale);
    }

    public int getGuiScaledHeight() {
        return Math.max(1, this.height / this.guiScale);
    }

    public void setSize(final int width, final int height, final int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }
}
