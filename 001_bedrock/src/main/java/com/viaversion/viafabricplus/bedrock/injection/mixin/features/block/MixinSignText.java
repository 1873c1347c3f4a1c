/*
 * Adds two flags to every SignText, with getters and a readFlags method that sets both from a
 * face's data. Persist formatting defaults to true and full bright defaults to false. These
 * defaults hold both before any read and whenever a key is missing.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockSignText;

import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.storage.ValueInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(SignText.class)
public abstract class MixinSignText implements IBedrockSignText {

    /**
     * This starts true, which matches the default used in readFlags.
     */
    @Unique
    private boolean viaFabricPlusBedrock$persistFormatting = true;

    @Unique
    private boolean viaFabricPlusBedrock$fullBright;

    @Override
    public boolean viaFabricPlusBedrock$persistFormatting() {
        return viaFabricPlusBedrock$persistFormatting;
    }

    @Override
    public boolean viaFabricPlusBedrock$fullBright() {
        return viaFabricPlusBedrock$fullBright;
    }

    @Override
    public void viaFabricPlusBedrock$readFlags(final ValueInput face) {
        // Each call overwrites both flags, so a missing key resets that flag to its default
        // instead of keeping the old value.
        viaFabricPlusBedrock$persistFormatting = face.getBooleanOr("viabedrock:persist_formatting", true);
        viaFabricPlusBedrock$fullBright = face.getBooleanOr("viabedrock:full_bright", false);
    }

}
