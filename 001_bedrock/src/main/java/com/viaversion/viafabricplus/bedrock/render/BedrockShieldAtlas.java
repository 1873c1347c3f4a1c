package com.viaversion.viafabricplus.bedrock.render;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * The banner base and every banner pattern texture of the packs, stacked top to bottom into one
 * image at the base's size, for the pattern sampler of shields.
 */
public final class BedrockShieldAtlas {
    static final String DIRECTORY = "textures/entity/banner/banner_";
    static final String BASE = "base";
    /** The Bedrock banner pattern names, in the order of their textures. */
    private static final String[] PATTERNS = {
            BASE, "border", "bricks", "circle", "creeper", "cross", "curly_border", "diagonal_left",
            "diagonal_right", "diagonal_up_left", "diagonal_up_right", "flow", "flower", "globe",
            "gradient", "gradient_up", "guster", "half_horizontal", "half_horizontal_bottom",
            "half_vertical", "half_vertical_right", "mojang", "piglin", "rhombus", "skull",
            "small_stripes", "square_bottom_left", "square_bottom_right", "square_top_left",
            "square_top_right", "straight_cross", "stripe_bottom", "stripe_center", "stripe_downright",
            "stripe_left", "stripe_middle", "stripe_right", "stripe_top", "triangle_bottom",
            "triangle_top", "triangles_bottom", "triangles_top"
    };

    private final BufferedImage image;
    private final Map<String, Integer> rows;

    private BedrockShieldAtlas(final BufferedImage image, final Map<String, Integer> rows) {
        this.image = image;
        this.rows = rows;
    }

    /**
     * Null without a banner base texture; patterns the packs lack are left out.
     */
    public static BedrockShieldAtlas build(final Function<String, BufferedImage> textures) {
        final BufferedImage base = textures.apply(DIRECTORY + BASE);
        if (base == null) return null;
        final Map<String, BufferedImage> found = new LinkedHashMap<>();
        for (final String pattern : PATTERNS) {
            final BufferedImage texture = pattern.equals(BASE) ? base : textures.apply(DIRECTORY + pattern);
            if (texture != null) found.put(pattern, texture);
        }
        final int width = base.getWidth(), height = base.getHeight();
        final BufferedImage image = new BufferedImage(width, height * found.size(), BufferedImage.TYPE_INT_ARGB);
        final Map<String, Integer> rows = new LinkedHashMap<>();
        final Graphics2D graphics = image.createGraphics();
        try {
            for (final Map.Entry<String, BufferedImage> entry : found.entrySet()) {
                rows.put(entry.getKey(), rows.size());
                graphics.drawImage(entry.getValue(), 0, height * (rows.size() - 1), width, height, null);
            }
        } finally {
            graphics.dispose();
        }
        return new BedrockShieldAtlas(image, Map.copyOf(rows));
    }

    public BufferedImage image() {
        return image;
    }

    /**
     * The atlas rectangle of a pattern tinted with an RGB colour, or null if the atlas lacks it.
     */
    BedrockActorPattern.Layer layer(final String pattern, final int rgb) {
        final Integer row = rows.get(pattern);
        if (row == null) return null;
        final float step = 1.0F / rows.size();
        return new BedrockActorPattern.Layer(0.0F, row * step, 1.0F, (row + 1) * step,
                (rgb >>> 16 & 0xFF) / 255.0F, (rgb >>> 8 & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F);
    }
}
