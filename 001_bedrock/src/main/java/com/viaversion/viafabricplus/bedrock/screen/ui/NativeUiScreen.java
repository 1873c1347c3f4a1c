package com.viaversion.viafabricplus.bedrock.screen.ui;

/** A game screen drawn from a native UI scene. */
public interface NativeUiScreen {
    /** Whether taking damage closes the screen (the scene's close_on_player_hurt). */
    boolean closeOnPlayerHurt();

    /** The area the scene is laid out in. */
    default NativeUiViewport nativeViewport() {
        return NativeUiViewport.current();
    }
}
