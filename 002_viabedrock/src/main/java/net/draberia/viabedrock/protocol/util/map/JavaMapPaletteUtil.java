package net.draberia.viabedrock.protocol.util.map;

import com.viaversion.viaversion.libs.fastutil.ints.Int2ShortMap;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ShortOpenHashMap;

/**
 * Turns Bedrock map pixels, which carry any colour, into the nearest colours of the Java map
 * palette.
 */
public final class JavaMapPaletteUtil {

    /**
     * The Java map base colours as RGB, by base colour id. Id 0 is transparent.
     */
    private static final int[] BASE_COLORS = {
        0x000000, 0x7FB238, 0xF7E9A3, 0xC7C7C7, 0xFF0000, 0xA0A0FF, 0xA7A7A7, 0x007C00,
        0xFFFFFF, 0xA4A8B8, 0x976D4D, 0x707070, 0x4040FF, 0x8F7748, 0xFFFCF5, 0xD87F33,
        0xB24CD8, 0x6699D8, 0xE5E533, 0x7FCC19, 0xF27FA5, 0x4C4C4C, 0x999999, 0x4C7F99,
        0x7F3FB2, 0x334CB2, 0x664C33, 0x667F33, 0x993333, 0x191919, 0xFAEE4D, 0x5CDBD5,
        0x4A80FF, 0x00D93A, 0x815631, 0x700200, 0xD1B1A1, 0x9F5224, 0x95576C, 0x706C8A,
        0xBA8524, 0x677535, 0xA04D4E, 0x392923, 0x876B62, 0x575C5C, 0x7A4958, 0x4C3E5C,
        0x4C3223, 0x4C522A, 0x8E3C2E, 0x251610, 0xBD3031, 0x943F61, 0x5C191D, 0x167E86,
        0x3A8E8C, 0x562C3E, 0x14B485, 0x646464, 0xD8AF93, 0x7FA796
    };
    /**
     * The brightness of the four shades of each base colour, out of 255.
     */
    private static final int[] SHADES = {180, 220, 255, 135};
    private static final int[] PALETTE = new int[BASE_COLORS.length * SHADES.length];

    static {
        for (int base = 0; base < BASE_COLORS.length; base++) {
            for (int shade = 0; shade < SHADES.length; shade++) {
                final int color = BASE_COLORS[base];
                final int r = (color >> 16 & 0xFF) * SHADES[shade] / 255;
                final int g = (color >> 8 & 0xFF) * SHADES[shade] / 255;
                final int b = (color & 0xFF) * SHADES[shade] / 255;
                PALETTE[base * SHADES.length + shade] = r << 16 | g << 8 | b;
            }
        }
    }

    private JavaMapPaletteUtil() {
    }

    /**
     * Each Bedrock pixel is 0xAABBGGRR. Pixels with an alpha below 128 become transparent (0), the
     * others the Java colour id (base id * 4 + shade) nearest in RGB.
     */
    public static short[] convertToJavaPalette(final int[] bedrockPixels) {
        final Int2ShortMap nearest = new Int2ShortOpenHashMap();
        final short[] javaPixels = new short[bedrockPixels.length];
        for (int i = 0; i < bedrockPixels.length; i++) {
            final int pixel = bedrockPixels[i];
            if (pixel >>> 24 < 128) {
                continue;
            }
            final int rgb = (pixel & 0xFF) << 16 | (pixel >> 8 & 0xFF) << 8 | pixel >> 16 & 0xFF;
            if (!nearest.containsKey(rgb)) {
                nearest.put(rgb, nearestColor(rgb));
            }
            javaPixels[i] = nearest.get(rgb);
        }
        return javaPixels;
    }

    private static short nearestColor(final int rgb) {
        int best = SHADES.length;
        long bestDistance = Long.MAX_VALUE;
        // The transparent base colour is never a match.
        for (int id = SHADES.length; id < PALETTE.length; id++) {
            final int dr = (rgb >> 16 & 0xFF) - (PALETTE[id] >> 16 & 0xFF);
            final int dg = (rgb >> 8 & 0xFF) - (PALETTE[id] >> 8 & 0xFF);
            final int db = (rgb & 0xFF) - (PALETTE[id] & 0xFF);
            final long distance = (long) dr * dr + (long) dg * dg + (long) db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = id;
            }
        }
        return (short) best;
    }

}
