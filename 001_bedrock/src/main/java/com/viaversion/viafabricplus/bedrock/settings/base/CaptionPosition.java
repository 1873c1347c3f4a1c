package com.viaversion.viafabricplus.bedrock.settings.base;

import com.viaversion.viafabricplus.api.settings.base.EnumSetting;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * The screen corner the captions are drawn in.
 */
public enum CaptionPosition implements EnumSetting.EnumValue {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT;

    @Override
    public Component component() {
        // The key is built from the constant name, for example "...caption_position.top_right".
        return Component.translatable("bedrock_settings.viafabricplus.caption_position." + this.name().toLowerCase(Locale.ROOT));
    }
}
