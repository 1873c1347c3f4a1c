// Stand-in for the game's client class GuiItemRenderState (plain).
package net.minecraft.client.gui.render.state;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import org.joml.Matrix3x2fc;
import org.jspecify.annotations.Nullable;

public class GuiItemRenderState {
    private final Matrix3x2fc pose;
    private final int x;
    private final int y;
    private final @Nullable ScreenRectangle scissorArea;

    public GuiItemRenderState(final Matrix3x2fc pose, final int x, final int y, final @Nullable ScreenRectangle scissorArea) {
        this.pose = pose;
        this.x = x;
        this.y = y;
        this.scissorArea = scissorArea;
    }

    public Matrix3x2fc pose() {
        return this.pose;
    }

    public int x() {
        return this.x;
    }

    public int y() {
        return this.y;
    }

    public @Nullable ScreenRectangle scissorArea() {
        return this.scissorArea;
    }
}
