/*
 * Checks that a byte array is a single-disk, non-ZIP64 ZIP archive whose central directory is laid
 * out exactly as its end record declares, and gathers selected files from resource packs into
 * per-pack maps. `validateSourceDirectory` reads only the end-of-central-directory record and the
 * central directory headers; it never inflates or reads file data. `select` collects candidate
 * paths for each pack from an exact-name list and from suffix searches. It passes every path
 * through `validatePath`, so any path that fails the filter or the shape rules fails the whole
 * call with an `IOException`.
 */
package net.draberia.viabedrock.api.resourcepack;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;

import net.draberia.viabedrock.api.resourcepack.content.Content;

final class NativeResourceArchive {

    /**
     * Upper bound on the number of packs `select` accepts in one call.
     */
    static final int MAX_PACKS = 4096;
    static final int MAX_FILE_BYTES = 32 * 1024 * 1024;

    static void validateSourceDirectory(final byte[] source) throws IOException {
        final ByteBuffer buffer = ByteBuffer.wrap(source).order(ByteOrder.LITTLE_ENDIAN);
        // Search backwards for the end of central directory record (the trailing comment is at most 0xFFFF bytes)
        int end = -1;
        // Scans backwards from the last offset where the 22-byte fixed end record fits. If the
        // input is shorter than 22 bytes, the loop body never runs, `end` stays -1, and the check
        // below throws.
        for (int i = source.length - 22; i >= Math.max(0, source.length - 22 - 0xFFFF); i--) {
            if (buffer.getInt(i) == 0x06054B50) {
                end = i;
                break;
            }
        }
        // The comment length at offset 20 must make the record end exactly at the array's end. For
        // example, a 5-byte comment requires `end == source.length - 27`; any other match, such as
        // the signature bytes appearing inside the comment, is rejected.
        if (end < 0 || end + 22 + Short.toUnsignedInt(buffer.getShort(end + 20)) != source.length) {
            throw new IOException("Missing or ambiguous native source ZIP directory");
        }
        // A ZIP64 end-of-central-directory locator is 20 bytes long and sits immediately before
        // the end record.
        if (end >= 20 && buffer.getInt(end - 20) == 0x07064B50) {
            throw new IOException("ZIP64 native sources require an accepted snapshot");
        }
        final int count = Short.toUnsignedInt(buffer.getShort(end + 10));
        final long size = Integer.toUnsignedLong(buffer.getInt(end + 12));
        final long offset = Integer.toUnsignedLong(buffer.getInt(end + 16));
        // Both disk numbers must be zero, the entry count for this disk must equal the total, and
        // the directory must end exactly where the end record starts.
        if (buffer.getShort(end + 4) != 0 || buffer.getShort(end + 6) != 0 || Short.toUnsignedInt(buffer.getShort(end + 8)) != count || offset + size != end) {
            throw new IOException("Unsupported or oversized native source ZIP directory");
        }
        // Walk the central directory entries and require them to fill it exactly
        int position = (int) offset;
        int entries = 0;
        while (position < end) {
            // Each central directory header has a fixed 46-byte part. Pre-incrementing `entries`
            // rejects a directory with more headers than declared as soon as one extra appears.
            if (position + 46 > end || buffer.getInt(position) != 0x02014B50 || ++entries > count) {
                throw new IOException("Invalid native source ZIP directory entry");
            }
            // Skips the variable-length file name, extra field and comment, whose lengths are
            // stored at offsets 28, 30 and 32 of the header.
            position += 46 + Short.toUnsignedInt(buffer.getShort(position + 28)) + Short.toUnsignedInt(buffer.getShort(position + 30)) + Short.toUnsignedInt(buffer.getShort(position + 32));
        }
        // Fails when the last header runs past the end record, or when fewer headers than declared
        // fill the region.
        if (position != end || entries != count) {
            throw new IOException("Mismatched native source ZIP directory");
        }
    }

    /**
     * Returns one unmodifiable path-to-bytes map per pack, in the same order as `packs`.
     */
    static List<Map<String, byte[]>> select(final List<Content> packs, final Predicate<String> filter, final List<String> exact, final List<String> suffixes) throws IOException {
        if (packs.size() > MAX_PACKS) throw new IOException("Too many native resource packs");
        final List<Map<String, byte[]>> result = new ArrayList<>();
        for (final Content pack : packs) {
            // The `TreeSet` removes duplicates between exact and suffix matches and sorts the
            // paths. The `LinkedHashMap` then keeps that sorted order.
            final TreeSet<String> paths = new TreeSet<>();
            for (final String path : exact) {
                // Exact paths are not filtered here. Because `validatePath` tests the filter, an
                // exact path the filter rejects makes the call throw instead of being skipped.
                if (pack.contains(path)) paths.add(path);
            }
            for (final String suffix : suffixes) {
                for (final String path : pack.getFilesDeep("", suffix)) {
                    if (filter.test(path)) paths.add(path);
                }
            }
            final Map<String, byte[]> files = new LinkedHashMap<>();
            for (final String path : paths) {
                validatePath(path, filter);
                files.put(path, pack.get(path));
            }
            result.add(Collections.unmodifiableMap(files));
        }
        return List.copyOf(result);
    }

    /**
     * Throws unless the filter accepts the path and the path is at most 512 characters, contains
     * no backslash or NUL character, and has no empty, `.` or `..` segment.
     */
    static void validatePath(final String path, final Predicate<String> filter) throws IOException {
        if (!filter.test(path) || path.length() > 512 || path.indexOf('\\') >= 0 || path.indexOf(0) >= 0) {
            throw new IOException("Invalid native resource path");
        }
        // The `-1` limit keeps trailing empty strings, so `a/`, `/a` and `a//b` all produce an
        // empty segment and are rejected, as is `textures/../x`.
        for (final String part : path.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) throw new IOException("Invalid native resource path");
        }
    }

    private NativeResourceArchive() {
    }

}
