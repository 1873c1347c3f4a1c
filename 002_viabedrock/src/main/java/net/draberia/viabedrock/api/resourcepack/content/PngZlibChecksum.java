/*
 * Repairs PNG files whose zlib stream carries a wrong Adler-32 trailer. It walks the chunks,
 * concatenates the consecutive `IDAT` payloads, and checks the zlib header. It then inflates the
 * data to compute the real checksum and splices one rebuilt `IDAT` in place of the originals, with
 * a fresh CRC-32.
 */
package net.draberia.viabedrock.api.resourcepack.content;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

final class PngZlibChecksum {

    private static final byte[] SIGNATURE = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
    private static final int IHDR = 0x49484452;
    private static final int IDAT = 0x49444154;
    private static final int IEND = 0x49454E44;

    /**
     * Rewrites the PNG with a corrected zlib Adler-32 checksum merged into a single IDAT chunk.
     * Returns null if the PNG is invalid or its checksum is already correct.
     */
    static byte[] repair(final byte[] png) {
        if (png.length < SIGNATURE.length || !Arrays.equals(png, 0, SIGNATURE.length, SIGNATURE, 0, SIGNATURE.length)) {
            return null;
        }
        final ByteBuffer input = ByteBuffer.wrap(png);
        input.position(SIGNATURE.length);
        final ByteArrayOutputStream zlibData = new ByteArrayOutputStream();
        long expectedRawLength = -1;
        int firstIdatOffset = -1;
        int afterIdatOffset = -1;
        // Each chunk needs at least 12 bytes: a 4-byte length, a 4-byte type and a 4-byte CRC.
        while (input.remaining() >= 12) {
            final int chunkOffset = input.position();
            final int length = input.getInt();
            final int type = input.getInt();
            // The data length must leave room for the 4-byte CRC after it.
            if (length < 0 || length > input.remaining() - 4) {
                return null;
            }
            if (type == IHDR && length >= 13) {
                final long width = Integer.toUnsignedLong(input.getInt(chunkOffset + 8));
                final long height = Integer.toUnsignedLong(input.getInt(chunkOffset + 12));
                // Throws `IllegalArgumentException` for oversized images rather than returning
                // null, and the exception propagates out of `repair`.
                ImageDecodingLimit.require(width, height);
                // Upper bound on inflated output: 8 bytes per pixel plus 2 per row, plus 8. For
                // example, a 4x2 image allows 2 * (32 + 2) + 8 = 76 bytes.
                expectedRawLength = height * (width * 8 + 2) + 8;
            } else if (type == IDAT) {
                // IDAT chunks must follow the header and be consecutive
                if (expectedRawLength < 0 || firstIdatOffset >= 0 && afterIdatOffset != chunkOffset) {
                    return null;
                }
                if (firstIdatOffset < 0) {
                    firstIdatOffset = chunkOffset;
                }
                // Copies only the chunk's data, skipping its length and type fields and its CRC.
                zlibData.write(png, chunkOffset + 8, length);
                afterIdatOffset = chunkOffset + 12 + length;
            }
            // Moves past the data and the CRC to the next chunk header; chunks other than `IHDR`
            // and `IDAT` are skipped unread.
            input.position(chunkOffset + 12 + length);
            if (type == IEND) {
                break;
            }
        }
        if (firstIdatOffset < 0) {
            return null;
        }
        final byte[] zlib = zlibData.toByteArray();
        // Requires a 2-byte header and a 4-byte checksum at minimum. Compression method 8
        // (deflate), no preset dictionary, and the big-endian header value divisible by 31, as in
        // the zlib format.
        if (zlib.length < 6 || (zlib[0] & 0x0F) != 8 || (zlib[1] & 0x20) != 0 || (((zlib[0] & 0xFF) << 8) | (zlib[1] & 0xFF)) % 31 != 0) {
            return null;
        }
        final Adler32 adler32 = new Adler32();
        // Raw-deflate mode, because the 2-byte zlib header is skipped in `setInput` and the
        // trailer is checked by hand.
        final Inflater inflater = new Inflater(true);
        try {
            inflater.setInput(zlib, 2, zlib.length - 2);
            final byte[] buffer = new byte[65536];
            long totalOut = 0;
            while (!inflater.finished()) {
                final int read = inflater.inflate(buffer);
                // No output while unfinished means the stream needs more input or a dictionary, so
                // it is truncated or invalid.
                if (read == 0 && !inflater.finished()) {
                    return null;
                }
                totalOut += read;
                if (totalOut > expectedRawLength) {
                    return null;
                }
                adler32.update(buffer, 0, read);
            }
            // `getBytesRead` counts only consumed deflate bytes, so the stored checksum is read
            // right after them. Any trailing bytes beyond it are dropped from the rebuilt stream.
            final long compressedLength = 2 + inflater.getBytesRead();
            if (compressedLength + 4 > zlib.length) {
                return null;
            }
            final int actualChecksum = (int) adler32.getValue();
            final int storedChecksum = ByteBuffer.wrap(zlib, (int) compressedLength, 4).getInt();
            if (storedChecksum == actualChecksum) {
                return null;
            }
            final ByteBuffer repairedStream = ByteBuffer.allocate((int) compressedLength + 4).put(zlib, 0, (int) compressedLength).putInt(actualChecksum);
            final CRC32 crc32 = new CRC32();
            // A PNG chunk CRC covers the type field and the data, not the length.
            crc32.update(ByteBuffer.allocate(4).putInt(IDAT).array());
            crc32.update(repairedStream.array());
            // Size is the bytes before the first `IDAT`, plus 12 for the new chunk's length, type
            // and CRC, plus the rebuilt stream, plus everything after the last `IDAT`.
            final ByteBuffer output = ByteBuffer.allocate(firstIdatOffset + 12 + repairedStream.capacity() + png.length - afterIdatOffset);
            output.put(png, 0, firstIdatOffset);
            output.putInt(repairedStream.capacity()).putInt(IDAT).put(repairedStream.array()).putInt((int) crc32.getValue());
            output.put(png, afterIdatOffset, png.length - afterIdatOffset);
            return output.array();
        } catch (DataFormatException e) {
            return null;
        } finally {
            inflater.end();
        }
    }

    private PngZlibChecksum() {
    }

}
