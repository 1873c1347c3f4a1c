package com.viaversion.viafabricplus.bedrock.injection.mixin.features.inventory;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.viaversion.viafabricplus.bedrock.screen.container.BedrockNativeContainerScreen;
import com.viaversion.viafabricplus.bedrock.screen.container.BedrockNativeContainers;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The container screen's slot hover tests and slot decorations follow the native scene on a
 * native container screen, and the menu stays in use while its screen is swapped.
 */
@Mixin(AbstractContainerScreen.class)
public abstract class MixinBedrockNativeContainerScreen {

    @Inject(method = "getHoveredSlot", at = @At("HEAD"), cancellable = true)
    private void nativeHoveredSlot(final double x, final double y, final CallbackInfoReturnable<Slot> cir) {
        if ((Object) this instanceof BedrockNativeContainerScreen screen) cir.setReturnValue(screen.nativeHoveredSlot(x, y));
    }

    @Inject(method = "isHovering(Lnet/minecraft/world/inventory/Slot;DD)Z", at = @At("HEAD"), cancellable = true)
    private void nativeIsHovering(final Slot slot, final double x, final double y, final CallbackInfoReturnable<Boolean> cir) {
        if ((Object) this instanceof BedrockNativeContainerScreen screen) cir.setReturnValue(screen.nativeIsHovering(slot, x, y));
    }

    /**
     * The scene's count and durability nodes draw the decorations; the native screen only records
     * what would have been drawn.
     */
    @WrapOperation(
        method = "extractSlot",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;itemDecorations(Lnet/minecraft/client/gui/Font;Lnet/minecraft/world/item/ItemStack;IILjava/lang/String;)V"
        )
    )
    private void nativeDecorations(
        final GuiGraphicsExtractor graphics,
        final Font font,
        final ItemStack stack,
        final int x,
        final int y,
        final String count,
        final Operation<Void> original
    ) {
        if ((Object) this instanceof BedrockNativeContainerScreen screen) screen.nativeDecorations(stack, count);
        else original.call(graphics, font, stack, x, y, count);
    }

    /**
     * A screen swapped out for another screen of the same menu leaves the menu open.
     */
    @Inject(method = "removed", at = @At("HEAD"), cancellable = true)
    private void keepReplacedMenu(final CallbackInfo ci) {
        if (BedrockNativeContainers.replacing(((AbstractContainerScreen<?>) (Object) this).getMenu())) ci.cancel();
    }
}
