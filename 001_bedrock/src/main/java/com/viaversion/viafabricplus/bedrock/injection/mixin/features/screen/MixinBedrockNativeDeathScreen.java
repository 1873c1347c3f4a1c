/*
 * On Bedrock connections, DeathScreen drawing and right-button clicks go to a
 * BedrockDeathScreenView in place of vanilla. Each hook fetches the view through bedrockView();
 * when it returns null, the hook does nothing and vanilla behaviour runs. The view is made lazily,
 * at most once per screen instance. When the screen is removed, an existing view is told it is
 * hidden, and the Bedrock death-screen keys are reset.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.screen;

import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.screen.death.BedrockDeathScreenKeys;
import com.viaversion.viafabricplus.bedrock.screen.death.BedrockDeathScreenView;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DeathScreen.class)
public abstract class MixinBedrockNativeDeathScreen extends Screen {

    /**
     * The view for this screen instance; null until first needed or when creation failed.
     */
    @Unique
    private BedrockDeathScreenView bedrockView;

    /**
     * Set once creation has returned null, so every later call answers null at once; it is never
     * cleared for this instance.
     */
    @Unique
    private boolean bedrockViewUnavailable;

    protected MixinBedrockNativeDeathScreen(final Component title) {
        super(title);
    }

    /**
     * Returns null when the connection is not Bedrock or creation has failed, otherwise the cached
     * or newly created view.
     */
    @Unique
    private BedrockDeathScreenView bedrockView() {
        if (!BedrockInputPermissions.isBedrockConnection() || bedrockViewUnavailable) {
            return null;
        }
        // created once; a failed creation is remembered so it is not retried
        if (bedrockView == null) {
            bedrockView = BedrockDeathScreenView.create((DeathScreen) (Object) this);
            bedrockViewUnavailable = bedrockView == null;
        }
        return bedrockView;
    }

    /**
     * Cancelling at HEAD replaces the vanilla background with the view's own.
     */
    @Inject(method = "extractBackground", at = @At("HEAD"), cancellable = true)
    private void drawNativeBackground(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick, final CallbackInfo ci) {
        final BedrockDeathScreenView view = bedrockView();
        if (view == null) {
            return;
        }

        view.drawBackground(graphics);
        ci.cancel();
    }

    /**
     * Cancelling at HEAD skips all of vanilla's render state for the frame, so the TAIL progress
     * hook in MixinBedrockRespawnScreen does not run while a view exists.
     */
    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void drawNativeRoute(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick, final CallbackInfo ci) {
        final BedrockDeathScreenView view = bedrockView();
        if (view == null) {
            return;
        }

        view.draw(graphics, mouseX, mouseY);
        ci.cancel();
    }

    /**
     * Only right-button presses are routed to the view, and its result becomes the return value;
     * other buttons reach vanilla or other hooks.
     */
    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void pressNativeButton(final MouseButtonEvent event, final boolean doubleClick, final CallbackInfoReturnable<Boolean> cir) {
        final BedrockDeathScreenView view = bedrockView();
        if (view != null && event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            cir.setReturnValue(view.mouseClicked(event));
        }
    }

    /**
     * Mirrors the click hook: right-button releases go to the view when one exists; everything
     * else goes to the superclass.
     */
    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        final BedrockDeathScreenView view = bedrockView();
        if (view != null && event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            return view.mouseReleased(event);
        }
        return super.mouseReleased(event);
    }

    /**
     * Reads the field directly, not bedrockView(), so a view is never created just to be hidden.
     */
    @Override
    public void removed() {
        if (bedrockView != null) {
            bedrockView.hidden();
        }
        // The key reset of MixinBedrockRespawnScreen lives here too: Mixin keeps only one removed().
        if (BedrockInputPermissions.isBedrockConnection()) BedrockDeathScreenKeys.closed();
        super.removed();
    }
}
