package net.draberia.viabedrock.api.resourcepack.ui;

/**
 * The largest UI texture the client draws.
 */
public final class UiTextureLimits {

    public static final int MAX_EDGE = 4096;

    private UiTextureLimits() {
    }

    /**
     * Each edge from 1 to 4096 pixels.
     */
    public static boolean supportsDimensions(final int width, final int height) {
        return width >= 1 && height >= 1 && width <= MAX_EDGE && height <= MAX_EDGE;
    }
}
