package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockCatAnimation;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockCatAnimation;

import net.minecraft.world.entity.animal.feline.Cat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Gives each cat the Bedrock animation state its native renderer eases from frame to frame.
 */
@Mixin(Cat.class)
public abstract class MixinBedrockCatAnimation implements IBedrockCatAnimation {
    @Unique
    private final BedrockCatAnimation bedrock$catAnimation = new BedrockCatAnimation();

    @Override
    public BedrockCatAnimation bedrock$catAnimation() {
        return this.bedrock$catAnimation;
    }
}
