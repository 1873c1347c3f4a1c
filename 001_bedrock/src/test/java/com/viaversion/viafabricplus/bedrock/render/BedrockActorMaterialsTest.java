package com.viaversion.viafabricplus.bedrock.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.render.MixinBedrockActorDynamicData;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BedrockActorMaterialsTest {
    private static JsonObject document(final String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    /**
     * A material inherits its parent's defines and states and changes them; a later document
     * replaces an earlier entry; the resolved flags choose the actor pipeline and its defines.
     */
    @Test
    void materialDocumentsChooseTheActorPipeline() {
        final BedrockActorMaterialDefinitions definitions = BedrockActorMaterialDefinitions.read(List.of(
                document("""
                        {"materials":{"version":"1.0.0",
                         "entity_static":{"+states":["DisableCulling"]},
                         "entity_alphatest:entity_static":{"+defines":["ALPHA_TEST"]},
                         "entity_emissive_alpha:entity_alphatest":{"+defines":["USE_EMISSIVE","USE_OVERLAY"]},
                         "entity_change_color:entity_alphatest":{"+defines":["USE_COLOR_MASK"]}}}"""),
                document("""
                        {"materials":{"entity_static":{"+states":["DisableCulling","DisableDepthWrite"]}}}""")));
        final BedrockActorMaterialDefinitions.Material emissive = definitions.material("entity_emissive_alpha").orElseThrow();
        assertTrue(emissive.alphaTest() && emissive.emissive() && emissive.overlay());
        assertFalse(emissive.cull());
        assertFalse(emissive.depth().write());
        assertEquals(1, emissive.textureCount());
        assertTrue(definitions.material("missing").isEmpty());
        // A colour mask needs the actor's tint.
        assertTrue(definitions.worldActorMaterial("entity_change_color", null, null).isEmpty());

        final Set<String> defines = BedrockActorRenderTypes.selectPipeline(emissive, false, true).getShaderDefines().flags();
        assertTrue(defines.containsAll(Set.of("ALPHA_TEST", "USE_EMISSIVE", "NETHER_LIGHTING")));
        assertFalse(BedrockActorRenderTypes.selectPipeline(emissive, true, true).getShaderDefines().flags().contains("NETHER_LIGHTING"));
    }

    /**
     * The shader-pack split of an emissive texel: lit body plus emission adds back the texel's
     * colour at full light, and an opaque texel emits nothing.
     */
    @Test
    void emissiveTexelsSplitIntoLitAndGlowingParts() {
        final int half = 0x80_40_80_C0;
        final int lit = BedrockEmissiveMask.lit(half), glow = BedrockEmissiveMask.emission(half);
        for (final int shift : new int[]{0, 8, 16}) {
            assertEquals(half >>> shift & 0xFF, (lit >>> shift & 0xFF) + (glow >>> shift & 0xFF), 1);
        }
        assertEquals(0xFF000000, BedrockEmissiveMask.emission(0xFF123456));
        assertEquals(0, BedrockEmissiveMask.lit(0x00FFFFFF) >>> 24);
    }

    /**
     * Where a Bedrock actor type draws, its tint and glint go into the frame's dynamic data and
     * reach the pass under the uniform blocks its pipeline declares; it has no pattern to bind.
     */
    @Test
    void actorInputsReachThePassUnderTheirUniformBlocks() {
        final Map<String, GpuBufferSlice> uniforms = BedrockActorRenderTypes.uniforms(new MixinBedrockActorDynamicData() {
        }, new BedrockActorTint(1, 0.5F, 0, 1), new BedrockActorGlint(1, 1, 1, 1, 0, 0, 0, 0, 0.5F, 0.5F, 0, 0), null);
        assertEquals(List.of("BedrockTintInfo", "BedrockGlintInfo"), List.copyOf(uniforms.keySet()));
        assertEquals(BedrockActorTint.UNIFORM_SIZE, uniforms.get("BedrockTintInfo").length());
        assertEquals(BedrockActorGlint.UNIFORM_SIZE, uniforms.get("BedrockGlintInfo").length());
    }
}
