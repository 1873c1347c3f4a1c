/*
 * Gathers the look of data-driven screens. `of()` reads panel, text, divider, button and image
 * values from an `OreUiTheme` for the given modes, falling back to fixed defaults for missing
 * keys. The static constants hold colours, sizes and image names that the theme does not supply.
 * The helpers parse a text-shadow colour and decide whether an image comes from a resource pack.
 * Others format slider values as JavaScript would print them and count the discrete positions a
 * slider can take.
 */
package com.viaversion.viafabricplus.bedrock.screen.form;

import com.viaversion.viafabricplus.bedrock.render.oreui.OreUiTheme;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Set;

/**
 * Every padding array that `of()` builds is ordered top, right, bottom, left.
 */
record BedrockDataDrivenStyle(int layoutBackground, String panelImage, int[] panelSlice, float[] panelBorder, float[] panelPadding, float[] textPadding, float textMarginTop, float textMarginBottom, int textColor, int textHoverColor, int textShadow, float[] closePadding, float closeMarginTop, float spacing, float dividerHeight, float dividerMarginTop, float dividerMarginBottom, float dividerTopWidth, int dividerTopColor, float dividerBottomWidth, int dividerBottomColor, float[] buttonPadding, float buttonPaddingBetween, float[] imagePadding) {
    static final float PANEL_WIDTH = 180.0f;
    static final float PANEL_MAXIMUM_HEIGHT = 0.8f;
    static final float LINE = 1.0f;
    static final float PARAGRAPH_SPACING = 1.0f;
    static final float SCROLL_PADDING_BOTTOM = 2.0f;
    static final int NEUTRAL = 0xFF48494A;
    static final int NEUTRAL_TEXT = 0xFFFFFFFF;
    static final int DIMMER = 0xFFD0D1D4;
    static final int SECONDARY = 0xFFD0D1D4;
    static final int SECONDARY_HOVERED = 0xFFB1B2B5;
    static final int SECONDARY_BORDER = 0xFF1E1E1F;
    static final int SECONDARY_SHADOW = 0xFF58585A;
    static final int SECONDARY_TEXT = 0xFF1E1E1F;
    static final int SECONDARY_SPECULAR_TOP = 0x99FFFFFF;
    static final int SECONDARY_SPECULAR_BOTTOM = 0x66FFFFFF;
    static final int SECONDARY_SPECULAR_TOP_HOVERED = 0xCCFFFFFF;
    static final int SECONDARY_SPECULAR_BOTTOM_HOVERED = 0x99FFFFFF;
    static final int PRIMARY = 0xFF3C8527;
    static final int PRIMARY_SPECULAR_TOP = 0x33FFFFFF;
    static final int PRIMARY_SPECULAR_BOTTOM = 0x1AFFFFFF;
    static final int NEUTRAL50 = 0xFF8C8D90;
    static final int NEUTRAL50_BORDER = 0xFF1E1E1F;
    static final int NEUTRAL50_BORDER_DISABLED = 0xFF8C8D90;
    static final int NEUTRAL60 = 0xFF58585A;
    static final int NEUTRAL60_HOVERED = 0xFF48494A;
    static final int NEUTRAL60_PRESSED = 0xFF313233;
    static final int NEUTRAL60_DIMMEST = 0xFF8C8D90;
    static final int SCROLL_RAIL = 0xFF58585A;
    static final int SCROLL_THUMB = 0xFFE6E8EB;
    static final int CARET = 0xFF6CC349;
    static final int INPUT_TEXT = 0xFFFFFFFF;
    static final int INPUT_DISABLED = 0xFF58585A;
    static final float ROW_PADDING = 12.0f;
    static final float ROW_SPACER = 6.0f;
    static final float BUTTON_FACE = 20.0f;
    static final float BUTTON_HEIGHT = 24.0f;
    static final float BUTTON_LABEL_PADDING = 10.0f;
    static final float BUTTON_IMAGE = 12.0f;
    static final float BUTTON_IMAGE_GAP = 4.0f;
    static final float SWITCH_ROW_MIN_HEIGHT = 20.0f;
    static final float SWITCH_LABEL_RESERVE = 34.0f;
    static final float SWITCH_WIDTH = 30.0f;
    static final float SWITCH_TRACK_HEIGHT = 14.0f;
    static final float SWITCH_THUMB = 16.0f;
    static final float SLIDER_GAP = 4.0f;
    static final float SLIDER_BOX = 16.0f;
    static final float SLIDER_INSET = 8.0f;
    static final float SLIDER_TRACK = 6.0f;
    static final float SLIDER_THUMB = 16.0f;
    static final float DROPDOWN_GAP = 2.0f;
    static final float DROPDOWN_FACE = 21.0f;
    static final float DROPDOWN_HEIGHT = 25.0f;
    static final float DROPDOWN_PADDING = 8.0f;
    static final float DROPDOWN_ITEM = 24.0f;
    static final float DROPDOWN_LIST_MAXIMUM = 150.0f;
    static final float FIELD_GAP = 2.0f;
    static final float FIELD_HEIGHT = BUTTON_HEIGHT;
    static final float[] FIELD_PADDING = {6.0f, 6.0f, 4.0f, 7.0f};
    static final int[] FIELD_SLICE = {3, 1, 1, 1};
    static final float[] FIELD_BORDER = {3.0f, LINE, LINE, LINE};
    static final String FIELD_IMAGE = "baseTextField_neutral80";
    static final String FIELD_DISABLED_IMAGE = "baseTextField_disabled";
    static final String SWITCH_ON_IMAGE = "onImage";
    static final String SWITCH_OFF_IMAGE = "offImage";
    static final String CHEVRON_IMAGE = "chevron-down@0.5x.icon";
    static final String CHECK_IMAGE = "checkWhite";
    /**
     * `packImage` never treats an image from a pack whose identifier is in this set as a pack
     * image.
     */
    private static final Set<String> VANILLA_PACKS = Set.of("0575c61f-a5da-4b7f-9961-ffda2908861e", "89ba4088-8cb4-41c2-82de-8d203daf4fcd");

    static BedrockDataDrivenStyle of(OreUiTheme theme, String... modes) {
        OreUiTheme.Values values = theme.values(modes);
        // The panel padding falls back to 8 on every side except the bottom, which falls back to
        // 10.
        float[] panelPadding = new float[]{values.length("panelPaddingTop", 8.0f), values.length("panelPaddingRight", 8.0f), values.length("panelPaddingBottom", 10.0f), values.length("panelPaddingLeft", 8.0f)};
        float[] buttonPadding = new float[]{values.length("formButtonPaddingTop", 0.0f), values.length("formButtonPaddingRight", 0.0f), values.length("formButtonPaddingBottom", 0.0f), values.length("formButtonPaddingLeft", 0.0f)};
        float[] imagePadding = new float[]{values.length("formImagePaddingTop", 0.0f), values.length("formImagePaddingRight", 0.0f), values.length("formImagePaddingBottom", 0.0f), values.length("formImagePaddingLeft", 0.0f)};
        // Text padding takes only its right and left sides from the theme, and the close button's
        // bottom padding is always 0. The shadow string is reduced to a single colour by `shadow`.
        return new BedrockDataDrivenStyle(values.color("containerLayoutBackgroundColor", 0x66000000), values.image("panelBorderImageSource"), values.slice("panelBorderImageSlice"), values.lengths("panelBorderImageWidth"), panelPadding, new float[]{0.0f, values.length("panelTextPaddingRight", 0.0f), 0.0f, values.length("panelTextPaddingLeft", 0.0f)}, values.length("panelTextMarginTop", 0.0f), values.length("panelTextMarginBottom", 0.0f), values.color("typographyColor", 0xFF353535), values.color("typographyHoverableColor", 0xFF5C5C5C), shadow(values.raw("typographyShadow")), new float[]{values.length("panelClosePaddingTop", 8.0f), values.length("panelClosePaddingRight", 8.0f), 0.0f, values.length("panelClosePaddingLeft", 4.0f)}, values.length("panelCloseMarginTop", 0.0f), values.length("panelSpacingSize", 6.0f), values.length("formDividerHeight", 2.0f), values.length("formDividerMarginTop", 0.0f), values.length("formDividerMarginBottom", 0.0f), values.length("formDividerBorderTopWidth", 0.0f), values.color("formDividerBorderTopColor", 0), values.length("formDividerBorderBottomWidth", 0.0f), values.color("formDividerBorderBottomColor", 0), buttonPadding, values.length("formButtonHorizontalPaddingBetweenLeft", 0.0f), imagePadding);
    }

    static int shadow(String value) {
        // Null, blank or `none` mean no shadow and yield 0.
        if (value == null || value.isBlank() || value.trim().equals("none")) return 0;
        // The colour is taken from the first `rgb` (which also matches `rgba`), else from the
        // first `#`. So `0 1px rgb(0,0,0)` yields `rgb(0,0,0)`, and offsets before it are skipped.
        int color = value.indexOf("rgb") >= 0 ? value.indexOf("rgb") : value.indexOf('#');
        if (color < 0) return 0;
        // The colour text is wrapped in a one-rule stylesheet as custom property `c`, so the
        // theme's own colour parser reads it. Anything unparseable falls back to 0.
        return OreUiTheme.of(".x{--c:" + value.substring(color) + "}").values("").color("c", 0);
    }

    static boolean packImage(String source, String pack) {
        return !source.isEmpty() && !source.contains("://") && !VANILLA_PACKS.contains(pack);
    }

    static String sliderText(double value, int fixedFormatDigits) {
        // NaN and infinities get their JavaScript spellings, whatever the digit count.
        if (Double.isNaN(value)) return "NaN";
        if (Double.isInfinite(value)) return value > 0.0 ? "Infinity" : "-Infinity";
        if (fixedFormatDigits >= 0) {
            // As with JavaScript's fixed formatting, magnitudes of 1e21 and above fall back to
            // plain number text.
            if (Math.abs(value) >= 1e21) return javaScriptNumber(value);
            // `new BigDecimal(double)` keeps the exact binary value, and only the magnitude is
            // rounded, half up. With 0 digits, 2.5 becomes `3`.
            String fixed = new BigDecimal(Math.abs(value)).setScale(fixedFormatDigits, RoundingMode.HALF_UP).toPlainString();
            // The minus sign is added only when the rounded text is not zero. So -0.004 with 2
            // digits gives `0.00`, not `-0.00`.
            return value < 0.0 && new BigDecimal(fixed).signum() != 0 ? '-' + fixed : fixed;
        }
        return javaScriptNumber(value);
    }

    // Formats a number the way JavaScript's number-to-string conversion does
    static String javaScriptNumber(double value) {
        // -0.0 equals 0.0 here, so both print as `0`.
        if (value == 0.0) return "0";
        double magnitude = Math.abs(value);
        if (magnitude >= 1e-6 && magnitude < 1e21) {
            // `Double.toString` gives the shortest digits, and stripping zeros drops the `.0`. For
            // example, 100.0 becomes `100` and 2.5 stays `2.5`.
            return new BigDecimal(Double.toString(value)).stripTrailingZeros().toPlainString();
        }
        // Outside that range Java's exponent form is rewritten. `1.0E-7` becomes `1e-7`, and
        // `1.5E22` becomes `1.5e+22` after the `.0` trim and the added plus sign.
        String text = Double.toString(value).replace("E", "e");
        int exponent = text.indexOf('e');
        String mantissa = text.substring(0, exponent);
        if (mantissa.endsWith(".0")) mantissa = mantissa.substring(0, mantissa.length() - 2);
        String power = text.substring(exponent + 1);
        return mantissa + "e" + (power.startsWith("-") ? power : "+" + power);
    }

    // Number of selectable slider positions, capped at 100000 steps
    static int stops(double min, double max, double step) {
        // A zero step counts as a step of 1.
        double size = step == 0.0 ? 1.0 : step;
        // An empty or inverted range, a NaN bound, or a negative or NaN step gives a single stop.
        if (!(max > min) || !(size > 0.0)) return 1;
        // For min 0, max 10 and step 3, floor(3.33) = 3 gives 4 stops (0, 3, 6, 9). Because of the
        // cap, the result is at most 100001.
        return (int) Math.min(100_000.0, Math.floor((max - min) / size)) + 1;
    }

    static int nearestStop(double value, double min, double step, int stops) {
        double size = step == 0.0 ? 1.0 : step;
        // The value is rounded to the nearest step index and clamped into range. With min 0 and
        // step 3, the value 7 gives index 2. With 4 stops, the value 20 gives 7, which is clamped
        // to 3.
        return Math.clamp(Math.round((value - min) / size), 0, stops - 1);
    }
}
