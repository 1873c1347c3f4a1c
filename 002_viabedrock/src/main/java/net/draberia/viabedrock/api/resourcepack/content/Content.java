package net.draberia.viabedrock.api.resourcepack.content;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The files of a resource pack by path ("textures/blocks/stone.png"), with readers and writers for
 * the formats packs hold.
 */
public abstract class Content {

    /**
     * Bedrock looks an image up by its path without extension and takes the first of these that
     * exists.
     */
    private static final List<String> IMAGE_EXTENSIONS = List.of("png", "tga", "jpg");

    /**
     * The bytes at the path, or null if there is no such file.
     */
    public abstract byte[] get(String path);

    public abstract void put(String path, byte[] data);

    /**
     * Like put, but the file is written into the zip without compression.
     */
    public abstract void putStored(String path, byte[] data);

    public abstract boolean contains(String path);

    /**
     * Every path in this content, in the order the files were added.
     */
    protected abstract Collection<String> paths();

    /**
     * Whether the file is to be written without compression.
     */
    protected abstract boolean isStored(String path);

    public int size() {
        return this.paths().size();
    }

    /**
     * The paths below the prefix that end with the suffix, in any depth of sub folders.
     */
    public Collection<String> getFilesDeep(final String prefix, final String suffix) {
        return this.paths().stream().filter(path -> path.startsWith(prefix) && path.endsWith(suffix)).toList();
    }

    public String getString(final String path) {
        final byte[] data = this.get(path);
        if (data == null) return null;
        final String text = new String(data, StandardCharsets.UTF_8);
        // A UTF-8 byte order mark, which pack files often start with, is not part of the text.
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    /**
     * The file parsed as a JSON object, or null if there is no such file. Invalid JSON throws.
     */
    public JsonObject getJson(final String path) {
        final String text = this.getString(path);
        return text == null ? null : JsonParser.parseString(text).getAsJsonObject();
    }

    public void putString(final String path, final String text) {
        this.put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    public void putJson(final String path, final JsonElement json) {
        this.putString(path, json.toString());
    }

    public void putPngImage(final String path, final BufferedImage image) {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", output);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        this.put(path, output.toByteArray());
    }

    /**
     * The image at the path given without extension ("textures/blocks/stone"), or null if none of
     * the image formats exists there.
     */
    public LazyImage getShortnameImage(final String path) {
        for (final String extension : IMAGE_EXTENSIONS) {
            final byte[] data = this.get(path + "." + extension);
            if (data != null) {
                return new LazyImage(data, extension);
            }
        }
        return null;
    }

    /**
     * A zip of all files, in the order they were added and with a fixed time, so equal contents
     * give equal bytes.
     */
    public byte[] toZip() throws IOException {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (final ZipOutputStream zip = new ZipOutputStream(output)) {
            for (final String path : this.paths()) {
                final byte[] data = this.get(path);
                final ZipEntry entry = new ZipEntry(path);
                entry.setTime(0L);
                if (this.isStored(path)) {
                    final CRC32 crc = new CRC32();
                    crc.update(data);
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(data.length);
                    entry.setCompressedSize(data.length);
                    entry.setCrc(crc.getValue());
                }
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
        }
        return output.toByteArray();
    }

    /**
     * An image file that is decoded on first use. Compared by identity.
     */
    public static final class LazyImage {

        private final byte[] data;
        private final String extension;
        private BufferedImage image;
        private boolean decoded;

        public LazyImage(final byte[] data, final String extension) {
            this.data = data;
            this.extension = extension;
        }

        /**
         * The decoded image, or null if the file is unreadable or too large to decode.
         */
        public synchronized BufferedImage getImage() {
            if (!this.decoded) {
                this.decoded = true;
                try {
                    this.image = this.extension.equals("tga") ? TgaImage.read(this.data) : decode(this.data);
                } catch (final IOException | RuntimeException unreadable) {
                    this.image = null;
                }
            }
            return this.image;
        }

        private static BufferedImage decode(final byte[] data) throws IOException {
            // The size in a PNG header is checked before the pixels are decoded.
            if (data.length >= 24 && data[0] == (byte) 0x89 && data[1] == 'P') {
                final ByteBuffer header = ByteBuffer.wrap(data, 16, 8);
                ImageDecodingLimit.require(Integer.toUnsignedLong(header.getInt()), Integer.toUnsignedLong(header.getInt()));
            }
            BufferedImage image;
            try {
                image = ImageIO.read(new ByteArrayInputStream(data));
            } catch (final IOException broken) {
                image = null;
            }
            if (image == null) {
                // Bedrock reads PNGs whose zlib checksum is wrong; they are repaired first.
                final byte[] repaired = PngZlibChecksum.repair(data);
                if (repaired != null) {
                    image = ImageIO.read(new ByteArrayInputStream(repaired));
                }
            }
            return image;
        }

    }

}
