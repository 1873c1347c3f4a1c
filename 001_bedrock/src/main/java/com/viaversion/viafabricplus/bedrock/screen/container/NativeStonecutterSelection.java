package com.viaversion.viafabricplus.bedrock.screen.container;

public final class NativeStonecutterSelection {
    private NativeStonecutterSelection() {}

    /**
     * Returns button 0 when nothing is selected yet and options exist, otherwise -1.
     */
    public static int button(int javaSelected, int options) {
        // A negative option count is treated like zero.
        return javaSelected < 0 && options > 0 ? 0 : -1;
    }
}
