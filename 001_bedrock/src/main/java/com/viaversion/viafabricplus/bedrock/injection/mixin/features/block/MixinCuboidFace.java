/*
 * Gives both CuboidFace and BakedQuad the two BedrockBlockFace values, culling rules and lighting,
 * through unique fields with plain setters and getters. A single mixin covers both classes, so
 * face data read from the model can be copied unchanged onto the baked quad and later read during
 * rendering.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.viaversion.viafabricplus.bedrock.block.BedrockBlockFace;

import java.util.List;

import net.minecraft.client.resources.model.cuboid.CuboidFace;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.draberia.viabedrock.api.model.CustomBlockCulling;
import net.draberia.viabedrock.api.model.CustomBlockLighting;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin({CuboidFace.class, BakedQuad.class})
public abstract class MixinCuboidFace implements BedrockBlockFace {

    /**
     * Both stay null on faces whose JSON has no Bedrock keys; a baked quad gets them from its face.
     */
    @Unique
    private List<CustomBlockCulling.Rule> viaFabricPlusBedrock$cullingRules;

    // Null here makes the renderer fall back to the game's own lighting for the quad.
    @Unique
    private CustomBlockLighting viaFabricPlusBedrock$lighting;

    @Override
    public void viaFabricPlusBedrock$cullingRules(final List<CustomBlockCulling.Rule> rules) {
        // The list is stored as passed, without a copy, so the face and its quad can end up
        // sharing one list.
        this.viaFabricPlusBedrock$cullingRules = rules;
    }

    @Override
    public void viaFabricPlusBedrock$lighting(final CustomBlockLighting lighting) {
        this.viaFabricPlusBedrock$lighting = lighting;
    }

    @Override
    public List<CustomBlockCulling.Rule> viaFabricPlusBedrock$cullingRules() {
        return this.viaFabricPlusBedrock$cullingRules;
    }

    @Override
    public CustomBlockLighting viaFabricPlusBedrock$lighting() {
        return this.viaFabricPlusBedrock$lighting;
    }

}
