// Stand-in for the game library's Blaze3D (plain, no GPU/window/sound).
package com.mojang.blaze3d;

import java.net.URI;

public final class Blaze3D {
    private Blaze3D() {
    }

    public static void openUri(final URI uri) {
    }
}
