package net.draberia.viabedrock.api.resourcepack.definition;

import com.viaversion.viaversion.libs.gson.JsonElement;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The colours of the "§" formatting codes, which UI packs may change through global variables.
 */
public final class TextFormattingDefinitions {

    /**
     * The code characters and their RGB colours as Bedrock draws them by default.
     */
    private static final Map<Character, Integer> DEFAULT_COLORS = new LinkedHashMap<>();

    static {
        final String codes = "0123456789abcdefghijmnpqstuv";
        final int[] colors = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA, 0x555555, 0x5555FF,
            0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF, 0xDDD605, 0xE3D4D1, 0xCECACA, 0x443A3B, 0x971607, 0xB4684D,
            0xDEB12D, 0x47A036, 0x2CBAA8, 0x21497B, 0x9A5CC6, 0xEB7114};
        for (int i = 0; i < codes.length(); i++) {
            DEFAULT_COLORS.put(codes.charAt(i), colors[i]);
        }
    }

    private TextFormattingDefinitions() {
    }

    /**
     * The colour of every code: a global "$text_format_color_X" (an array of red, green, blue from 0
     * to 1) replaces the default colour of code X.
     */
    public static Map<Character, Integer> uiColors(final Map<String, JsonElement> globals) {
        final Map<Character, Integer> colors = new LinkedHashMap<>(DEFAULT_COLORS);
        for (final Character code : DEFAULT_COLORS.keySet()) {
            final JsonElement value = globals.get("$text_format_color_" + code);
            if (value != null && value.isJsonArray() && value.getAsJsonArray().size() >= 3) {
                int rgb = 0;
                for (int channel = 0; channel < 3; channel++) {
                    final float component = Math.clamp(value.getAsJsonArray().get(channel).getAsFloat(), 0F, 1F);
                    rgb = rgb << 8 | Math.round(component * 255F);
                }
                colors.put(code, rgb);
            }
        }
        return colors;
    }

}
