/*
 * Extends block model face parsing. After the vanilla deserializer builds a CuboidFace, the same
 * JSON object is searched for viabedrock_culling and viabedrock_lighting entries. Each entry is
 * converted with GsonTrees.toViaVersion, parsed by CustomBlockCulling or CustomBlockLighting, and
 * stored on the face through the BedrockBlockFace interface. Faces without either key are returned
 * as vanilla built them.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.viaversion.viafabricplus.bedrock.block.BedrockBlockFace;
import com.viaversion.viafabricplus.bedrock.json.GsonTrees;

import java.lang.reflect.Type;

import net.minecraft.client.resources.model.cuboid.CuboidFace;
import net.draberia.viabedrock.api.model.CustomBlockCulling;
import net.draberia.viabedrock.api.model.CustomBlockLighting;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.client.resources.model.cuboid.CuboidFace$Deserializer")
public abstract class MixinBlockFaceDeserializer {
    @Inject(method = "deserialize(Lcom/google/gson/JsonElement;Ljava/lang/reflect/Type;Lcom/google/gson/JsonDeserializationContext;)Lnet/minecraft/client/resources/model/cuboid/CuboidFace;", at = @At("RETURN"))
    private void readNativeFace(final JsonElement json, final Type type, final JsonDeserializationContext context, final CallbackInfoReturnable<CuboidFace> cir) {
        final JsonElement culling = json.getAsJsonObject().get("viabedrock_culling");

        // A missing key is skipped. An explicit JSON null is stored by Gson as JsonNull, not Java
        // null, so it still reaches CustomBlockCulling.rules.
        if (culling != null) {
            ((BedrockBlockFace) cir.getReturnValue()).viaFabricPlusBedrock$cullingRules(CustomBlockCulling.rules(GsonTrees.toViaVersion(culling)));
        }

        // Lighting is read independently of culling, so a face can carry either one, both or
        // neither.
        final JsonElement lighting = json.getAsJsonObject().get("viabedrock_lighting");

        // Unlike culling, lighting is converted and then taken as an object before
        // CustomBlockLighting.fromJson reads it.
        if (lighting != null) {
            ((BedrockBlockFace) cir.getReturnValue()).viaFabricPlusBedrock$lighting(CustomBlockLighting.fromJson(GsonTrees.toViaVersion(lighting).getAsJsonObject()));
        }
    }
}
