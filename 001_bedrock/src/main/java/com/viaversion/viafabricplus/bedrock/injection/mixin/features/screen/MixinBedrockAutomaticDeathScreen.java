package com.viaversion.viafabricplus.bedrock.injection.mixin.features.screen;

import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.screen.death.BedrockDeathScreenUpdates;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * When the game makes a death screen itself because no screen was asked for while dead, the
 * tracked death screen is shown again instead, keeping its stage and timers.
 */
@Mixin(Gui.class)
public abstract class MixinBedrockAutomaticDeathScreen {

    @ModifyVariable(method = "setScreen", at = @At("STORE"), argsOnly = true)
    private Screen reuseDeathScreen(final Screen screen) {
        final Minecraft client = Minecraft.getInstance();
        if (!BedrockInputPermissions.isBedrockConnection() || !(screen instanceof DeathScreen incoming)
            || !(client.getConnection() instanceof BedrockDeathScreenUpdates.Owner owner)) return screen;
        return owner.bedrockDeathScreens().automaticScreen(client.getConnection(), client.player, incoming);
    }
}
