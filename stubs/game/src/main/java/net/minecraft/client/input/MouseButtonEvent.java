// Stand-in for the game's client class MouseButtonEvent (plain).
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) implements InputWithModifiers {
    public MouseButtonEvent(final double x, final double y, final int button, final int modifiers) {
        this(x, y, new MouseButtonInfo(button, modifiers));
    }

    public int button() {
        return this.buttonInfo.button();
    }

    @Override
    public int modifiers() {
        return this.buttonInfo.modifiers();
    }
}
