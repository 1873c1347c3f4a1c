/*
 * Adds a Bedrock map icon field to each map decoration render state, read and written through
 * IBedrockMapDecorationIcon.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockMapIcons;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockMapDecorationIcon;

import net.minecraft.client.renderer.state.MapRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(MapRenderState.MapDecorationRenderState.class)
public abstract class MixinMapDecorationRenderState implements IBedrockMapDecorationIcon {

    /**
     * Stays null until a caller sets it; readers must handle null for decorations without a
     * Bedrock icon.
     */
    @Unique
    private BedrockMapIcons.Icon viaFabricPlusBedrock$icon;

    @Override
    public BedrockMapIcons.Icon viaFabricPlusBedrock$icon() {
        return this.viaFabricPlusBedrock$icon;
    }

    @Override
    public void viaFabricPlusBedrock$setIcon(final BedrockMapIcons.Icon icon) {
        this.viaFabricPlusBedrock$icon = icon;
    }
}
