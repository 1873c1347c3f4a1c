package com.viaversion.viafabricplus.bedrock.settings.base;

import com.viaversion.viafabricplus.api.settings.base.BooleanSetting;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;

/// Named sets of native Bedrock feel settings the user can switch between.
public enum FeelPreset {
    BEDROCK,
    JAVA;

    /// A native feel setting and the value it takes under [BEDROCK] — the opposite takes its negation
    public record Choice(BooleanSetting setting, boolean bedrockValue) {
        /**
         * BEDROCK uses bedrockValue and JAVA uses its negation. For example, a choice with
         * bedrockValue false is active only under JAVA.
         */
        boolean value(final FeelPreset preset) {
            return preset == BEDROCK ? bedrockValue : !bedrockValue;
        }
    }

    public void apply(final List<Choice> choices) {
        for (final Choice choice : choices) {
            choice.setting().setActive(choice.value(this));
        }
    }

    // Returns null when the settings match no preset
    public static FeelPreset current(final List<Choice> choices) {
        // BEDROCK is tested before JAVA. An empty list matches BEDROCK, because allMatch on an
        // empty stream is true.
        for (final FeelPreset preset : FeelPreset.values()) {
            if (choices.stream().allMatch(choice -> choice.setting().isActive() == choice.value(preset))) {
                return preset;
            }
        }
        return null;
    }

    /**
     * BEDROCK is followed by JAVA. JAVA and a custom mix (null) are both followed by BEDROCK.
     */
    public static void applyNext(final List<Choice> choices) {
        final FeelPreset current = current(choices);
        (current == BEDROCK ? JAVA : BEDROCK).apply(choices);
    }

    public static Component component(final FeelPreset preset) {
        // Null maps to the "custom" key. Otherwise the lowercased constant name is used, for
        // example JAVA becomes "java".
        final String key = preset == null ? "custom" : preset.name().toLowerCase(Locale.ROOT);
        return Component.translatable("bedrock_settings.viafabricplus.feel_preset." + key);
    }
}
