package com.viaversion.viafabricplus.bedrock.settings.base;

import com.viaversion.viafabricplus.api.settings.base.EnumSetting;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * The scale of the native Bedrock screens relative to the game's GUI scale.
 */
public enum NativeUiScale implements EnumSetting.EnumValue {
    SMALLER,
    DEFAULT,
    LARGER;

    @Override
    public Component component() {
        // The key is built from the constant name, for example "...native_ui_scale.default".
        return Component.translatable("bedrock_settings.viafabricplus.native_ui_scale." + this.name().toLowerCase(Locale.ROOT));
    }
}
