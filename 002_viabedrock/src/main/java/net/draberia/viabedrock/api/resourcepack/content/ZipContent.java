/*
 * Loads an in-memory ZIP archive into the inherited path-to-bytes map. Every file entry's declared
 * size, the running total of sizes, the bytes actually read and their CRC-32 are checked first,
 * and a SHA-256 hash of each loaded file is recorded. sourceZip() compares the current content
 * against those hashes and returns a copy of the original archive if nothing changed, otherwise it
 * rebuilds one with toZip().
 */
package net.draberia.viabedrock.api.resourcepack.content;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;

public class ZipContent extends InMemoryContent {

    /**
     * Per-entry cap just under Integer.MAX_VALUE, so the size plus one still fits in an int for
     * readNBytes.
     */
    private static final int MAX_ENTRY_BYTES = 0x7FFF_FFF7;
    /**
     * Default limit on the summed declared sizes of all file entries: 1 GiB, 1073741824 bytes.
     */
    private static final long MAX_EXPANDED_BYTES = 1024L * 1024 * 1024;

    private final byte[] sourceZip;
    private final Map<String, byte[]> sourceHashes = new HashMap<>();

    public ZipContent(final byte[] zipData) throws IOException {
        this(zipData, ZipContent.MAX_EXPANDED_BYTES);
    }

    ZipContent(final byte[] zipData, final long maxExpandedBytes) throws IOException {
        // Copied so later changes to the caller's array cannot alter what sourceZip() returns.
        this.sourceZip = zipData.clone();

        try (final SeekableInMemoryByteChannel channel = new SeekableInMemoryByteChannel(this.sourceZip);
             final ZipFile archive = ZipFile.builder().setSeekableByteChannel(channel).get()) {
            final List<ZipArchiveEntry> files = new ArrayList<>();
            long expandedBytes = 0L;
            // First pass checks only the declared sizes, so an oversized archive fails before any
            // entry is decompressed. Directory entries are never stored.
            for (final ZipArchiveEntry zipEntry : Collections.list(archive.getEntriesInPhysicalOrder())) {
                if (zipEntry.isDirectory()) continue;
                if (zipEntry.getSize() < 0L || zipEntry.getSize() > ZipContent.MAX_ENTRY_BYTES) {
                    throw new ZipException("ZIP entry size is unknown or exceeds the array limit");
                }
                expandedBytes += zipEntry.getSize();
                if (expandedBytes > maxExpandedBytes) {
                    throw new ZipException("ZIP entries expand beyond the archive size limit");
                }
                files.add(zipEntry);
            }

            for (final ZipArchiveEntry zipEntry : files) {
                // Turns backslashes into slashes and collapses runs of slashes, so "a\\b//c"
                // becomes "a/b/c". A later entry whose path normalizes the same overwrites an
                // earlier one.
                final String path = zipEntry.getName().replace('\\', '/').replaceAll("/{2,}", "/");
                try (final CheckedInputStream input = new CheckedInputStream(archive.getInputStream(zipEntry), new CRC32())) {
                    // Read one byte more than declared so entries longer than their header are detected
                    final byte[] data = input.readNBytes((int) zipEntry.getSize() + 1);
                    // Because one extra byte was requested, an entry declared as 10 bytes that
                    // yields 11 fails the length check.
                    if (data.length != zipEntry.getSize() || input.getChecksum().getValue() != zipEntry.getCrc()) {
                        throw new ZipException("ZIP entry size or checksum does not match its central directory");
                    }
                    this.content.put(path, data);
                }
            }
        }

        final MessageDigest digest = ZipContent.digest();
        // One digest instance is reused because each digest(bytes) call resets it.
        this.content.forEach((path, bytes) -> this.sourceHashes.put(path, digest.digest(bytes)));
    }

    public byte[] sourceZip() throws IOException {
        // A changed entry count forces a rebuild. With the same count, a renamed path finds no
        // stored hash, and that also forces a rebuild.
        if (this.sourceHashes.size() == this.content.size()) {
            boolean unchanged = true;
            final MessageDigest digest = ZipContent.digest();
            for (final Map.Entry<String, byte[]> entry : this.content.entrySet()) {
                if (!Arrays.equals(this.sourceHashes.get(entry.getKey()), digest.digest(entry.getValue()))) {
                    unchanged = false;
                    break;
                }
            }
            if (unchanged) return this.sourceZip.clone();
        }
        return this.toZip();
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (final NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

}
