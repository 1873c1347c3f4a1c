package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * What the native first-person path needs to know about held items.
 */
final class BedrockFirstPersonItemRendering {
    private BedrockFirstPersonItemRendering() {
    }

    /**
     * query.get_animation_frame: 0 while a bow is idle, then the pulling stage 1, 2 or 3 after
     * 0, 13 and 18 ticks of drawing.
     */
    static BedrockActorAnimation.Query animationFrame(final ItemStack stack, final boolean usingBow, final float ticks) {
        final float frame = !usingBow || !stack.is(Items.BOW) ? 0.0F : ticks >= 18.0F ? 3.0F : ticks >= 13.0F ? 2.0F : 1.0F;
        return (BedrockActorAnimation.Query) (List<Object> arguments) -> frame;
    }

    /**
     * A filled map in either hand is drawn by Java's renderer, which the native first-person
     * body has no counterpart for.
     */
    static boolean usesJavaRenderer(final ItemStack main, final ItemStack off, final ItemStack using) {
        return main.is(Items.FILLED_MAP) || off.is(Items.FILLED_MAP);
    }
}
