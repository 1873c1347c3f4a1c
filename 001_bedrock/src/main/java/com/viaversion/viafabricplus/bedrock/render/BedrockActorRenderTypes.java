/*
 * Builds and caches the GPU pipelines and render types used to draw Bedrock actor materials. A
 * PipelineKey made of material flags picks each pipeline: pipelines() builds the common variants
 * up front, and the select methods add any other variant on first use through computeIfAbsent,
 * with additive materials kept in their own map. The public create methods all lead to one private
 * create. It checks the inputs, picks a pipeline, binds the samplers and builds the RenderType,
 * then stores extra per-type data through IBedrockActorRenderType. It also records memoized GUI
 * and player-fade variants in weak maps, which forGui and forPlayer read. uniforms writes tint,
 * glint and pattern data under the uniform block names that the pipelines declare.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.google.common.base.Suppliers;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockActorDynamicData;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockActorRenderType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.draberia.viabedrock.protocol.data.enums.Dimension;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;

public final class BedrockActorRenderTypes {
    /**
     * Filled by pipelines() during static initialisation, so it must be declared before PIPELINES.
     * The map is a ConcurrentHashMap, so the select methods can later add variants to it with
     * computeIfAbsent.
     */
    private static final Map<PipelineKey, RenderPipeline> MATERIAL_PIPELINES = pipelines();
    /**
     * Holds only the 71 pipelines built up front (62, 6 and 3 from the three loops in
     * pipelines()). Variants added later by the select methods never appear in this list.
     */
    public static final List<RenderPipeline> PIPELINES = List.copyOf(MATERIAL_PIPELINES.values());
    /**
     * No additive pipeline is built up front. One is built when selectPipeline first sees an
     * additive material with that key. It lives apart from MATERIAL_PIPELINES because an equal key
     * built as additive gets a different location and blend.
     */
    private static final Map<PipelineKey, RenderPipeline> ADDITIVE_PIPELINES = new ConcurrentHashMap<>();
    /**
     * Maps an actor type to a lazily built GUI variant. WeakHashMap holds the keys weakly, so an
     * entry goes away once its type is no longer reachable elsewhere.
     */
    private static final Map<RenderType, Supplier<RenderType>> GUI_TYPES = new WeakHashMap<>();
    /**
     * Filled only for types created without player fade. The memoized value is the same type
     * rebuilt with playerFade set.
     */
    private static final Map<RenderType, Supplier<RenderType>> PLAYER_TYPES = new WeakHashMap<>();

    private BedrockActorRenderTypes() {
    }

    // Builds the supported pipeline variants up front, skipping flag combinations that are never used together
    private static Map<PipelineKey, RenderPipeline> pipelines() {
        // Returns a ConcurrentHashMap rather than a plain map because this same map later takes
        // computeIfAbsent inserts from the select methods.
        var result = new ConcurrentHashMap<PipelineKey, RenderPipeline>();
        // The eight flags give 256 combinations; after the skip rule below, 31 flag sets remain
        // for each cull value, so this block yields 62 pipelines.
        for (var alphaTest : new boolean[] {false, true})
            for (var cull : new boolean[] {false, true})
                for (var unlit : new boolean[] {false, true})
                    for (var emissive : new boolean[] {false, true})
                        for (var gui : new boolean[] {false, true})
                            for (var nether : new boolean[] {false, true})
                                for (var masked : new boolean[] {false, true})
                                    for (var blend : new boolean[] {false, true}) {
                                        // A combination is skipped when nether lighting goes with
                                        // unlit or GUI, when masked lacks alpha test or is
                                        // emissive, or when blend goes with GUI, emissive or
                                        // masked. For example, alphaTest=false with masked=true is
                                        // skipped, and so is blend=true with gui=true.
                                        if ((unlit || gui) && nether || masked && (!alphaTest || emissive)
                                            || blend && (gui || emissive || masked)) continue;
                                        // The key's colorMask is false, glint is NONE, depth is
                                        // the default, alphaWrite is true, playerFade is false and
                                        // pattern is false. Only the looped flags vary.
                                        var key = new PipelineKey(
                                            alphaTest, cull, unlit, emissive, nether, gui, masked, false,
                                            GlintLighting.NONE, BedrockActorDepth.DEFAULT, true, false,
                                            false, blend
                                        );
                                        result.put(key, pipeline(key));
                                    }
        // Prebuilds the alpha-tested multitexture variants, with and without culling.
        for (var cull : new boolean[] {false, true})
            for (var unlit : new boolean[] {false, true})
                for (var nether : unlit ? new boolean[] {false} : new boolean[] {false, true}) {
                    var key = new PipelineKey(
                        true, cull, unlit, false, nether, false, false, false,
                        GlintLighting.NONE, BedrockActorDepth.DEFAULT, true, false,
                        false, false, true, false, false
                    );
                    result.put(key, pipeline(key));
                }
        // Prebuilds the multiplicative-tint variants. Each is alpha-tested, unculled and
        // colour-masked, with the same unlit and nether pairing rule.
        for (var unlit : new boolean[] {false, true})
            for (var nether : unlit ? new boolean[] {false} : new boolean[] {false, true}) {
                var key = new PipelineKey(
                    true, false, unlit, false, nether, false, false, true,
                    GlintLighting.NONE, BedrockActorDepth.DEFAULT, true, false,
                    false, false, false, false, true
                );
                result.put(key, pipeline(key));
            }
        return result;
    }

    private static RenderPipeline pipeline(PipelineKey key) {
        return pipeline(key, false);
    }

    private static RenderPipeline additivePipeline(PipelineKey key) {
        return pipeline(key, true);
    }

    /**
     * Every key field goes into the location name, so different flag sets get different names. For
     * example, alphaTest=true and nether=true, with every other flag false, alphaWrite on and the
     * default depth, give "pipeline/actor_true_false_false_false_true".
     */
    private static RenderPipeline pipeline(PipelineKey key, boolean additive) {
        // Write mask 15 writes RGBA, 7 leaves the alpha channel untouched
        var builder = RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath(
                "viafabricplus-bedrock",
                "pipeline/actor_" + key.alphaTest + "_" + key.cull + "_" + key.unlit + "_" + key.emissive + "_" + key.nether +
                    (key.gui ? "_gui" : "") + (key.playerFade ? "_player_fade" : "") +
                    (key.pattern ? "_pattern" : "") +
                    (key.masked ? "_masked" : "") + (key.colorMask ? "_tint" : "") + (key.blend ? "_blend" : "") +
                    (key.multitexture ? "_multitexture" : "") +
                    (key.secondTexture ? "_second_texture" : "") +
                    (key.multiplicativeTint ? "_multiplicative_tint" : "") +
                    (key.alphaWrite ? "" : "_no_alpha") + (
                    key.glint == GlintLighting.NONE ? "" :
                        key.glint == GlintLighting.LIGHTMAP ? "_glint_lightmap" : "_glint"
                ) +
                    (key.depth.equals(BedrockActorDepth.DEFAULT) ? "" :
                        "_depth_" + key.depth.suffix())
            ))
            .withVertexShader(Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "core/bedrock_actor"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "core/bedrock_actor"))
            .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
            .withColorTargetState(new ColorTargetState(
                key.blend ? Optional.of(BlendFunction.TRANSLUCENT) : ColorTargetState.DEFAULT.blendFunction(),
                ColorTargetState.DEFAULT.format(),
                key.alphaWrite ? 15 : 0b111
            ))
            .withCull(key.cull)
            .withDepthStencilState(key.depth.state());
        // Runs after the base colour target is set, so it replaces it with ONE/ONE additive
        // blending and keeps the alpha write mask. The additive name holds only the alphaTest,
        // cull, unlit, emissive, nether, playerFade, alphaWrite and depth parts.
        if (additive) {
            builder
                .withLocation(Identifier.fromNamespaceAndPath(
                    "viafabricplus-bedrock",
                    "pipeline/actor_additive_" + key.alphaTest + "_" + key.cull + "_" + key.unlit + "_" + key.emissive + "_" + key.nether +
                        (key.playerFade ? "_player_fade" : "") + (key.alphaWrite ? "" : "_no_alpha") +
                        (key.depth.equals(BedrockActorDepth.DEFAULT) ? "" : "_depth_" + key.depth.suffix())
                ))
                .withColorTargetState(new ColorTargetState(
                    Optional.of(new BlendFunction(BlendFactor.ONE, BlendFactor.ONE)),
                    ColorTargetState.DEFAULT.format(),
                    key.alphaWrite ? 15 : 0b111
                ));
        }
        // Set after the blend and alphaWrite choices above, so this separate colour and alpha
        // blend takes their place for every GUI key.
        if (key.gui) {
            builder
                .withShaderDefine("GUI_PORTRAIT")
                .withColorTargetState(new ColorTargetState(new BlendFunction(
                    BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA,
                    BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_ALPHA
                )));
        }
        // Adds the pattern info buffer, which uniforms fills, and the pattern sampler, which
        // textures() binds from the third texture.
        if (key.pattern) {
            builder
                .withShaderDefine("PATTERN")
                .withBindGroupLayout(BindGroupLayout.builder()
                    .withUniform("BedrockPatternInfo", UniformType.UNIFORM_BUFFER)
                    .withUniform("BedrockPatternTexture", UniformType.COMBINED_IMAGE_SAMPLER)
                    .build());
        }
        // Skipped when multiplicative tint is on, because that branch declares BedrockTintInfo
        // itself along with the extra sampler.
        if (key.colorMask && !key.multiplicativeTint) {
            builder
                .withShaderDefine("COLOR_MASK")
                .withBindGroupLayout(BindGroupLayout.builder()
                    .withUniform("BedrockTintInfo", UniformType.UNIFORM_BUFFER)
                    .build());
        }
        // Also defines COLOR_MASK and adds BedrockPatternTexture, which textures() fills from the
        // second texture for multiplicative-tint materials.
        if (key.multiplicativeTint) {
            builder
                .withShaderDefine("COLOR_MASK")
                .withShaderDefine("MULTIPLICATIVE_TINT")
                .withBindGroupLayout(BindGroupLayout.builder()
                    .withUniform("BedrockTintInfo", UniformType.UNIFORM_BUFFER)
                    .withUniform("BedrockPatternTexture", UniformType.COMBINED_IMAGE_SAMPLER)
                    .build());
        }
        // The mask sampler is bound by textures() from the second texture.
        if (key.masked) {
            builder
                .withShaderDefine("MASKED_MULTITEXTURE")
                .withBindGroupLayout(BindGroupLayout.builder()
                    .withUniform("BedrockMaskTexture", UniformType.COMBINED_IMAGE_SAMPLER)
                    .build());
        }
        // The second and third samplers are bound by textures() from texture indices 1 and 2.
        if (key.multitexture) {
            builder
                .withShaderDefine("USE_MULTITEXTURE")
                .withBindGroupLayout(BindGroupLayout.builder()
                    .withUniform("BedrockSecondTexture", UniformType.COMBINED_IMAGE_SAMPLER)
                    .withUniform("BedrockThirdTexture", UniformType.COMBINED_IMAGE_SAMPLER)
                    .build());
        }
        // Declares BedrockTintInfo; create keeps the tint for secondTexture materials so uniforms
        // can fill it.
        if (key.secondTexture) {
            builder
                .withShaderDefine("COLOR_SECOND_TEXTURE")
                .withBindGroupLayout(BindGroupLayout.builder()
                    .withUniform("BedrockTintInfo", UniformType.UNIFORM_BUFFER)
                    .build());
        }
        // Both EXPLICIT and LIGHTMAP glint get this block. The glint texture is bound by create or
        // createGui from the second texture, with a repeating sampler.
        if (key.glint != GlintLighting.NONE) {
            builder
                .withShaderDefine("GLINT")
                .withBindGroupLayout(BindGroupLayout.builder()
                    .withUniform("BedrockGlintInfo", UniformType.UNIFORM_BUFFER)
                    .withUniform("BedrockGlintTexture", UniformType.COMBINED_IMAGE_SAMPLER)
                    .build());
        }
        // Only glint sampled from frames (LIGHTMAP) adds this define; EXPLICIT glint stops at
        // GLINT.
        if (key.glint == GlintLighting.LIGHTMAP) {
            builder.withShaderDefine("GLINT_LIGHTMAP");
        }
        if (key.playerFade) {
            builder.withShaderDefine("PLAYER_NEAR_FADE");
        }
        if (key.alphaTest) {
            builder.withShaderDefine("ALPHA_TEST");
        }
        if (key.unlit) {
            builder.withShaderDefine("IGNORE_LIGHTING");
        }
        if (key.nether) {
            builder.withShaderDefine("NETHER_LIGHTING");
        }
        if (key.emissive) {
            builder.withShaderDefine("USE_EMISSIVE");
        }
        // Each key's pipeline is paired with a vanilla entity pipeline picked from its flags. For
        // example, opaque, non-GUI, non-emissive, non-additive, alpha-tested, lit and culled gives
        // ENTITY_CUTOUT_CULL. Any non-GUI key without blend that is emissive or additive gets
        // EYES.
        var pipeline = builder.build();
        var shaderPipeline = key.blend
            ? (key.cull ? RenderPipelines.ENTITY_TRANSLUCENT_CULL : RenderPipelines.ENTITY_TRANSLUCENT)
            : key.gui ? (key.alphaTest ? RenderPipelines.ENTITY_TRANSLUCENT : RenderPipelines.ENTITY_SOLID)
                : !key.emissive && !additive ? (!key.alphaTest ? RenderPipelines.ENTITY_SOLID : (
                key.unlit ? RenderPipelines.ENTITY_CUTOUT_Z_OFFSET :
                    key.cull ? RenderPipelines.ENTITY_CUTOUT_CULL : RenderPipelines.ENTITY_CUTOUT)) :
                    RenderPipelines.EYES;
        // The third argument is NaN for blend without alpha test and -1 for no alpha test.
        // Alpha-tested, non-emissive keys get 0.0 when colour-masked and 0.5 otherwise;
        // alpha-tested emissive keys get NaN. For example, blend=true with alphaTest=true and no
        // emission yields 0.5.
        return BedrockShaderPipelines.register(
            pipeline,
            shaderPipeline,
            key.blend && !key.alphaTest
                ? Float.NaN
                : !key.alphaTest ? -1 : !key.emissive ? (key.colorMask ? 0.0F : 0.5F) : Float.NaN
        );
    }

    /**
     * Returns a fixed packed light value in place of the given light when lighting is ignored;
     * otherwise the light passes through unchanged.
     */
    public static int lightCoords(int light, boolean ignoreLighting) {
        return ignoreLighting ? 15728880 : light;
    }

    /**
     * Prefers the dimension that ViaBedrock's ChunkTracker reports for the active connection.
     * Without one, it falls back to the client level, and returns false when there is no level.
     */
    public static boolean usesNetherLighting() {
        var connection = ViaFabricPlus.api().userConnection();
        if (connection != null && connection.has(ChunkTracker.class))
            return connection.get(ChunkTracker.class).getDimension() == Dimension.NETHER;
        var level = Minecraft.getInstance().level;
        return level != null && level.dimension().equals(Level.NETHER);
    }

    /**
     * Writes a type's tint, glint and pattern into the frame's dynamic data, each under the name of
     * the uniform block its pipeline declares for it; a null input is left out.
     */
    public static Map<String, GpuBufferSlice> uniforms(
        final IBedrockActorDynamicData data,
        final BedrockActorTint tint,
        final BedrockActorGlint glint,
        final BedrockActorPattern pattern
    ) {
        // A LinkedHashMap keeps the entries in the order tint, glint, pattern, and each write
        // lands in the frame data as it is added.
        var uniforms = new LinkedHashMap<String, GpuBufferSlice>();
        if (tint != null) uniforms.put("BedrockTintInfo", data.bedrock$writeTint(tint));
        if (glint != null) uniforms.put("BedrockGlintInfo", data.bedrock$writeGlint(glint));
        if (pattern != null) uniforms.put("BedrockPatternInfo", data.bedrock$writePattern(pattern));
        return uniforms;
    }

    /**
     * With no tint, glint or pattern, a colour-mask or pattern material fails the checks in the
     * main create.
     */
    public static RenderType create(
        final List<Identifier> textures,
        final BedrockActorMaterialDefinitions.Material material,
        final boolean ignoreLighting,
        float multiplier,
        final BedrockActorUvTransform uv,
        boolean netherLighting
    ) {
        return create(textures, material, ignoreLighting, multiplier, uv, netherLighting, null, GlintLighting.NONE, null);
    }

    public static RenderType create(
        final List<Identifier> textures,
        final BedrockActorMaterialDefinitions.Material material,
        final boolean ignoreLighting,
        float multiplier,
        final BedrockActorUvTransform uv,
        boolean netherLighting,
        final BedrockActorTint tint
    ) {
        return create(textures, material, ignoreLighting, multiplier, uv, netherLighting, null, GlintLighting.NONE, tint);
    }

    /**
     * Uses EXPLICIT glint lighting and an identity UV transform, and throws NullPointerException
     * on a null glint. The glint path rejects emissive, masked and colour-mask materials.
     */
    public static RenderType createGlint(
        final List<Identifier> textures,
        final BedrockActorMaterialDefinitions.Material material,
        final boolean ignoreLighting,
        float multiplier,
        final BedrockActorGlint glint,
        boolean netherLighting
    ) {
        return create(
            textures, material, ignoreLighting, multiplier, BedrockActorUvTransform.IDENTITY,
            netherLighting, Objects.requireNonNull(glint), GlintLighting.EXPLICIT, null
        );
    }

    public static RenderType createFrameGlint(
        final List<Identifier> textures,
        final BedrockActorMaterialDefinitions.Material material,
        final boolean ignoreLighting,
        float multiplier,
        final BedrockActorGlintFrames.Frame frame,
        float scaleU,
        float scaleV,
        boolean netherLighting
    ) {
        return createFrameGlint(
            textures, material, ignoreLighting, multiplier, frame, scaleU, scaleV,
            netherLighting, BedrockActorUvTransform.IDENTITY
        );
    }

    /**
     * Samples the frame with the nether flag and the given scales to get the glint, and uses
     * LIGHTMAP lighting. glintUv becomes the type's UV transform.
     */
    public static RenderType createFrameGlint(
        final List<Identifier> textures,
        final BedrockActorMaterialDefinitions.Material material,
        final boolean ignoreLighting,
        float multiplier,
        final BedrockActorGlintFrames.Frame frame,
        float scaleU,
        float scaleV,
        boolean netherLighting,
        final BedrockActorUvTransform glintUv
    ) {
        return create(
            textures, material, ignoreLighting, multiplier, glintUv, netherLighting,
            Objects.requireNonNull(frame).sample(netherLighting, scaleU, scaleV), GlintLighting.LIGHTMAP, null
        );
    }

    public static RenderType createPattern(
        final List<Identifier> textures,
        final BedrockActorMaterialDefinitions.Material material,
        final boolean ignoreLighting,
        float multiplier,
        final BedrockActorUvTransform uv,
        boolean netherLighting,
        final BedrockActorPattern pattern,
        final BedrockActorGlintFrames.Frame glintFrame
    ) {
        // Only pattern materials are accepted here, so the pattern checks in the main create
        // always agree.
        if (!material.pattern()) {
            throw new IllegalArgumentException("Expected a native pattern material");
        }
        // A glint material samples its frame at a fixed 0.5 by 0.5 scale and needs a non-null
        // frame. Any other material passes a null glint, so the non-glint pipeline is chosen.
        var glint = material.glint()
            ? Objects.requireNonNull(glintFrame).sample(netherLighting, 0.5F, 0.5F)
            : null;
        return create(
            textures, material, ignoreLighting, multiplier, uv, netherLighting, glint,
            glint == null ? GlintLighting.NONE : GlintLighting.LIGHTMAP, null, false, Objects.requireNonNull(pattern)
        );
    }

    private static RenderType create(
        final List<Identifier> textures,
        final BedrockActorMaterialDefinitions.Material material,
        final boolean ignoreLighting,
        float multiplier,
        final BedrockActorUvTransform uv,
        boolean netherLighting,
        final BedrockActorGlint glint,
        final GlintLighting lighting,
        final BedrockActorTint tint
    ) {
        return create(textures, material, ignoreLighting, multiplier, uv, netherLighting, glint, lighting, tint, false);
    }

    public static RenderType createMultitexture(
        final List<Identifier> textures,
        final BedrockActorMaterialDefinitions.Material material,
        final boolean ignoreLighting,
        float multiplier,
        final BedrockActorUvTransform uv,
        boolean netherLighting,
        final BedrockActorTint tint
    ) {
        // Multitexture binding reads texture indices 1 and 2, so at least three textures are
        // needed.
        if (textures.size() < 3) {
            throw new IllegalArgumentException("Missing native multitexture sampler binding");
        }
        // The tint is forwarded only for secondTexture materials; otherwise null is passed.
        return create(
            textures,
            material,
            ignoreLighting,
            multiplier,
            uv,
            netherLighting,
            null,
            GlintLighting.NONE,
            material.secondTexture() ? tint : null,
            false,
            null
        );
    }

    private static RenderType create(
        final List<Identifier> textures,
        final BedrockActorMaterialDefinitions.Material material,
        final boolean ignoreLighting,
        float multiplier,
        final BedrockActorUvTransform uv,
        boolean netherLighting,
        final BedrockActorGlint glint,
        final GlintLighting lighting,
        final BedrockActorTint tint,
        boolean playerFade
    ) {
        return create(
            textures, material, ignoreLighting, multiplier, uv, netherLighting, glint,
            lighting, tint, playerFade, null
        );
    }

    private static RenderType create(
        final List<Identifier> textures,
        final BedrockActorMaterialDefinitions.Material material,
        final boolean ignoreLighting,
        float multiplier,
        final BedrockActorUvTransform uv,
        boolean netherLighting,
        final BedrockActorGlint glint,
        final GlintLighting lighting,
        final BedrockActorTint tint,
        boolean playerFade,
        final BedrockActorPattern pattern
    ) {
        // The pattern input must be present exactly when the material is a pattern material, in
        // both directions.
        if (material.pattern() != (pattern != null)) {
            throw new IllegalArgumentException("Native pattern input is unavailable");
        }
        if (material.colorMask() && tint == null) {
            throw new IllegalArgumentException("Native tint input is unavailable");
        }
        // A non-null glint chooses the glint pipeline; selectPipeline itself throws on glint
        // materials, so glint materials must arrive with a glint.
        var pipeline = glint == null
            ? selectPipeline(material, ignoreLighting, netherLighting, playerFade)
            : selectGlintPipeline(material, ignoreLighting, netherLighting, lighting, playerFade);
        var setup = RenderSetup.builder(pipeline);
        // Checks the texture count against the material and binds the material's samplers before
        // anything else is set.
        textures(setup, textures, material);
        // Blended materials get sortOnUpload, so their translucent geometry is ordered when
        // uploaded.
        if (material.blend()) {
            setup.sortOnUpload();
        }
        if (glint != null) {
            // Glint always reads the second texture; for example, a pattern glint material binds
            // [base, glint, pattern], with glint at index 1.
            if (textures.size() < 2) {
                throw new IllegalArgumentException("Missing native glint sampler binding");
            }
            // REPEAT addressing lets glint UVs outside the 0 to 1 range wrap instead of clamping.
            setup.withTexture("BedrockGlintTexture", textures.get(1), () -> repeatedSampler(textures.get(1)));
        }
        // The new type must be usable as IBedrockActorRenderType, since the per-type multiplier,
        // UV, glint, pattern and tint are stored through it. The tint is kept only for colour-mask
        // or secondTexture materials.
        var type = RenderType.create(
            "bedrock_actor",
            setup.useLightmap().useOverlay().createRenderSetup()
        );
        ((IBedrockActorRenderType) type).bedrock$lightColorMultiplier(multiplier);
        ((IBedrockActorRenderType) type).bedrock$uvTransform(uv);
        ((IBedrockActorRenderType) type).bedrock$glint(glint);
        ((IBedrockActorRenderType) type).bedrock$pattern(pattern);
        ((IBedrockActorRenderType) type).bedrock$tint(material.colorMask() || material.secondTexture() ? tint : null);
        // Emissive materials that are not additive also register an emission entry with the first
        // texture and the same lighting, UV and fade inputs.
        if (material.emissive() && !material.additive()) {
            BedrockShaderEmission.register(
                type,
                textures.getFirst(),
                material,
                ignoreLighting,
                multiplier,
                uv,
                netherLighting,
                playerFade
            );
        }
        // An immutable copy of the list, so the lazily built variants use the textures as they
        // were at creation.
        var bindings = List.copyOf(textures);
        // Memoized, so the GUI variant is built at most once, on the first forGui call. It drops
        // the nether and player-fade inputs.
        GUI_TYPES.put(type, Suppliers.memoize(() -> createGui(
            bindings, material, ignoreLighting, multiplier, uv, glint, tint, pattern
        )));
        // The player variant is created with playerFade=true, so it registers no player variant of
        // its own; this stops the chain after one step.
        if (!playerFade) {
            PLAYER_TYPES.put(type, Suppliers.memoize(() -> create(
                bindings, material, ignoreLighting, multiplier, uv, netherLighting, glint,
                lighting, tint, true, pattern
            )));
        }
        return type;
    }

    /**
     * Types without a registered variant come back unchanged, such as types built elsewhere or
     * types that are already player-fade variants.
     */
    public static RenderType forPlayer(RenderType type) {
        var player = PLAYER_TYPES.get(type);
        return player == null ? type : player.get();
    }

    /**
     * Types without a registered GUI variant come back unchanged.
     */
    public static RenderType forGui(RenderType type) {
        var gui = GUI_TYPES.get(type);
        return gui == null ? type : gui.get();
    }

    /**
     * With no glint, tint or pattern, pattern and colour-mask materials fail the checks below.
     */
    public static RenderType createGui(
        final List<Identifier> textures,
        final BedrockActorMaterialDefinitions.Material material,
        final boolean ignoreLighting,
        float multiplier,
        final BedrockActorUvTransform uv
    ) {
        return createGui(textures, material, ignoreLighting, multiplier, uv, null, null, null);
    }

    private static RenderType createGui(
        final List<Identifier> textures,
        final BedrockActorMaterialDefinitions.Material material,
        final boolean ignoreLighting,
        float multiplier,
        final BedrockActorUvTransform uv,
        final BedrockActorGlint glint,
        final BedrockActorTint tint,
        final BedrockActorPattern pattern
    ) {
        if (material.pattern() != (pattern != null)) {
            throw new IllegalArgumentException("Native pattern input is unavailable");
        }
        if (material.colorMask() && tint == null) {
            throw new IllegalArgumentException("Native tint input is unavailable");
        }
        // The GUI glint key turns off emission, nether, mask and colour mask, and keeps alpha
        // writes on. It is built directly rather than through selectGlintPipeline.
        var pipeline = glint == null
            ? selectGuiPipeline(material, ignoreLighting)
            : MATERIAL_PIPELINES.computeIfAbsent(new PipelineKey(
                material.alphaTest(), material.cull(), ignoreLighting, false, false,
                true, false, false, GlintLighting.EXPLICIT, material.depth(),
                true, false, material.pattern(), false
            ), BedrockActorRenderTypes::pipeline);
        var setup = RenderSetup.builder(pipeline);
        textures(setup, textures, material);
        // Same repeating glint sampler on the second texture as in create. GUI types get no
        // sortOnUpload and no emission registration.
        if (glint != null) {
            setup.withTexture(
                "BedrockGlintTexture", textures.get(1), () -> repeatedSampler(textures.get(1))
            );
        }
        var type = RenderType.create(
            "bedrock_gui_actor",
            setup.useLightmap().useOverlay().createRenderSetup()
        );
        ((IBedrockActorRenderType) type).bedrock$glint(glint);
        ((IBedrockActorRenderType) type).bedrock$pattern(pattern);
        ((IBedrockActorRenderType) type).bedrock$tint(
            material.colorMask() || material.secondTexture() ? tint : null
        );
        ((IBedrockActorRenderType) type).bedrock$lightColorMultiplier(multiplier);
        ((IBedrockActorRenderType) type).bedrock$uvTransform(uv);
        return type;
    }

    /**
     * GUI keys always have nether off and alpha writes on, and blend, multitexture, secondTexture
     * and multiplicative tint off, whatever the material says.
     */
    static RenderPipeline selectGuiPipeline(
        final BedrockActorMaterialDefinitions.Material material,
        boolean ignoreLighting
    ) {
        if (material.glint()) {
            throw new IllegalArgumentException("Native glint requires caller-owned frame inputs");
        }
        return MATERIAL_PIPELINES.computeIfAbsent(new PipelineKey(
            material.alphaTest(), material.cull(), ignoreLighting, material.emissive(), false,
            true, material.masked(), material.colorMask(), GlintLighting.NONE,
            material.depth(), true, false, material.pattern(), false
        ), BedrockActorRenderTypes::pipeline);
    }

    static RenderPipeline selectPipeline(
        final BedrockActorMaterialDefinitions.Material material,
        boolean ignoreLighting,
        boolean netherLighting
    ) {
        return selectPipeline(material, ignoreLighting, netherLighting, false);
    }

    /**
     * Builds a key from every material flag, so two materials with equal flags share one cached
     * pipeline.
     */
    static RenderPipeline selectPipeline(
        final BedrockActorMaterialDefinitions.Material material,
        boolean ignoreLighting,
        boolean netherLighting,
        boolean playerFade
    ) {
        if (material.glint()) {
            throw new IllegalArgumentException("Native glint requires caller-owned frame inputs");
        }
        var alphaTest = material.alphaTest();
        var cull = material.cull();
        var emissive = material.emissive();
        // Lighting that is ignored turns nether off, which keeps unlit keys equal to the prebuilt
        // ones.
        var nether = netherLighting && !ignoreLighting;
        var key = new PipelineKey(
            alphaTest, cull, ignoreLighting, emissive, nether, false, material.masked(),
            material.colorMask(), GlintLighting.NONE, material.depth(), material.alphaWrite(),
            playerFade, material.pattern(), material.blend(), material.multitexture(),
            material.secondTexture(), material.multiplicativeTint()
        );
        // Additive materials go to their own map and are built with the additive blend.
        return material.additive()
            ? ADDITIVE_PIPELINES.computeIfAbsent(key, BedrockActorRenderTypes::additivePipeline)
            : MATERIAL_PIPELINES.computeIfAbsent(key, BedrockActorRenderTypes::pipeline);
    }

    static RenderPipeline selectGlintPipeline(
        final BedrockActorMaterialDefinitions.Material material,
        boolean ignoreLighting,
        boolean netherLighting,
        final GlintLighting lighting
    ) {
        return selectGlintPipeline(
            material, ignoreLighting, netherLighting, lighting, false
        );
    }

    private static RenderPipeline selectGlintPipeline(
        final BedrockActorMaterialDefinitions.Material material,
        boolean ignoreLighting,
        boolean netherLighting,
        final GlintLighting lighting,
        boolean playerFade
    ) {
        // NONE would yield a key without the GLINT define, so a real glint source is required.
        if (lighting == GlintLighting.NONE) {
            throw new IllegalArgumentException("Missing native glint lighting source");
        }
        // Glint keys always turn off emission, mask and colour mask, so materials needing them are
        // refused rather than drawn without them.
        if (material.emissive() || material.masked() || material.colorMask()) {
            throw new IllegalArgumentException("Unsupported native glint material combination");
        }
        return MATERIAL_PIPELINES.computeIfAbsent(new PipelineKey(
            material.alphaTest(), material.cull(), ignoreLighting, false,
            netherLighting && !ignoreLighting, false, false, false, lighting,
            material.depth(), material.alphaWrite(), playerFade, material.pattern(), false
        ), BedrockActorRenderTypes::pipeline);
    }

    /**
     * Keeps the texture's own min and mag filters and its max-LOD state, changing only the
     * addressing to REPEAT. It runs lazily through the supplier given to withTexture.
     */
    private static GpuSampler repeatedSampler(final Identifier texture) {
        var original = Minecraft.getInstance()
            .getTextureManager()
            .getTexture(texture)
            .getSampler();
        return RenderSystem.getSamplerCache().getSampler(
            AddressMode.REPEAT,
            AddressMode.REPEAT,
            original.getMinFilter(),
            original.getMagFilter(),
            original.getMaxLod().isEmpty()
        );
    }

    /**
     * The branches are tried in order (pattern, masked, multitexture, multiplicative tint), so a
     * material with several of these flags binds only the first match.
     */
    private static void textures(
        final RenderSetup.RenderSetupBuilder setup,
        final List<Identifier> textures,
        final BedrockActorMaterialDefinitions.Material material
    ) {
        // A list shorter than the material's textureCount throws before any index is read.
        if (textures.size() < material.textureCount()) {
            throw new IllegalArgumentException("Missing material sampler binding");
        }
        // The pattern texture comes from index 2, leaving index 1 for the glint texture that
        // create binds.
        if (material.pattern()) {
            setup.withTexture(
                "Sampler0", textures.getFirst(), () -> clampedSampler(textures.getFirst())
            );
            setup.withTexture(
                "BedrockPatternTexture", textures.get(2), () -> clampedSampler(textures.get(2))
            );
        } else if (material.masked()) {
            setup.withTexture(
                "Sampler0", textures.getFirst(), () -> clampedSampler(textures.getFirst())
            );
            setup.withTexture(
                "BedrockMaskTexture", textures.get(1), () -> clampedSampler(textures.get(1))
            );
        } else if (material.multitexture()) {
            setup.withTexture(
                "Sampler0", textures.getFirst(), () -> clampedSampler(textures.getFirst())
            );
            setup.withTexture(
                "BedrockSecondTexture", textures.get(1), () -> clampedSampler(textures.get(1))
            );
            setup.withTexture(
                "BedrockThirdTexture", textures.get(2), () -> clampedSampler(textures.get(2))
            );
        } else if (material.multiplicativeTint()) {
            setup.withTexture(
                "Sampler0", textures.getFirst(), () -> clampedSampler(textures.getFirst())
            );
            setup.withTexture(
                "BedrockPatternTexture",
                textures.get(1),
                () -> clampedSampler(textures.get(1))
            );
        } else {
            // Plain materials bind Sampler0 without a custom sampler, so the texture's own sampler
            // applies.
            setup.withTexture("Sampler0", textures.getFirst());
        }
    }

    /**
     * Same filters and LOD state as the original sampler, but with CLAMP_TO_EDGE addressing, so
     * UVs at the edges do not wrap.
     */
    private static GpuSampler clampedSampler(final Identifier texture) {
        var original = Minecraft.getInstance().getTextureManager()
            .getTexture(texture)
            .getSampler();
        return RenderSystem.getSamplerCache().getSampler(
            AddressMode.CLAMP_TO_EDGE,
            AddressMode.CLAMP_TO_EDGE,
            original.getMinFilter(),
            original.getMagFilter(),
            original.getMaxLod().isEmpty()
        );
    }

    /**
     * NONE means no glint. EXPLICIT is a caller-given glint (createGlint and GUI glint). LIGHTMAP
     * is a glint sampled from frames (createFrameGlint and createPattern) and adds GLINT_LIGHTMAP.
     */
    enum GlintLighting {NONE, EXPLICIT, LIGHTMAP}

    /**
     * Record equality over all 17 components makes this the cache key in both pipeline maps. Each
     * component maps to a shader define or to the cull, blend, write-mask or depth state in
     * pipeline().
     */
    private record PipelineKey(
        boolean alphaTest,
        boolean cull,
        boolean unlit,
        boolean emissive,
        boolean nether,
        boolean gui,
        boolean masked,
        boolean colorMask,
        GlintLighting glint,
        BedrockActorDepth depth,
        boolean alphaWrite,
        boolean playerFade,
        boolean pattern,
        boolean blend,
        boolean multitexture,
        boolean secondTexture,
        boolean multiplicativeTint
    ) {
        /**
         * Shorter form used by callers without pattern, blend or texture-layout flags; the last
         * five components default to false.
         */
        private PipelineKey(
            boolean alphaTest,
            boolean cull,
            boolean unlit,
            boolean emissive,
            boolean nether,
            boolean gui,
            boolean masked,
            boolean colorMask,
            GlintLighting glint,
            BedrockActorDepth depth,
            boolean alphaWrite,
            boolean playerFade
        ) {
            this(
                alphaTest,
                cull,
                unlit,
                emissive,
                nether,
                gui,
                masked,
                colorMask,
                glint,
                depth,
                alphaWrite,
                playerFade,
                false,
                false,
                false,
                false,
                false
            );
        }

        /**
         * Form with pattern and blend; multitexture, secondTexture and multiplicativeTint default
         * to false.
         */
        private PipelineKey(
            boolean alphaTest,
            boolean cull,
            boolean unlit,
            boolean emissive,
            boolean nether,
            boolean gui,
            boolean masked,
            boolean colorMask,
            GlintLighting glint,
            BedrockActorDepth depth,
            boolean alphaWrite,
            boolean playerFade,
            boolean pattern,
            boolean blend
        ) {
            this(
                alphaTest,
                cull,
                unlit,
                emissive,
                nether,
                gui,
                masked,
                colorMask,
                glint,
                depth,
                alphaWrite,
                playerFade,
                pattern,
                blend,
                false,
                false,
                false
            );
        }
    }
}
