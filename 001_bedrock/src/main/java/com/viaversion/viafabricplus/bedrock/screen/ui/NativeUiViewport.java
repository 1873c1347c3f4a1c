package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.mojang.blaze3d.platform.Window;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;

import net.minecraft.client.Minecraft;

/**
 * The native UI's drawing area: its size in native UI units, the device pixels per unit and the
 * factor from units to the game's GUI coordinates.
 */
public record NativeUiViewport(int width, int height, int scale, float renderScale) {
    public static NativeUiViewport current() {
        final Window window = Minecraft.getInstance().getWindow();
        final int guiScale = Math.max(1, window.getGuiScale());
        // One native unit spans as many device pixels as one GUI unit, or one GUI scale step fewer
        // or more as the native UI scale setting asks.
        final int scale = switch (ViaFabricPlusBedrock.impl().settings().nativeUiScale().value()) {
            case SMALLER -> Math.max(1, guiScale - 1);
            case DEFAULT -> guiScale;
            case LARGER -> guiScale + 1;
        };
        return new NativeUiViewport(window.getWidth() / scale, window.getHeight() / scale, scale, scale / (float) guiScale);
    }

    /** A GUI x coordinate in native units. */
    public double pointerX(final double guiX) {
        return guiX / renderScale;
    }

    public double pointerY(final double guiY) {
        return guiY / renderScale;
    }
}
