/*
 * Lays out sign text Bedrock style. Each message is flattened into one glyph per code point, then
 * wrapped by words into at most four rows of a given pixel width. Words too wide for a row are
 * split and can be hyphenated. The Font-based rows returns a function that computes the layout on
 * its first call and then hands out rows in order. The package-level rows and layout take a
 * measuring function instead of a Font. Unless formatting persists, each continuation row of a
 * message restarts from that message's base style and reapplies only the formatting changes found
 * in its text.
 */
package com.viaversion.viafabricplus.bedrock.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringDecomposer;

public final class BedrockSignText {
    /**
     * Row widths in font pixels for standing and hanging signs.
     */
    public static final int STANDING_WIDTH = 89;
    public static final int HANGING_WIDTH = 60;
    /**
     * Total row budget shared by all messages; layout and wrap stop once it is reached.
     */
    static final int ROWS = 4;
    /**
     * Language codes, matched in lower case, whose split words never get a hyphen.
     */
    private static final Set<String> UNHYPHENATED_LANGUAGES = Set.of(
        "ja_jp",
        "ko_kr",
        "zh_cn",
        "zh_tw"
    );

    private BedrockSignText() {
    }

    /**
     * Lowers both the block and the sky light channel by 8, wrapping within 16 bits.
     */
    public static int lightBetweenNeighbouringLevels(final int light) {
        // For example, 0x00F00005 gives block 5 - 8 = -3, wrapped to 0xFFFD, and sky 0xF0 - 8 =
        // 0xE8, so the result is 0x00E8FFFD.
        int block = ((light & 0xFFFF) - 8) & 0xFFFF;
        int sky = ((((light >>> 16) & 0xFFFF) - 8) & 0xFFFF) << 16;
        return block | sky;
    }

    public static boolean hyphenatesLanguage(final String languageCode) {
        // Lower-casing with Locale.ROOT makes the match case-insensitive, so ZH_CN is unhyphenated
        // too.
        return !UNHYPHENATED_LANGUAGES.contains(languageCode.toLowerCase(Locale.ROOT));
    }

    /**
     * Lays out all messages on first use and then hands out one row per call,
     * or an empty row once all rows are used.
     */
    public static Function<Component, FormattedCharSequence> rows(
        final Font font,
        final List<Component> messages,
        final int width,
        final boolean persistFormatting,
        final boolean hyphenate
    ) {
        // Single-element arrays let the lambda keep the computed layout and the row cursor between
        // calls.
        final FormattedCharSequence[][] rows = {null};
        final int[] next = {0};
        // The component passed in is ignored; each call returns the next precomputed row whatever
        // it is given.
        return message -> {
            if (rows[0] == null) {
                // Widths are measured by handing the font a sequence built from the glyph list.
                rows[0] = rows(
                    messages,
                    width,
                    persistFormatting,
                    hyphenate,
                    glyphs -> font.width(sequence(glyphs))
                );
            }
            return next[0] < rows[0].length
                ? rows[0][next[0]++]
                : FormattedCharSequence.EMPTY;
        };
    }

    /**
     * Returns exactly messages.size() rows. Positions past the laid-out rows stay EMPTY, and
     * laid-out rows beyond that count are dropped.
     */
    static FormattedCharSequence[] rows(
        final List<Component> messages,
        final int width,
        final boolean persistFormatting,
        final boolean hyphenate,
        final ToIntFunction<List<Glyph>> measure
    ) {
        final List<List<Glyph>> lines = new ArrayList<>(messages.size());
        final List<Style> bases = new ArrayList<>(messages.size());
        for (final Component message : messages) {
            final List<Glyph> line = new ArrayList<>();
            // line.size() == start is true only for the first glyph produced from each visited
            // fragment; restart uses that mark to reapply formatting.
            message.visit((style, text) -> {
                int start = line.size();
                StringDecomposer.iterateFormatted(
                    text,
                    style,
                    (index, glyphStyle, codePoint) -> line.add(new Glyph(
                        codePoint,
                        glyphStyle,
                        line.size() == start
                    ))
                );
                // Returning empty keeps the visit going through every fragment.
                return Optional.empty();
            }, Style.EMPTY);
            lines.add(line);
            // The message's own top-level style is the base that its continuation rows restart
            // from.
            bases.add(message.getStyle());
        }

        FormattedCharSequence[] result =
            new FormattedCharSequence[messages.size()];
        Arrays.fill(result, FormattedCharSequence.EMPTY);
        // Null bases leave the styles carried on the glyphs unchanged across wrapped rows.
        final List<List<Glyph>> rows = layout(
            lines,
            persistFormatting ? null : bases,
            width,
            hyphenate,
            measure
        );
        for (int i = 0; i < Math.min(result.length, rows.size()); i++) {
            result[i] = sequence(rows.get(i));
        }
        return result;
    }

    static List<List<Glyph>> layout(
        final List<List<Glyph>> lines,
        final List<Style> bases,
        final int width,
        final boolean hyphenate,
        final ToIntFunction<List<Glyph>> measure
    ) {
        final List<List<Glyph>> rows = new ArrayList<>(ROWS);
        // Width of one hyphen, code point 45, or -1 when hyphenation is off; split reads a
        // negative width as disabled.
        final int hyphenWidth = hyphenate
            ? measure.applyAsInt(List.of(new Glyph(45, Style.EMPTY, false)))
            : -1;
        // Messages are consumed in order until four rows exist, and later messages are dropped.
        for (int i = 0; i < lines.size() && rows.size() < ROWS; i++) {
            final List<Glyph> line = lines.get(i);
            final int first = rows.size();
            // An empty message still takes one blank row.
            if (line.isEmpty()) {
                rows.add(line);
            } else {
                wrap(line, width, hyphenWidth, measure, rows);
            }
            if (bases == null) {
                continue;
            }

            // previous is the style of the last glyph on this message's first row. It falls back
            // to the base when that row is empty or no row was added.
            Style previous = first < rows.size() && !rows.get(first).isEmpty()
                ? rows.get(first).getLast().style()
                : bases.get(i);
            // Each continuation row is rebuilt from the base. previous then moves to the last
            // original style of the row just handled.
            for (int row = first + 1; row < rows.size(); row++) {
                List<Glyph> original = rows.get(row);
                rows.set(row, restart(original, bases.get(i), previous));
                if (!original.isEmpty()) {
                    previous = original.getLast().style();
                }
            }
        }
        return rows;
    }

    /**
     * Rebuilds a row's styles from base. At each fragment start, applyCode compares the glyph
     * style before it with the fragment's own style and applies only what changed; other glyphs
     * take the current style. For example, a red fragment that follows red text keeps the base
     * colour, while a switch from red to blue sets blue.
     */
    private static List<Glyph> restart(
        final List<Glyph> row,
        final Style base,
        final Style previous
    ) {
        final List<Glyph> result = new ArrayList<>(row.size());
        Style before = previous;
        Style current = base;
        for (final Glyph glyph : row) {
            if (glyph.styleStart()) {
                current = applyCode(current, before, glyph.style());
            }
            result.add(new Glyph(glyph.codePoint(), current, glyph.styleStart()));
            before = glyph.style();
        }
        return result;
    }

    private static Style applyCode(
        Style current,
        final Style before,
        final Style after
    ) {
        if (!Objects.equals(before.getColor(), after.getColor())) {
            current = current.withColor(after.getColor());
        }
        if (before.isBold() != after.isBold()) {
            current = current.withBold(after.isBold());
        }
        if (before.isItalic() != after.isItalic()) {
            current = current.withItalic(after.isItalic());
        }
        if (before.isUnderlined() != after.isUnderlined()) {
            current = current.withUnderlined(after.isUnderlined());
        }
        if (before.isStrikethrough() != after.isStrikethrough()) {
            current = current.withStrikethrough(after.isStrikethrough());
        }
        if (before.isObfuscated() != after.isObfuscated()) {
            current = current.withObfuscated(after.isObfuscated());
        }
        return current;
    }

    /**
     * Greedy wrap. A token is either one space or a maximal run of non-space glyphs, and tokens
     * are appended while the row still measures within width. Rows are appended to the shared
     * list, and the method returns as soon as that list holds four.
     */
    private static void wrap(
        final List<Glyph> line,
        final int width,
        final int hyphenWidth,
        final ToIntFunction<List<Glyph>> measure,
        final List<List<Glyph>> rows
    ) {
        List<Glyph> current = List.of();
        for (int start = 0; start < line.size();) {
            int end = start + 1;
            if (line.get(start).codePoint() != ' ') {
                while (end < line.size() && line.get(end).codePoint() != ' ') {
                    end++;
                }
            }
            final List<Glyph> token = line.subList(start, end);
            start = end;

            final List<Glyph> candidate = concat(current, token);
            if (measure.applyAsInt(candidate) <= width) {
                current = candidate;
                continue;
            }
            // Example with 5-pixel glyphs and width 20: a 6-glyph token (30) fits 4 glyphs
            // plainly, or 3 glyphs plus a hyphen. With a hyphen, the row is 3 glyphs and the
            // hyphen, and the last 3 glyphs (15) become current, which ends the loop.
            if (measure.applyAsInt(token) >= width) {
                List<Glyph> text = candidate;
                do {
                    final Split split = split(
                        text,
                        width,
                        hyphenWidth,
                        measure
                    );
                    rows.add(split.head());
                    if (rows.size() == ROWS) {
                        return;
                    }
                    current = token.subList(
                        Math.max(0, token.size() - split.tail()),
                        token.size()
                    );
                    text = current;
                } while (measure.applyAsInt(current) >= width);
                continue;
            }

            // Otherwise the row breaks at this token. A space stays at the end of the closed row
            // and is not carried over, while a word starts the next row.
            boolean space = token.getFirst().codePoint() == ' ';
            rows.add(space ? candidate : current);
            if (rows.size() == ROWS) {
                return;
            }
            current = space ? List.of() : token;
        }
        // Keeps the last partial row.
        if (!current.isEmpty()) {
            rows.add(current);
        }
    }

    /**
     * Chooses the break for over-long text: the longest prefix that fits, or, when hyphenation is
     * on and that break lies inside a word, a shorter prefix that leaves room for a hyphen. tail
     * counts the glyphs left over.
     */
    private static Split split(
        final List<Glyph> text,
        final int width,
        final int hyphenWidth,
        final ToIntFunction<List<Glyph>> measure
    ) {
        final int plain = fit(text, width, 0, measure);
        if (hyphenWidth < 0 || !hyphenates(text, plain)) {
            return new Split(text.subList(0, plain), text.size() - plain);
        }

        final int hyphenated = fit(text, width, hyphenWidth, measure);
        // If making room for the hyphen moves the break next to a space, a hyphen or a wide glyph,
        // the plain break is used without a hyphen.
        if (!hyphenates(text, hyphenated)) {
            return new Split(text.subList(0, plain), text.size() - plain);
        }

        final List<Glyph> head = new ArrayList<>(text.subList(0, hyphenated));
        // The hyphen takes the style of the glyph before it.
        head.add(new Glyph(45, head.getLast().style(), false));
        return new Split(head, text.size() - hyphenated);
    }

    /**
     * Shrinks one glyph at a time until the prefix width plus extra fits, but never below one
     * glyph. A single glyph wider than the row is therefore still placed, so wrapping always
     * advances.
     */
    private static int fit(
        final List<Glyph> text,
        final int width,
        final int extra,
        final ToIntFunction<List<Glyph>> measure
    ) {
        int length = text.size();
        while (length >= 2
            && measure.applyAsInt(text.subList(0, length)) + extra > width) {
            length--;
        }
        return length;
    }

    private static boolean hyphenates(final List<Glyph> text, final int split) {
        // A break at either end of the text is not inside a word, so it gets no hyphen.
        if (split == 0 || split == text.size()) {
            return false;
        }
        int left = text.get(split - 1).codePoint();
        int right = text.get(split).codePoint();
        // No hyphen next to an existing hyphen, beside a space, or beside a wide code point.
        return left != 45
            && right != 45
            && left != ' '
            && right != ' '
            && !wide(left)
            && !wide(right);
    }

    /**
     * Code point ranges treated as wide, among them the Hangul, CJK and fullwidth blocks; a break
     * beside them gets no hyphen.
     */
    private static boolean wide(final int codePoint) {
        return (codePoint >= 0x1100 && codePoint <= 0x11FF)
            || (codePoint >= 0x2329 && codePoint <= 0x232A)
            || (codePoint >= 0x2E80 && codePoint <= 0xA4CF)
            || (codePoint >= 0xAC00 && codePoint <= 0xD7FF)
            || (codePoint >= 0xF900 && codePoint <= 0xFAFF)
            || (codePoint >= 0xFE10 && codePoint <= 0xFE6F)
            || (codePoint >= 0xFF01 && codePoint <= 0xFFEF)
            || (codePoint >= 0x1B000 && codePoint <= 0x1B16F)
            || (codePoint >= 0x20000 && codePoint <= 0x323AF);
    }

    /**
     * Returns a new list, so neither input, which may be a subList view of the line, is modified.
     */
    private static List<Glyph> concat(
        final List<Glyph> first,
        final List<Glyph> second
    ) {
        final List<Glyph> result = new ArrayList<>(first.size() + second.size());
        result.addAll(first);
        result.addAll(second);
        return result;
    }

    /**
     * Wraps the list without copying it. It reports each glyph index as the position and stops
     * early when the sink returns false.
     */
    private static FormattedCharSequence sequence(final List<Glyph> glyphs) {
        return sink -> {
            for (int i = 0; i < glyphs.size(); i++) {
                if (!sink.accept(i, glyphs.get(i).style(), glyphs.get(i).codePoint())) {
                    return false;
                }
            }
            return true;
        };
    }

    /**
     * One code point with its resolved style; styleStart is true for the first glyph of each
     * styled fragment.
     */
    record Glyph(int codePoint, Style style, boolean styleStart) {
    }

    /**
     * head is the row to emit; tail counts the input glyphs not placed in head.
     */
    private record Split(List<Glyph> head, int tail) {
    }
}
