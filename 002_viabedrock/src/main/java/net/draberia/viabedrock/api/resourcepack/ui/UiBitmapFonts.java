package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The bitmap glyph pages of the UI layers: font/glyph_XX.png holds the 256 characters XX00..XXFF
 * in a 16 by 16 grid, font/default8.png the characters 00..FF and font/ascii_sga.png the runes.
 * Later layers replace pages of the same name. They become bitmap providers of the game's default
 * font (and of minecraft:alt for the runes).
 */
final class UiBitmapFonts {

    private static final Pattern GLYPH_PAGE = Pattern.compile("font/glyph_([0-9A-Fa-f]{2})\\.png");
    private static final int MAX_PAGE_BYTES = 4 << 20;

    /**
     * Page number to PNG bytes; page 0 may come from default8.png or glyph_00.png, the later one
     * wins.
     */
    private final Map<Integer, byte[]> pages = new TreeMap<>();
    private byte[] runes;

    void load(final Map<String, byte[]> layer) {
        layer.forEach((path, bytes) -> {
            if (bytes == null || bytes.length > MAX_PAGE_BYTES) return;
            final Matcher page = GLYPH_PAGE.matcher(path);
            if (page.matches()) this.pages.put(Integer.parseInt(page.group(1), 16), bytes);
            else if (path.equals("font/default8.png")) this.pages.put(0, bytes);
            else if (path.equals("font/ascii_sga.png")) this.runes = bytes;
        });
    }

    /**
     * Java pack files: the default font definition with one bitmap provider per page, the page
     * textures, and the alt font when there are runes.
     */
    Map<String, byte[]> resources() {
        final Map<String, byte[]> result = new TreeMap<>();
        if (!this.pages.isEmpty()) {
            final JsonArray providers = new JsonArray();
            this.pages.forEach((page, bytes) -> {
                final String name = "glyph_" + String.format(Locale.ROOT, "%02x", page);
                providers.add(provider("minecraft:font/viabedrock_" + name + ".png", page));
                result.put("assets/minecraft/textures/font/viabedrock_" + name + ".png", bytes);
            });
            result.put("assets/minecraft/font/default.json", definition(providers));
        }
        if (this.runes != null) {
            final JsonArray providers = new JsonArray();
            providers.add(provider("minecraft:font/viabedrock_ascii_sga.png", 0));
            result.put("assets/minecraft/textures/font/viabedrock_ascii_sga.png", this.runes);
            result.put("assets/minecraft/font/alt.json", definition(providers));
        }
        return result;
    }

    /**
     * Every character a page covers, control characters excluded.
     */
    String characters() {
        final StringBuilder characters = new StringBuilder();
        for (final int page : this.pages.keySet()) {
            for (int low = 0; low < 0x100; low++) {
                final int character = page << 8 | low;
                if (printable(character)) characters.appendCodePoint(character);
            }
        }
        return characters.toString();
    }

    private static boolean printable(final int character) {
        return !Character.isISOControl(character) && !Character.isSurrogate((char) character);
    }

    private static JsonObject provider(final String file, final int page) {
        final JsonObject provider = new JsonObject();
        provider.addProperty("type", "bitmap");
        provider.addProperty("file", file);
        provider.addProperty("height", 8);
        provider.addProperty("ascent", 7);
        final JsonArray rows = new JsonArray();
        for (int row = 0; row < 16; row++) {
            final StringBuilder characters = new StringBuilder();
            for (int column = 0; column < 16; column++) {
                final int character = page << 8 | row << 4 | column;
                characters.append(printable(character) ? (char) character : '\u0000');
            }
            rows.add(characters.toString());
        }
        provider.add("chars", rows);
        return provider;
    }

    private static byte[] definition(final JsonArray providers) {
        final JsonObject definition = new JsonObject();
        definition.add("providers", providers);
        return definition.toString().getBytes(StandardCharsets.UTF_8);
    }
}
