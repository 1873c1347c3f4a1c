package com.viaversion.viafabricplus.bedrock.screen.ui;

/**
 * A screen that decides whether the game's HUD is drawn behind it. The HUD hook asks the open
 * screen and skips the HUD while this returns false.
 */
public interface NativeUiHudPolicy {
    boolean renderHud();
}
