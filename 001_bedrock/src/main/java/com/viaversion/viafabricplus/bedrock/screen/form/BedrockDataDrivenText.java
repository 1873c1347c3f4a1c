/*
 * Measures, wraps, truncates and draws form text in the fixed faces of `Face`, sending each face
 * through the OreUI shaper or through the stock `Font`. `format` turns `§`-coded strings into a
 * `Formatted` value with one color per character. `wrap`, `ellipsize` and `draw` all measure
 * through `width`, which caches results and falls back to the Java font when OreUI cannot be used.
 * The OreUI renderer, glyph drawer and resolved faces are created together by `shape` on first
 * use. Any OreUI failure goes to `disable`, which switches the instance to the Java font for good
 * and closes those resources.
 */
package com.viaversion.viafabricplus.bedrock.screen.form;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.render.oreui.OreUiAssets;
import com.viaversion.viafabricplus.bedrock.render.oreui.OreUiGlyphs;
import com.viaversion.viafabricplus.bedrock.render.oreui.OreUiText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/// OreUI text for Bedrock form screens.
///
/// The stock Java font is used for faces without an OreUI family and whenever the
/// OreUI renderer fails. The native renderer and its glyphs load only when OreUI
/// text is first shaped.
public final class BedrockDataDrivenText implements AutoCloseable {
    /// Font faces used by the form screens.
    public enum Face {
        /**
         * Sizes and line heights are in GUI units; `measure` and `drawRun` multiply them by the
         * window's GUI scale to get physical pixels.
         */
        HEADER("Minecraft Ten v2", 12, 12, 0),
        /// Drawn with the Java font.
        BODY(null, 9, 9, 0),
        LABEL("Minecraft Seven v2", 8, 10, 0),
        DESCRIPTION("Minecraft Seven v2", 7, 10, 0),
        INPUT("Minecraft Seven v2", 8, 14, 0),

        /**
         * Only these faces have a nonzero `letterSpacing`, so only they reach the per-code-point
         * paths in `measure` and `drawRun`.
         */
        TYPOGRAPHY_HEADER3("Minecraft Ten v2", 16, 20, 0.2f),
        TYPOGRAPHY_BODY("Minecraft Seven v2", 8, 10, 0.2f),
        TYPOGRAPHY_PRIMARY_BUTTON("Minecraft Ten v2", 10, 12, 0.2f);

        /**
         * A null family sends both measuring and drawing straight to the Java font; otherwise it
         * is the lookup key into `faces`.
         */
        final String family;
        public final float size, lineHeight, letterSpacing;

        Face(String family, float size, float lineHeight, float letterSpacing) {
            this.family = family;
            this.size = size;
            this.lineHeight = lineHeight;
            this.letterSpacing = letterSpacing;
        }
    }

    /**
     * `colors` runs parallel to `text`, one entry per `char`, and 0 means the caller's default
     * color; `plain` therefore gives an array of zeros of the text's length.
     */
    record Formatted(String text, int[] colors) {
        static Formatted plain(String text) {
            return new Formatted(text, new int[text.length()]);
        }

        /**
         * Slices the text and its colors with the same bounds, so the two stay the same length
         * after wrapping.
         */
        Formatted sub(int from, int to) {
            int[] slice = new int[to - from];
            System.arraycopy(colors, from, slice, 0, slice.length);
            return new Formatted(text.substring(from, to), slice);
        }
    }

    private final Font font;
    /**
     * Holds each family resolved by `shape`, so the asset list is searched only once per family.
     */
    private final Map<String, OreUiAssets.Face> faces = new HashMap<>();
    /**
     * Both caches use access order, so `pollFirstEntry` removes the least recently used entry once
     * a size limit (4096 widths, 512 shaped lines) is passed.
     */
    private final LinkedHashMap<Key, Float> widths = new LinkedHashMap<>(256, 0.75f, true);
    private final LinkedHashMap<Key, OreUiText.Prepared> prepared = new LinkedHashMap<>(256, 0.75f, true);
    private OreUiText oreUi;
    private OreUiGlyphs glyphs;
    /**
     * Once true, `prepare` returns null for every call, so all later measuring and drawing uses
     * the Java font.
     */
    private boolean unavailable;

    public BedrockDataDrivenText(Font font) {
        this.font = font;
    }

    /// Strips `§` formatting codes, recording each remaining character's color (0 for the default color).
    static Formatted format(String raw) {
        StringBuilder text = new StringBuilder();
        java.util.List<Integer> colors = new java.util.ArrayList<>();
        int color = 0;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // A `§` consumes the next character as its code; a `§` in the last position has no
            // code and is kept as plain text.
            if (c == '§' && i + 1 < raw.length()) {
                char code = Character.toLowerCase(raw.charAt(++i));
                if (code == 'r') {
                    color = 0;
                } else {
                    int mapped = palette(code);
                    // Unknown codes map to 0 and leave the current color as it is. For example,
                    // "a§cb§rc" gives the text "abc" with colors [0, palette('c'), 0].
                    if (mapped != 0) color = mapped;
                }
            } else {
                text.append(c);
                colors.add(color);
            }
        }
        return new Formatted(text.toString(), colors.stream().mapToInt(Integer::intValue).toArray());
    }

    private static int palette(char code) {
        int rgb = switch (code) {
            case '0' -> 0x000000;
            case '1' -> 0x5245ff;
            case '2' -> 0x00aa00;
            case '3' -> 0x00aaaa;
            case '4' -> 0xd00000;
            case '5' -> 0xb50bb5;
            case '6' -> 0xffaa00;
            case '7' -> 0xaaaaaa;
            case '8' -> 0x666666;
            case '9' -> 0x447fff;
            case 'a' -> 0x55ff55;
            case 'b' -> 0x55ffff;
            case 'c' -> 0xff5555;
            case 'd' -> 0xff55ff;
            case 'e' -> 0xffff55;
            case 'f' -> 0xffffff;
            case 'g' -> 0xddd605;
            case 'h' -> 0xd9ccb8;
            case 'i' -> 0xaab4b7;
            case 'j' -> 0x7c5f6a;
            case 'm' -> 0xe1151f;
            case 'n' -> 0xc87363;
            case 'p' -> 0xffbf1e;
            case 'q' -> 0x14a045;
            case 's' -> 0x5fecff;
            case 't' -> 0x577bff;
            case 'u' -> 0xb66cdd;
            case 'v' -> 0xff6a00;
            default -> -1;
        };
        // The opaque alpha bit keeps every known code nonzero, even the code '0' whose RGB is 0,
        // so it cannot be mistaken for the default color 0.
        return rgb < 0 ? 0 : 0xff000000 | rgb;
    }

    private record Key(Face face, String text, float scale) {
    }

    private static boolean spaced(Face face, String text) {
        return face.letterSpacing != 0 && text.codePointCount(0, text.length()) > 1;
    }

    public float width(Face face, String text) {
        if (text.isEmpty()) return 0;
        // The GUI scale is part of the key because OreUI widths depend on the pixel size used for
        // shaping.
        Key key = new Key(face, text, guiScale());
        Float cached = widths.get(key);
        if (cached != null) return cached;

        float width = measure(face, text);
        widths.put(key, width);
        if (widths.size() > 4096) widths.pollFirstEntry();
        return width;
    }

    /**
     * Spaced text is the sum of its per-code-point widths, each cached by `width`, plus one
     * spacing per gap. "ab" in `TYPOGRAPHY_BODY` is width("a") + width("b") + 0.2.
     */
    private float measure(Face face, String text) {
        if (spaced(face, text)) {
            float width = 0;
            int characters = 0;
            for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
                width += width(face, text.substring(i, text.offsetByCodePoints(i, 1)));
                characters++;
            }
            return width + face.letterSpacing * (characters - 1);
        }
        if (face.family != null) {
            OreUiText.Prepared prepared = prepare(face, text);
            if (prepared != null)
                return prepared.run().advanceX() / 64f * (face.size * guiScale() / prepared.shapingPixels()) / guiScale();
        }
        // The Java font's width is scaled by the same factor `drawRun` uses, `size /
        // font.lineHeight`.
        return font.width(text) * face.size / font.lineHeight;
    }

    List<Formatted> wrap(Face face, Formatted text, float width) {
        List<Formatted> lines = new ArrayList<>();
        String value = text.text();
        // `<=` lets a trailing newline and empty text each add one empty line, so `wrap` always
        // returns at least one line.
        for (int start = 0; start <= value.length(); ) {
            int newline = value.indexOf('\n', start);
            int end = newline < 0 ? value.length() : newline;
            wrapParagraph(face, text, start, end, width, lines);
            if (newline < 0) break;
            start = newline + 1;
        }
        return lines;
    }

    private void wrapParagraph(Face face, Formatted text, int start, int end, float width, List<Formatted> lines) {
        String value = text.text();
        // Each loop emits one line and moves `start` past it until the remaining text fits.
        while (width(face, value.substring(start, end)) > width && start < end) {
            int cut = -1;
            // Looks backward for the rightmost space whose preceding text fits. If "hello" fits
            // but "hello world" does not, the space at index 5 is chosen, "hello" is emitted, and
            // the next line starts at index 6.
            for (int candidate = end; candidate > start; candidate--) {
                if (value.charAt(candidate - 1) == ' '
                        && width(face, value.substring(start, candidate - 1)) <= width) {
                    cut = candidate - 1;
                    break;
                }
            }
            // With no usable space, the paragraph is hard-broken after the longest prefix that
            // fits, and that prefix always has at least one character so the loop advances.
            if (cut <= start) {
                cut = start + 1;
                while (cut < end && width(face, value.substring(start, cut + 1)) <= width) cut++;
                lines.add(text.sub(start, cut));
                start = cut;
            } else {
                lines.add(text.sub(start, cut));
                // The space that was cut on is dropped and not carried to the next line.
                start = cut + 1;
            }
        }
        lines.add(text.sub(start, end));
    }

    public String ellipsize(Face face, String text, float width) {
        if (width(face, text) <= width) return text;
        // Characters are dropped from the end one at a time until the text plus "…" fits; if not
        // even one character fits, "…" alone is returned, even if it is wider than `width`.
        for (int end = text.length() - 1; end > 0; end--) {
            String candidate = text.substring(0, end) + "…";
            if (width(face, candidate) <= width) return candidate;
        }
        return "…";
    }

    void draw(GuiGraphicsExtractor graphics, Face face, Formatted line, float x, float top, int color, int shadow) {
        float pen = x;
        String text = line.text();
        for (int index = 0; index < text.length(); ) {
            int runColor = line.colors()[index];
            int end = index + 1;
            while (end < text.length() && line.colors()[end] == runColor) end++;
            String run = text.substring(index, end);
            // A colored run keeps its own RGB but takes the alpha of `color`, so fading the
            // caller's color also fades formatted text.
            drawRun(graphics, face, run, pen, top, runColor == 0 ? color : (runColor & 0x00ffffff) | (color & 0xff000000), shadow);
            // `drawRun` spaces only the code points inside a run, so the spacing across a color
            // change is added here.
            pen += width(face, run) + (end < text.length() ? face.letterSpacing : 0);
            index = end;
        }
    }

    public void draw(GuiGraphicsExtractor graphics, Face face, String text, float x, float top, int color, int shadow) {
        drawRun(graphics, face, text, x, top, color, shadow);
    }

    private void drawRun(GuiGraphicsExtractor graphics, Face face, String text, float x, float top, int color, int shadow) {
        if (text.isEmpty()) return;
        if (spaced(face, text)) {
            float pen = x;
            for (int index = 0; index < text.length(); index = text.offsetByCodePoints(index, 1)) {
                String character = text.substring(index, text.offsetByCodePoints(index, 1));
                drawRun(graphics, face, character, pen, top, color, shadow);
                pen += width(face, character) + face.letterSpacing;
            }
            return;
        }
        if (face.family != null) {
            OreUiText.Prepared prepared = prepare(face, text);
            if (prepared != null) {
                float scale = guiScale();
                graphics.pose().pushMatrix();
                try {
                    // The pose is scaled by 1/guiScale so glyphs are drawn in physical pixels, and
                    // all coordinates and sizes are multiplied by the scale to match.
                    graphics.pose().scale(1 / scale, 1 / scale);
                    com.mojang.renderpearl.api.textures.GpuSampler sampler = com.mojang.blaze3d.systems.RenderSystem
                            .getSamplerCache().getClampToEdge(com.mojang.renderpearl.api.textures.FilterMode.LINEAR);
                    if (shadow != 0)
                        glyphs.drawLine(graphics, prepared, (x + 1) * scale, (top + 1) * scale, face.size * scale, face.lineHeight * scale, tint(shadow), sampler, false);
                    glyphs.drawLine(graphics, prepared, x * scale, top * scale, face.size * scale, face.lineHeight * scale, tint(color), sampler, false);
                    // `finally` still pops the matrix on this return, and after a caught failure
                    // control drops through to the Java-font path, so the run is still drawn.
                    return;
                } catch (java.io.IOException | RuntimeException failure) {
                    disable(failure);
                } finally {
                    graphics.pose().popMatrix();
                }
            }
        }
        float factor = face.size / font.lineHeight;
        graphics.pose().pushMatrix();
        try {
            // Java-font text is centered vertically within the face's line height before it is
            // scaled to the face size.
            graphics.pose().translate(x, top + (face.lineHeight - face.size) / 2);
            graphics.pose().scale(factor, factor);
            if (shadow != 0) graphics.text(font, text, 1, 1, shadow, false);
            graphics.text(font, text, 0, 0, color, false);
        } finally {
            graphics.pose().popMatrix();
        }
    }

    private OreUiText.Prepared prepare(Face face, String text) {
        if (unavailable || text.isEmpty()) return null;
        Key key = new Key(face, text, guiScale());
        OreUiText.Prepared cached = prepared.get(key);
        if (cached != null) return cached;
        OreUiText.Prepared result = shape(face, text);
        // Only successful shapes are cached; a failure has already called `disable`, which makes
        // all later `prepare` calls return null.
        if (result != null) {
            prepared.put(key, result);
            if (prepared.size() > 512) prepared.pollFirstEntry();
        }
        return result;
    }

    private OreUiText.Prepared shape(Face face, String text) {
        try {
            if (oreUi == null) {
                // The renderer and glyph drawer are created together on the first shape, and again
                // after `close` has set them to null.
                oreUi = OreUiText.bundled();
                glyphs = new OreUiGlyphs();
            }
            // Only the weight-400 normal-style face of a family is accepted. A null result is not
            // stored by `computeIfAbsent`, so a missing family is looked up again on the next
            // call.
            OreUiAssets.Face resolved = faces.computeIfAbsent(face.family, family -> oreUi.assets().faces().stream()
                    .filter(candidate -> candidate.family().equals(family) && candidate.weight() == 400
                            && candidate.style().equals("normal"))
                    .findFirst()
                    .orElse(null));
            if (resolved == null) throw new java.io.IOException("Missing the OreUI face " + face.family);
            // The pixel size is rounded and at least 1, so a small face at a low GUI scale still
            // shapes.
            return oreUi.prepareDefault(resolved, Math.max(1, Math.round(face.size * guiScale())), text, "en");
        } catch (java.io.IOException | RuntimeException | LinkageError failure) {
            disable(failure);
            return null;
        }
    }

    private void disable(Throwable failure) {
        if (unavailable) return;
        unavailable = true;
        // Cached widths were measured with OreUI and would not match Java-font drawing, so both
        // caches are emptied.
        widths.clear();
        prepared.clear();
        ViaFabricPlusBedrock.impl().logger().warn("OreUI form text is unavailable; using the Java font", failure);
        close();
    }

    private static float guiScale() {
        return Minecraft.getInstance().getWindow().getGuiScale();
    }

    private static OreUiGlyphs.Tint tint(int argb) {
        return new OreUiGlyphs.Tint(((argb >> 16) & 255) / 255f, ((argb >> 8) & 255) / 255f,
                (argb & 255) / 255f, (argb >>> 24) / 255f);
    }

    @Override
    public void close() {
        try {
            if (oreUi != null) oreUi.close();
        } catch (java.io.IOException ignored) {
        }
        if (glyphs != null) glyphs.close();
        oreUi = null;
        glyphs = null;
    }
}
