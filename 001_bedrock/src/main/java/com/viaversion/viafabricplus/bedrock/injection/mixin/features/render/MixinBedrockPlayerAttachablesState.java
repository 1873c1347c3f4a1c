/*
 * Holds the attachable surfaces set for each avatar, to be read back from its render state.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerAttachables;

import java.util.List;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Carries the native attachables extracted for an avatar with its render state.
 */
@Mixin(AvatarRenderState.class)
public abstract class MixinBedrockPlayerAttachablesState implements BedrockPlayerAttachables.State {
    /**
     * Starts empty, so a reader sees no surfaces until a list is set. A list that is set is kept
     * as given.
     */
    @Unique
    private List<BedrockPlayerAttachables.Surface> viaFabricPlusBedrock$attachables = List.of();

    @Override
    public List<BedrockPlayerAttachables.Surface> bedrockAttachables() {
        return this.viaFabricPlusBedrock$attachables;
    }

    @Override
    public void bedrockAttachables(final List<BedrockPlayerAttachables.Surface> surfaces) {
        this.viaFabricPlusBedrock$attachables = surfaces;
    }
}
