package com.viaversion.viafabricplus.bedrock.settings.base;

import com.viaversion.viafabricplus.api.settings.base.EnumSetting;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * The Bedrock input mode the native cooking screens are driven in: 1 for mouse and keyboard, 2
 * for touch, as the native container input expects.
 */
public enum NativeCookingControlStyle implements EnumSetting.EnumValue {
    MOUSE_AND_KEYBOARD(1),
    TOUCH(2);

    private final int inputMode;

    NativeCookingControlStyle(final int inputMode) {
        this.inputMode = inputMode;
    }

    public int inputMode() {
        return this.inputMode;
    }

    @Override
    public Component component() {
        // The key is built from the constant name, for example "...native_cooking_controls.touch".
        return Component.translatable("bedrock_settings.viafabricplus.native_cooking_controls." + this.name().toLowerCase(Locale.ROOT));
    }
}
