package net.draberia.viabedrock.api.resourcepack.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Decoding pack images: TGA, PNG with a wrong zlib checksum, and the size limit.
 */
class ImageDecodingTest {

    @Test
    void runLengthTrueColorTgaFillsFromTheBottomRow() {
        final byte[] tga = new byte[18 + 1 + 3 + 1 + 6];
        tga[2] = 10; // run-length true colour
        tga[12] = 2; // width
        tga[14] = 2; // height
        tga[16] = 24;
        int offset = 18;
        tga[offset++] = (byte) 0x81; // two pixels of one colour
        tga[offset++] = 0; tga[offset++] = 0; tga[offset++] = (byte) 0xFF; // red, stored blue-green-red
        tga[offset++] = 0x01; // two raw pixels
        tga[offset++] = 0; tga[offset++] = (byte) 0xFF; tga[offset++] = 0; // green
        tga[offset++] = (byte) 0xFF; tga[offset++] = 0; tga[offset] = 0; // blue

        final BufferedImage image = TgaImage.read(tga);
        assertEquals(0xFFFF0000, image.getRGB(0, 1));
        assertEquals(0xFFFF0000, image.getRGB(1, 1));
        assertEquals(0xFF00FF00, image.getRGB(0, 0));
        assertEquals(0xFF0000FF, image.getRGB(1, 0));

        // A run longer than the image is rejected.
        tga[18] = (byte) 0x85;
        assertThrows(IllegalArgumentException.class, () -> TgaImage.read(tga));
    }

    @Test
    void aPngWithAWrongZlibChecksumIsRepaired() throws IOException {
        final BufferedImage source = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
        source.setRGB(1, 0, 0xFF123456);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(source, "png", out);
        final byte[] png = out.toByteArray();
        assertNull(PngZlibChecksum.repair(png));

        // The Adler-32 ends the IDAT data, just before the chunk CRC and the 12-byte IEND chunk.
        png[png.length - 12 - 4 - 1] ^= 0x55;
        final byte[] repaired = PngZlibChecksum.repair(png);
        assertEquals(0xFF123456, ImageIO.read(new ByteArrayInputStream(repaired)).getRGB(1, 0));
    }

    @Test
    void imagesLargerThanAnEighthOfTheHeapAreRefused() {
        ImageDecodingLimit.require(4096, 4096, 512L << 20);
        assertThrows(IllegalArgumentException.class, () -> ImageDecodingLimit.require(4096, 4096, 256L << 20));
        assertThrows(IllegalArgumentException.class, () -> ImageDecodingLimit.require(0, 16, 512L << 20));
    }

}
