/*
 * Decodes uncompressed and run-length-encoded TGA images (color-mapped, true-color and grayscale)
 * into an ARGB `BufferedImage`. `read` validates the 18-byte header, optionally loads a palette,
 * then streams pixels through a bounds-checked `Cursor`. It writes each pixel to the position set
 * by the descriptor's origin bits. Every malformed or unsupported input raises
 * `IllegalArgumentException`.
 */
package net.draberia.viabedrock.api.resourcepack.content;

import java.awt.image.BufferedImage;

final class TgaImage {

    private static final int HEADER_SIZE = 18;

    static BufferedImage read(final byte[] data) {
        if (data.length < HEADER_SIZE) {
            throw new IllegalArgumentException("Truncated TGA header");
        }

        final int idLength = unsigned(data[0]);
        final int colorMapType = unsigned(data[1]);
        final int type = unsigned(data[2]);
        final boolean rle = type >= 8;
        final int baseType = type & 7;
        // Only image types 1–3 and their RLE forms 9–11 are accepted. Color-mapped images (base
        // type 1) must declare color map type 1, and all other types must declare 0.
        if ((type & ~0b1011) != 0 || baseType == 0 || colorMapType != (baseType == 1 ? 1 : 0)) {
            throw new IllegalArgumentException("Unsupported TGA image type or color map");
        }

        final boolean indexed = baseType == 1;
        final boolean grayscale = baseType == 3;
        final int width = word(data, 12);
        final int height = word(data, 14);
        final int bitsPerPixel = unsigned(data[16]);
        // Color-mapped pixels are 8- or 16-bit indexes. Other depths are checked by
        // `supportedDepth`.
        if (width == 0 || height == 0 || !(indexed ? bitsPerPixel == 8 || bitsPerPixel == 16 : supportedDepth(bitsPerPixel, grayscale))) {
            throw new IllegalArgumentException("Unsupported TGA dimensions or pixel depth");
        }
        ImageDecodingLimit.require(width, height);

        final int descriptor = unsigned(data[17]);
        // Bits 6 and 7 of the descriptor select interleaving, which must be zero.
        if ((descriptor & 0b1100_0000) != 0) {
            throw new IllegalArgumentException("Unsupported TGA interleaving");
        }

        final Cursor cursor = new Cursor(data, HEADER_SIZE + idLength);
        final int[] palette;
        if (indexed) {
            final int paletteBits = unsigned(data[7]);
            final int paletteLength = word(data, 5);
            if (paletteLength == 0 || !supportedDepth(paletteBits, false)) {
                throw new IllegalArgumentException("Unsupported TGA palette");
            }
            // Skips the number of bytes given by the header word at offset 3 before reading
            // `paletteLength` palette entries.
            cursor.skip(word(data, 3));
            palette = new int[paletteLength];
            for (int index = 0; index < paletteLength; index++) {
                palette[index] = color(cursor, paletteBits, false);
            }
        } else {
            palette = null;
        }

        final boolean rightToLeft = (descriptor & 0b0001_0000) != 0;
        final boolean topToBottom = (descriptor & 0b0010_0000) != 0;
        // Cannot overflow, because `ImageDecodingLimit` has already bounded width times height.
        final int pixels = width * height;
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int pixel = 0;
        while (pixel < pixels) {
            // RLE packet header: high bit marks a repeated color, low 7 bits hold the count minus one
            final int header = rle ? cursor.read() : 0;
            final int run = rle ? 1 + (header & 0x7F) : 1;
            // A run may not spill past the last pixel. For example, header `0x85` gives a run of
            // 6, so it needs at least 6 pixels left.
            if (run > pixels - pixel) {
                throw new IllegalArgumentException("TGA packet exceeds image bounds");
            }
            final boolean packet = rle && (header & 0x80) != 0;
            // A repeated packet reads one color and reuses it for the whole run; a raw packet
            // reads a color for each pixel.
            final int packetColor = packet ? pixel(cursor, bitsPerPixel, grayscale, palette) : 0;
            for (int step = 0; step < run; step++, pixel++) {
                final int color = packet ? packetColor : pixel(cursor, bitsPerPixel, grayscale, palette);
                final int x = rightToLeft ? width - 1 - pixel % width : pixel % width;
                // Without the top-to-bottom bit the origin is bottom-left. For example, in a 4x3
                // image pixel 9 is column 1, row 2, and lands at y = 3 - 1 - 2 = 0.
                final int y = topToBottom ? pixel / width : height - 1 - pixel / width;
                image.setRGB(x, y, color);
            }
        }
        return image;
    }

    private static boolean supportedDepth(final int bits, final boolean grayscale) {
        return grayscale ? bits == 8 || bits == 16 : bits == 8 || bits == 15 || bits == 16 || bits == 24 || bits == 32;
    }

    private static int pixel(final Cursor cursor, final int bits, final boolean grayscale, final int[] palette) {
        if (palette == null) {
            return color(cursor, bits, grayscale);
        }
        final int index = bits == 8 ? cursor.read() : cursor.read() | cursor.read() << 8;
        // An index past the palette's end falls back to entry 0 instead of throwing.
        return palette[index < palette.length ? index : 0];
    }

    private static int color(final Cursor cursor, final int bits, final boolean grayscale) {
        if (bits == 8) {
            // Multiplying by `0x10101` copies the gray byte into red, green and blue, so `0x40`
            // becomes `0x404040`, fully opaque.
            return 0xFF000000 | cursor.read() * 0x10101;
        }
        if (bits == 16 && grayscale) {
            final int value = cursor.read();
            // 16-bit grayscale stores gray first and alpha second.
            return cursor.read() << 24 | value * 0x10101;
        }
        if (bits == 15 || bits == 16) {
            final int value = cursor.read() | cursor.read() << 8;
            // Five bits per channel in little-endian order: red at bits 10–14, green at 5–9, blue
            // at 0–4. Bit 15 is ignored and alpha is always opaque.
            return 0xFF000000 | scale5(value >> 10) << 16 | scale5(value >> 5) << 8 | scale5(value);
        }
        // 24- and 32-bit pixels are stored blue, green, red, then alpha for 32-bit.
        final int blue = cursor.read();
        final int green = cursor.read();
        final int red = cursor.read();
        final int alpha = bits == 32 ? cursor.read() : 0xFF;
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    private static int scale5(final int value) {
        // Stretches 0–31 to 0–255, so 16 becomes 131 and 31 becomes 255.
        return (value & 31) * 255 / 31;
    }

    private static int word(final byte[] data, final int offset) {
        // TGA header fields are little-endian 16-bit values.
        return unsigned(data[offset]) | unsigned(data[offset + 1]) << 8;
    }

    private static int unsigned(final byte value) {
        return Byte.toUnsignedInt(value);
    }

    private TgaImage() {
    }

    /**
     * Read position over the TGA bytes. It throws `IllegalArgumentException` instead of running
     * past the array.
     */
    private static final class Cursor {
        private final byte[] data;
        private int offset;

        private Cursor(final byte[] data, final int offset) {
            this.data = data;
            this.offset = offset;
        }

        private int read() {
            if (offset >= data.length) {
                throw new IllegalArgumentException("Truncated TGA pixel data");
            }
            return unsigned(data[offset++]);
        }

        private void skip(final int length) {
            // Compares against the remaining bytes rather than computing `offset + length`.
            if (length > data.length - offset) {
                throw new IllegalArgumentException("Truncated TGA color map");
            }
            offset += length;
        }
    }

}
