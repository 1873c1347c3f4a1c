/*
 * Changes DeathScreen's behaviour on Bedrock connections. Respawn requests go through
 * BedrockDeathScreenUpdates first. Controls are arranged by BedrockDeathScreenStages at the end of
 * init and refreshed at the end of each tick. Death text is hidden while the stage says so, and a
 * progress line is drawn while loading. The game menu can be opened from the menu button, Escape
 * or mouse button 5 when the updates allow it. The respawning state is queried from
 * BedrockDeathScreenUpdates on each use, never cached here.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.screen;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.screen.death.BedrockDeathScreenStages;
import com.viaversion.viafabricplus.bedrock.screen.death.BedrockDeathScreenUpdates;

import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.TextAlignment;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.LoadingDotsText;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DeathScreen.class)
public abstract class MixinBedrockRespawnScreen extends Screen {

    @Shadow
    private int delayTicker;

    /**
     * Copy of delayTicker taken before init's body runs, handed to arrange at the end of init.
     */
    @Unique
    private int bedrockDelay;

    protected MixinBedrockRespawnScreen(final Component title) {
        super(title);
    }

    /**
     * Wraps the respawn() call inside the init lambda; respawn() runs only when requestRespawn
     * returns false, that is, when it did not handle the request itself.
     */
    @WrapOperation(
        method = "lambda$init$0",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;respawn()V")
    )
    private void requestRespawn(final LocalPlayer player, final Operation<Void> original) {
        if (!BedrockDeathScreenUpdates.requestRespawn(player, (DeathScreen) (Object) this)) {
            original.call(player);
        }
    }

    /**
     * Captured at HEAD so arrange sees the delay as it stood before init's body executed, not
     * after any change init makes.
     */
    @Inject(method = "init", at = @At("HEAD"))
    private void rememberStage(final CallbackInfo ci) {
        bedrockDelay = delayTicker;
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void arrangeControls(final CallbackInfo ci) {
        if (!BedrockInputPermissions.isBedrockConnection()) {
            return;
        }

        final DeathScreen screen = (DeathScreen) (Object) this;
        // Passes the screen, the saved delay and whether a respawn is in progress; non-Bedrock
        // connections keep vanilla layout.
        BedrockDeathScreenStages.arrange(screen, bedrockDelay, BedrockDeathScreenUpdates.respawning(screen));
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void updateControls(final CallbackInfo ci) {
        if (!BedrockInputPermissions.isBedrockConnection()) {
            return;
        }

        final DeathScreen screen = (DeathScreen) (Object) this;
        BedrockDeathScreenStages.update(screen, BedrockDeathScreenUpdates.respawning(screen));
    }

    /**
     * While respawning, the button does nothing. Otherwise, on a non-hardcore screen it opens the
     * game menu and is cancelled even if bedrockOpenGameMenu returns false. On a hardcore screen
     * the original lambda runs.
     */
    @Inject(method = "lambda$init$1", at = @At("HEAD"), cancellable = true)
    private void openGameMenu(final Button button, final CallbackInfo ci) {
        if (!BedrockInputPermissions.isBedrockConnection()) {
            return;
        }

        final DeathScreen screen = (DeathScreen) (Object) this;
        if (BedrockDeathScreenUpdates.respawning(screen)) {
            ci.cancel();
        } else if (!((DeathScreenAccess) this).bedrockDeathHardcore()) {
            bedrockOpenGameMenu();
            ci.cancel();
        }
    }

    /**
     * Cancelling at HEAD suppresses all of this screen's text whenever messageShown returns false
     * for the current respawning state.
     */
    @Inject(method = "visitText", at = @At("HEAD"), cancellable = true)
    private void hideMessage(final ActiveTextCollector output, final CallbackInfo ci) {
        if (BedrockInputPermissions.isBedrockConnection()
            && !BedrockDeathScreenStages.messageShown((DeathScreen) (Object) this, BedrockDeathScreenUpdates.respawning((DeathScreen) (Object) this))
        ) {
            ci.cancel();
        }
    }

    /**
     * Targets the third accept call (ordinal 2) in visitText; returning false skips that one line
     * on Bedrock only.
     */
    @WrapWithCondition(
        method = "visitText",
        at = @At(value = "INVOKE", ordinal = 2, target = "Lnet/minecraft/client/gui/ActiveTextCollector;accept(Lnet/minecraft/client/gui/TextAlignment;IILnet/minecraft/network/chat/Component;)V")
    )
    private boolean showScore(final ActiveTextCollector output, final TextAlignment alignment, final int x, final int y, final Component score) {
        return !BedrockInputPermissions.isBedrockConnection();
    }

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void renderProgress(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick, final CallbackInfo ci) {
        final DeathScreen screen = (DeathScreen) (Object) this;
        if (!BedrockInputPermissions.isBedrockConnection() || !BedrockDeathScreenUpdates.loading(screen)) {
            return;
        }

        // Two lines centred 12 pixels apart near the bottom; for height 240 they sit at y 176 and
        // y 188.
        graphics.centeredText(font, LoadingDotsText.get(Util.getMillis()), width / 2, height - 64, -8355712);
        graphics.centeredText(font, BedrockDeathScreenStages.progress(screen), width / 2, height - 52, -1);
    }

    /**
     * Mouse button 5 counts as handled only when the menu actually opened; otherwise the click
     * continues to the other handlers.
     */
    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void openGameMenuWithMouse(final MouseButtonEvent event, final boolean doubleClick, final CallbackInfoReturnable<Boolean> cir) {
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_5 && BedrockInputPermissions.isBedrockConnection() && bedrockOpenGameMenu()) {
            cir.setReturnValue(true);
        }
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        // escape opens the game menu when the death screen allows it
        if (event.isEscape() && BedrockInputPermissions.isBedrockConnection() && bedrockOpenGameMenu()) {
            return true;
        }

        // Any other key, or Escape when the menu was not opened, falls through to the normal
        // handling.
        return super.keyPressed(event);
    }

    /**
     * Returns true only after openGameMenu allows it and a PauseScreen has replaced this screen;
     * callers use that to mark the input consumed.
     */
    @Unique
    private boolean bedrockOpenGameMenu() {
        if (!BedrockDeathScreenUpdates.openGameMenu((DeathScreen) (Object) this)) {
            return false;
        }

        minecraft.gui.setScreen(new PauseScreen(true));
        return true;
    }
}
