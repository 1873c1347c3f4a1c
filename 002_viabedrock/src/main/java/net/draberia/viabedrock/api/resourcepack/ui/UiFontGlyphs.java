/*
 * Collects the code points a TrueType or OpenType font maps to a real glyph, then answers whether
 * a text can be drawn with it. read walks the table directory to the cmap table and passes each
 * Unicode subtable to subtable, which adds to one shared BitSet. After construction supports only
 * queries the set. A truncated or malformed file leads to an out-of-range read, which is caught
 * and turned into null.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.BitSet;

/**
 * The characters a TrueType or OpenType font maps to glyphs, read from its Unicode cmap subtables
 * (formats 4 and 12).
 */
final class UiFontGlyphs {

    private final BitSet characters;

    private UiFontGlyphs(final BitSet characters) {
        this.characters = characters;
    }

    /**
     * Null when the bytes are not a font with a readable Unicode cmap.
     */
    static UiFontGlyphs read(final byte[] font) {
        if (font == null) return null;
        try {
            final ByteBuffer buffer = ByteBuffer.wrap(font);
            // The table count is at offset 4; directory records of 16 bytes start at offset 12,
            // with the tag first and the table offset at +8.
            final int tables = buffer.getShort(4) & 0xFFFF;
            for (int table = 0; table < tables; table++) {
                final int record = 12 + table * 16;
                if (buffer.getInt(record) != 0x636D6170) continue; // "cmap"
                final int cmap = buffer.getInt(record + 8);
                final BitSet characters = new BitSet();
                final int subtables = buffer.getShort(cmap + 2) & 0xFFFF;
                boolean found = false;
                for (int index = 0; index < subtables; index++) {
                    final int platform = buffer.getShort(cmap + 4 + index * 8) & 0xFFFF;
                    final int encoding = buffer.getShort(cmap + 6 + index * 8) & 0xFFFF;
                    // Uses platform 0 (Unicode) and platform 3 with encodings 1 (BMP) and 10 (full
                    // range); subtable offsets are relative to the cmap table's start.
                    if (platform != 0 && !(platform == 3 && (encoding == 1 || encoding == 10))) continue;
                    found |= subtable(buffer, cmap + buffer.getInt(cmap + 8 + index * 8), characters);
                }
                // Only the first cmap table is read; it counts only when at least one subtable had
                // format 4 or 12.
                return found ? new UiFontGlyphs(characters) : null;
            }
            return null;
        } catch (final IndexOutOfBoundsException | BufferUnderflowException malformed) {
            return null;
        }
    }

    private static boolean subtable(final ByteBuffer buffer, final int offset, final BitSet characters) {
        final int format = buffer.getShort(offset) & 0xFFFF;
        if (format == 4) {
            // The header stores twice the segment count. The end codes start at +14, and a
            // two-byte pad separates them from the start codes, deltas and range offsets, each
            // array being segments * 2 bytes long.
            final int segments = (buffer.getShort(offset + 6) & 0xFFFF) / 2;
            final int ends = offset + 14;
            final int starts = ends + segments * 2 + 2;
            final int deltas = starts + segments * 2;
            final int ranges = deltas + segments * 2;
            for (int segment = 0; segment < segments; segment++) {
                final int end = buffer.getShort(ends + segment * 2) & 0xFFFF;
                final int start = buffer.getShort(starts + segment * 2) & 0xFFFF;
                final int delta = buffer.getShort(deltas + segment * 2);
                final int range = buffer.getShort(ranges + segment * 2) & 0xFFFF;
                // 0xFFFF is skipped because the final segment maps it only as a terminator.
                for (int character = start; character <= end && character != 0xFFFF; character++) {
                    final int glyph;
                    if (range == 0) {
                        // The delta wraps modulo 65536; glyph 0 is the missing glyph, so such
                        // characters are not counted.
                        glyph = (character + delta) & 0xFFFF;
                    } else {
                        // The range offset is measured from its own slot, so a character one past
                        // the segment start reads the glyph index two bytes further on.
                        final int raw = buffer.getShort(ranges + segment * 2 + range + (character - start) * 2) & 0xFFFF;
                        glyph = raw == 0 ? 0 : (raw + delta) & 0xFFFF;
                    }
                    if (glyph != 0) characters.set(character);
                }
            }
            return true;
        }
        if (format == 12) {
            final long groups = buffer.getInt(offset + 12) & 0xFFFFFFFFL;
            for (long group = 0; group < groups; group++) {
                final int entry = (int) (offset + 16 + group * 12);
                final long start = buffer.getInt(entry) & 0xFFFFFFFFL;
                // Groups are taken as mapped without checking glyph ids. The end is clamped to the
                // largest code point so the BitSet range stays valid, and a group whose start
                // exceeds the clamped end is skipped.
                final long end = Math.min(buffer.getInt(entry + 4) & 0xFFFFFFFFL, Character.MAX_CODE_POINT);
                if (start <= end) characters.set((int) start, (int) end + 1);
            }
            return true;
        }
        return false;
    }

    /**
     * True when every character of the text other than whitespace and formatting codes ("§x") has a
     * glyph.
     */
    boolean supports(final String text) {
        for (int index = 0; index < text.length(); ) {
            final int character = text.codePointAt(index);
            index += Character.charCount(character);
            // A "§" and the code point after it are skipped together; a "§" at the very end is
            // checked like any other character.
            if (character == 0x00A7 && index < text.length()) {
                index += Character.charCount(text.codePointAt(index));
                continue;
            }
            if (!Character.isWhitespace(character) && !this.characters.get(character)) return false;
        }
        return true;
    }
}
