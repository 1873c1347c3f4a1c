/*
 * Tells PNG from TGA by the leading bytes and passes both to the library's lazy image decoder,
 * turning a null image into an IOException.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.awt.image.BufferedImage;
import java.io.IOException;

import net.draberia.viabedrock.api.resourcepack.content.Content;

/**
 * Decodes a pack texture given as PNG or TGA bytes.
 */
final class BedrockParticleTexture {
    private BedrockParticleTexture() {
    }

    static BufferedImage read(final byte[] bytes) throws IOException {
        // Only the first four bytes of the PNG signature are checked, and inputs under eight bytes
        // are always read as TGA.
        final boolean png = bytes.length >= 8 && bytes[0] == (byte) 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        final BufferedImage image = new Content.LazyImage(bytes, png ? "png" : "tga").getImage();
        if (image == null) throw new IOException("Unreadable particle texture");
        return image;
    }
}
