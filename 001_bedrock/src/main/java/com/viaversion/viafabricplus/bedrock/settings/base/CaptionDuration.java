package com.viaversion.viafabricplus.bedrock.settings.base;

import com.viaversion.viafabricplus.api.settings.base.EnumSetting;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * How long a caption stays on screen after its sound.
 */
public enum CaptionDuration implements EnumSetting.EnumValue {
    ONE_AND_A_HALF_SECONDS,
    THREE_SECONDS,
    FIVE_SECONDS;

    @Override
    public Component component() {
        // The key is built from the constant name, for example "...caption_duration.three_seconds".
        return Component.translatable("bedrock_settings.viafabricplus.caption_duration." + this.name().toLowerCase(Locale.ROOT));
    }
}
