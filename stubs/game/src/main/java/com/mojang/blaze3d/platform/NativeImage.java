// Stand-in for the game library's NativeImage (plain, no GPU/window/sound).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * useCalloc is ignored here. Pixels are always a zeroed Java int array, where the game library
     * allocates native memory.
     */
    public NativeImage(final int width, final int height, final boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public NativeImage(final int width, final int height) {
        this(width, height, true);
    }

    /**
     * Decodes through ImageIO rather than the game library's STB decoder. Each pixel is stored as
     * the ARGB value getRGB returns.
     */
    public static NativeImage read(final InputStream input) throws IOException {
        final BufferedImage image = ImageIO.read(input);
        if (image == null) throw new IOException("Could not load image");
        final NativeImage result = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) result.setPixel(x, y, image.getRGB(x, y));
        }
        return result;
    }

    public static NativeImage read(final byte[] bytes) throws IOException {
        return read(new ByteArrayInputStream(bytes));
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    private int index(final int x, final int y) {
        if (this.pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + this.width + ", " + this.height + ")");
        return y * this.width + x;
    }

    public int getPixel(final int x, final int y) {
        return this.pixels[this.index(x, y)];
    }

    public void setPixel(final int x, final int y, final int argb) {
        this.pixels[this.index(x, y)] = argb;
    }

    public void setPixelABGR(final int x, final int y, final int abgr) {
        this.setPixel(x, y, abgr & 0xFF00FF00 | (abgr & 0xFF) << 16 | abgr >> 16 & 0xFF);
    }

    public byte getLuminanceOrAlpha(final int x, final int y) {
        final int argb = this.getPixel(x, y);
        final int red = argb >> 16 & 0xFF;
        final int green = argb >> 8 & 0xFF;
        final int blue = argb & 0xFF;
        return (byte) (red == green && green == blue ? red : argb >>> 24);
    }

    public boolean isClosed() {
        return this.pixels == null;
    }

    @Override
    public void close() {
        this.pixels = null;
    }
}
