/*
 * Guards image decoders against oversized dimensions. Each side and the pixel total must be at
 * most `MAX_ARRAY_PIXELS`, and four bytes per pixel must fit within an eighth of the heap limit.
 * For example, with a 256 MiB heap, 4096x2048 passes, since 32 MiB is exactly the limit.
 */
package net.draberia.viabedrock.api.resourcepack.content;

final class ImageDecodingLimit {

    private static final long MAX_ARRAY_PIXELS = 536870909L;

    static void require(final long width, final long height) {
        // Uses the JVM's maximum heap size as the memory budget.
        require(width, height, Runtime.getRuntime().maxMemory());
    }

    static void require(final long width, final long height, final long maxMemory) {
        final long pixels = width * height;
        // Reject each side first so the pixel count cannot overflow
        if (width <= 0 || height <= 0 || width > MAX_ARRAY_PIXELS || height > MAX_ARRAY_PIXELS || pixels > MAX_ARRAY_PIXELS || pixels * Integer.BYTES > maxMemory / 8) {
            throw new IllegalArgumentException("Image dimensions " + width + "x" + height + " exceed the decoding limit");
        }
    }

    private ImageDecodingLimit() {
    }

}
