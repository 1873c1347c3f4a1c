/*
 * Decodes image data with ImageIO, rejecting data it cannot read and sizes outside
 * UiTextureLimits. A decoded image becomes a DynamicTexture by copying its pixels into a
 * NativeImage.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

import net.draberia.viabedrock.api.resourcepack.ui.UiTextureLimits;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/** A pack texture stored as JPEG, which the game's own reader does not take. */
public final class NativeUiJpegTexture extends DynamicTexture {
    public NativeUiJpegTexture(final Identifier id, final BufferedImage image) {
        // The texture's label is the identifier's string form, computed on demand.
        super(id::toString, pixels(image));
    }

    /** Throws when the data is no image or exceeds the UI texture limits. */
    public static BufferedImage decode(final InputStream input) throws IOException {
        // ImageIO.read returns null when no installed reader recognises the data; that case
        // becomes an IOException.
        final BufferedImage image = ImageIO.read(input);
        if (image == null) throw new IOException("Unsupported native UI image");
        if (!UiTextureLimits.supportsDimensions(image.getWidth(), image.getHeight())) {
            throw new IOException("Native UI texture exceeds size limits");
        }
        return image;
    }

    private static NativeImage pixels(final BufferedImage image) {
        final NativeImage pixels = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < image.getHeight(); y++) {
            // Pixels are copied one by one from getRGB, which yields packed ARGB in the default
            // sRGB space.
            for (int x = 0; x < image.getWidth(); x++) pixels.setPixel(x, y, image.getRGB(x, y));
        }
        return pixels;
    }
}
