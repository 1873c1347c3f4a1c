/*
 * Adds five extra structure block settings to each StructureBlockEntity and fills them from the
 * saved data once vanilla loading is done. The IBedrockStructureBlockSettings getters expose them.
 * Values are normalised on load, so the getters return only values within fixed ranges, and a
 * missing key falls back to false or zero.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockStructureBlockSettings;

import net.draberia.viabedrock.api.model.StructureBlockSettings;
import net.minecraft.world.level.block.entity.StructureBlockEntity;
import net.minecraft.world.level.storage.ValueInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(StructureBlockEntity.class)

public abstract class MixinBedrockStructureBlockSettings implements IBedrockStructureBlockSettings {
    @Unique
    private boolean viaFabricPlusBedrock$removeBlocks;
    @Unique
    private int viaFabricPlusBedrock$redstoneSaveMode;
    @Unique
    private int viaFabricPlusBedrock$animationMode;
    @Unique
    private float viaFabricPlusBedrock$animationSeconds;
    @Unique
    private boolean viaFabricPlusBedrock$waterlog;

    /**
     * TAIL runs after the vanilla loadAdditional body. Every load rewrites all five fields, so a
     * tag that lacks a key resets that field to its default rather than keeping an earlier value.
     */
    @Inject(method = "loadAdditional", at = @At("TAIL"))
    private void retainNativeSettings(final ValueInput input, final CallbackInfo ci) {
        viaFabricPlusBedrock$removeBlocks = input.getBooleanOr("removeBlocks", false);
        // Clamped to 0..1, so a stored 5 reads back as 1 and a stored -3 as 0.
        viaFabricPlusBedrock$redstoneSaveMode = Math.clamp(input.getIntOr("redstoneSaveMode", 0), 0, 1);
        // Clamped to 0..2, so a stored 7 reads back as 2.
        viaFabricPlusBedrock$animationMode = Math.clamp(input.getIntOr("animationMode", 0), 0, 2);
        // Negative durations become 0.0. There is no upper bound, so 12.5 stays 12.5.
        viaFabricPlusBedrock$animationSeconds = Math.max(0.0F, input.getFloatOr("animationSeconds", 0.0F));
        // The key comes from the StructureBlockSettings constant, unlike the four literal keys
        // above.
        viaFabricPlusBedrock$waterlog = input.getBooleanOr(StructureBlockSettings.WATERLOG_KEY, false);
    }

    @Override
    public boolean viaFabricPlusBedrock$removeBlocks() {
        return viaFabricPlusBedrock$removeBlocks;
    }

    @Override
    public int viaFabricPlusBedrock$redstoneSaveMode() {
        return viaFabricPlusBedrock$redstoneSaveMode;
    }

    @Override
    public int viaFabricPlusBedrock$animationMode() {
        return viaFabricPlusBedrock$animationMode;
    }

    @Override
    public float viaFabricPlusBedrock$animationSeconds() {
        return viaFabricPlusBedrock$animationSeconds;
    }

    @Override
    public boolean viaFabricPlusBedrock$waterlog() {
        return viaFabricPlusBedrock$waterlog;
    }
}
