package com.viaversion.viafabricplus.bedrock.injection.mixin.features.screen;

import com.viaversion.viafabricplus.bedrock.screen.form.BedrockServerSettings;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The game's settings screen asks a Bedrock server for its settings form, offers a button for it
 * once it arrived, and reports the form closed when the screen goes away unopened.
 */
@Mixin(OptionsScreen.class)
public abstract class MixinBedrockServerSettingsScreen extends Screen {

    protected MixinBedrockServerSettingsScreen(final Component title) {
        super(title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void bedrockServerSettings(final CallbackInfo ci) {
        BedrockServerSettings.open(this);
        final Button button = BedrockServerSettings.button(this);
        if (button != null) {
            // Centred above the screen's Done row.
            button.setPosition(this.width / 2 - button.getWidth() / 2, this.height - 56);
            this.addRenderableWidget(button);
        }
    }

    @Inject(method = "removed", at = @At("HEAD"))
    private void bedrockServerSettingsClosed(final CallbackInfo ci) {
        BedrockServerSettings.close(this);
    }
}
