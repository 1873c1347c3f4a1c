/*
 * Splits registered Bedrock actor render types into two draw passes while an Iris shader pack is
 * in use: a lit body pass that samples a copy of the source texture filtered by
 * BedrockEmissiveMask.lit, then an additive pass that samples a copy filtered by
 * BedrockEmissiveMask.emission. Callers first register a RenderType with its material data, then
 * call passes to get the draw list. An unregistered type, inactive shaders or a failed texture
 * build returns the original type as a single pass. The derived texture pairs are cached per
 * source id and refilled when the source object, its upload generation or its size changes. clear
 * releases the registered derived textures and forgets failures.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockActorRenderType;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockDynamicTexture;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

public final class BedrockShaderEmission {
    /**
     * Maps each body pipeline to its emission pipeline. Entries for the eligible
     * BedrockActorRenderTypes pipelines are built at class load, and emissionPipeline adds further
     * entries later through computeIfAbsent.
     */
    private static final Map<RenderPipeline, RenderPipeline> EMISSION_PIPELINES =
        emissionPipelines();
    /**
     * Snapshot taken at class initialisation, so pipelines added later through emissionPipeline do
     * not appear in this list.
     */
    public static final List<RenderPipeline> PIPELINES =
        List.copyOf(EMISSION_PIPELINES.values());
    /**
     * Resolved once at class load and queried again on every call.
     */
    private static final BooleanSupplier SHADERS = shaderState();
    /**
     * Weak keys let a RenderType that nothing else references drop its emission data.
     */
    private static final Map<RenderType, EmissionKey> MATERIALS =
        new WeakHashMap<>();
    /**
     * Current derived lit and emission texture pair for each source texture id.
     */
    private static final Map<Identifier, Textures> TEXTURES = new HashMap<>();
    /**
     * Source ids that have already been logged, so each failing texture warns only once until
     * clear.
     */
    private static final Set<Identifier> FAILED = new HashSet<>();
    /**
     * Pairs replaced after a size change stay registered with the texture manager and are kept
     * here until clear releases them.
     */
    private static final List<Textures> RETIRED = new ArrayList<>();
    /**
     * Gives each new pair a unique path; the first pair gets shader_emission/0/lit and
     * shader_emission/0/emission.
     */
    private static long nextTexture;

    private BedrockShaderEmission() {
    }

    /**
     * Builds emission pipelines up front only for opaque plain bodies. A pipeline is skipped if
     * its first colour target has a blend function or if it carries any of the five listed
     * defines.
     */
    private static Map<RenderPipeline, RenderPipeline> emissionPipelines() {
        Map<RenderPipeline, RenderPipeline> result = new ConcurrentHashMap<>();
        for (RenderPipeline body : BedrockActorRenderTypes.PIPELINES) {
            Set<String> flags = body.getShaderDefines().flags();
            if (!flags.contains("USE_EMISSIVE")
                && !flags.contains("GUI_PORTRAIT")
                && !flags.contains("MASKED_MULTITEXTURE")
                && !flags.contains("USE_MULTITEXTURE")
                && !flags.contains("MULTIPLICATIVE_TINT")
                && !body.getColorTargetStates().getFirst().blendFunction().isPresent()) {
                result.put(body, createEmissionPipeline(body));
            }
        }
        return result;
    }

    /**
     * Returns the cached emission pipeline for body, creating and registering one on first
     * request. This also covers pipelines that the up-front filter skipped.
     */
    static RenderPipeline emissionPipeline(final RenderPipeline body) {
        return EMISSION_PIPELINES.computeIfAbsent(body, BedrockShaderEmission::createEmissionPipeline);
    }

    /**
     * Builds on the entity and eyes snippets with one sampler, additive blending and the body's
     * cull setting. Depth testing follows the body's setting, but depth writes are off, so the
     * additive layer leaves the depth buffer unchanged. A body with no depth state gives an
     * emission pipeline with none.
     */
    private static RenderPipeline createEmissionPipeline(RenderPipeline body) {
        DepthStencilState depth = body.getDepthStencilState();
        RenderPipeline.Builder builder = RenderPipeline.builder(
            RenderPipelines.ENTITY_SNIPPET, RenderPipelines.EYES_SNIPPET
            )
            .withLocation(Identifier.fromNamespaceAndPath("viafabricplus-bedrock",
                body.getLocation().getPath() + "_emission"))
            .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
            .withCull(body.isCull())
            .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
            .withDepthStencilState(depth == null
                ? Optional.empty()
                : Optional.of(new DepthStencilState(depth.depthTest(), false))
            );
        // Carries the near-player fade define over so the glow fades together with the body.
        if (body.getShaderDefines().flags().contains("PLAYER_NEAR_FADE")) {
            builder.withShaderDefine("PLAYER_NEAR_FADE");
        }
        return BedrockShaderPipelines.register(
            builder.build(),
            RenderPipelines.EYES
        );
    }

    /**
     * Returns the lit body pipeline backed by an emission shader, or null.
     */
    public static RenderPipeline bodyPipeline(final RenderPipeline emission) {
        if (emission == null) {
            return null;
        }
        // Reverse lookup by identity across the whole map, so the cost grows with the number of
        // pipelines.
        for (Map.Entry<RenderPipeline, RenderPipeline> entry : EMISSION_PIPELINES.entrySet()) {
            if (entry.getValue() == emission) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Stores what passes needs to rebuild this type as a body and emission pair. Registering the
     * same type again replaces the earlier data.
     */
    static void register(RenderType type,
                         Identifier texture,
                         BedrockActorMaterialDefinitions.Material material,
                         boolean unlit,
                         float multiplier,
                         BedrockActorUvTransform uv,
                         boolean nether,
                         boolean playerFade) {
        MATERIALS.put(type, new EmissionKey(texture, material, unlit, multiplier, uv, nether, playerFade));
    }

    /**
     * Returns the draw order for type: the lit body first, then the emission pass flagged true.
     */
    public static List<Pass> passes(RenderType type) {
        EmissionKey material = MATERIALS.get(type);
        // Unregistered types, and sessions without an active shader pack, draw unchanged.
        if (material == null || !SHADERS.getAsBoolean()) {
            return List.of(new Pass(type, false));
        }
        try {
            // May rebuild or refill the derived textures before the cached pass list is looked up.
            Textures textures = textures(material.texture());
            // Pass lists are cached inside the texture pair. A pair rebuilt for a new size starts
            // with an empty cache. A refill at the same size keeps its lists, because only the
            // pixels change.
            return textures.passes.computeIfAbsent(material, key -> {
                // The body samples the derived lit texture and uses the material with its emission
                // removed.
                RenderType body = BedrockActorRenderTypes.create(
                    List.of(textures.litId),
                    key.material().withoutEmission(),
                    key.unlit(),
                    key.multiplier(),
                    key.uv(),
                    key.nether()
                );
                // The player fade wrapper is applied before the pipeline is read, so
                // emissionPipeline receives the faded variant's pipeline.
                RenderType lit = key.playerFade()
                    ? BedrockActorRenderTypes.forPlayer(body)
                    : body;
                // The emission type samples only the emission texture. It gets the same UV
                // transform as the body so both passes map the texture alike.
                RenderType emission = RenderType.create(
                    "bedrock_emission",
                    RenderSetup.builder(emissionPipeline(lit.pipeline()))
                        .withTexture("Sampler0", textures.emissionId)
                        .useLightmap()
                        .useOverlay()
                        .createRenderSetup()
                );
                ((IBedrockActorRenderType) emission).bedrock$uvTransform(key.uv());
                return List.of(new Pass(lit, false), new Pass(emission, true));
            });
        } catch (IOException | RuntimeException invalid) {
            // Any IO or runtime failure while building falls back to the original type as a single
            // pass, and is logged once per source id.
            if (FAILED.add(material.texture())) {
                ViaFabricPlusBedrock.impl().logger().warn(
                    "Could not retain the native emissive mask for {}",
                    material.texture(),
                    invalid
                );
            }
            return List.of(new Pass(type, false));
        }
    }

    /**
     * Returns the derived pair for id and refills it when the cached pair was filled from a
     * different texture object or an older upload generation. Textures without the generation hook
     * count as generation 0, so for them only a change of object causes a refill.
     */
    private static Textures textures(Identifier id) throws IOException {
        Minecraft minecraft = Minecraft.getInstance();
        TextureManager manager = minecraft.getTextureManager();
        AbstractTexture source = manager.getTexture(id);
        long generation = source instanceof IBedrockDynamicTexture dynamic
            ? dynamic.bedrock$uploadGeneration()
            : 0L;
        Textures cached = TEXTURES.get(id);
        if (cached != null
            && cached.source == source
            && cached.generation == generation) {
            return cached;
        }

        NativeImage image = null;
        // A DynamicTexture keeps ownership of its pixels, so they are not closed here. An image
        // read from resources is owned here and is closed in finally.
        boolean borrowed = source instanceof DynamicTexture;
        try {
            if (source instanceof DynamicTexture dynamic) {
                image = dynamic.getPixels();
            } else {
                try (InputStream input = minecraft.getResourceManager().getResourceOrThrow(id).open()) {
                    image = NativeImage.read(input);
                }
            }
            // An absent or closed image cannot be read, so it is reported as an IOException, which
            // passes catches.
            if (image == null || image.isClosed()) {
                throw new IOException("Missing native texture pixels");
            }
            // A new pair is made on first use or when the size differs; otherwise the existing
            // pair is refilled in place. The constructor gets a null source, which is set only
            // after a successful upload.
            if (cached == null
                || cached.width != image.getWidth()
                || cached.height != image.getHeight()) {
                String path = "shader_emission/" + nextTexture++;
                cached = new Textures(
                    null,
                    image.getWidth(),
                    image.getHeight(),
                    Identifier.fromNamespaceAndPath("viafabricplus-bedrock", path + "/lit"),
                    Identifier.fromNamespaceAndPath("viafabricplus-bedrock", path + "/emission")
                );
                // The replaced pair is still registered with the texture manager, so it is kept
                // for clear to release.
                if (TEXTURES.containsKey(id)) {
                    RETIRED.add(TEXTURES.get(id));
                }
                TEXTURES.put(id, cached);
                manager.register(cached.litId, cached.lit);
                manager.register(cached.emissionId, cached.emission);
            }

            // Writes every source pixel into both targets; for example, a 64 by 32 source fills
            // 2048 pixels in each derived texture.
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    int pixel = image.getPixel(x, y);
                    cached.lit.getPixels().setPixel(
                        x,
                        y,
                        BedrockEmissiveMask.lit(pixel)
                    );
                    cached.emission.getPixels().setPixel(
                        x,
                        y,
                        BedrockEmissiveMask.emission(pixel)
                    );
                }
            }
            cached.lit.upload();
            cached.emission.upload();
            // The source and generation are recorded only after both uploads succeed. If a call
            // fails partway, the next call finds a mismatch and tries again.
            cached.source = source;
            cached.generation = generation;
            return cached;
        } finally {
            if (!borrowed && image != null) {
                image.close();
            }
        }
    }

    /**
     * Releases every current and retired pair from the texture manager and forgets logged
     * failures, so they are retried and warned about again. The pipeline and material maps are
     * left as they are. nextTexture is not reset, so rebuilt pairs get fresh paths.
     */
    public static void clear() {
        // The texture manager is only fetched when something needs releasing.
        if (!TEXTURES.isEmpty() || !RETIRED.isEmpty()) {
            TextureManager manager = Minecraft.getInstance().getTextureManager();
            for (Textures textures : TEXTURES.values()) {
                textures.release(manager);
            }
            for (Textures textures : RETIRED) {
                textures.release(manager);
            }
        }
        TEXTURES.clear();
        RETIRED.clear();
        FAILED.clear();
    }

    public static boolean shadersActive() {
        return SHADERS.getAsBoolean();
    }

    /**
     * Links to the Iris API by reflection, so no Iris types appear in this class's signatures.
     * When the mod is absent or linking fails, the supplier always returns false.
     */
    private static BooleanSupplier shaderState() {
        if (!FabricLoader.getInstance().isModLoaded("iris")) {
            return () -> false;
        }
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object instance = api.getMethod("getInstance").invoke(null);
            MethodHandle active = MethodHandles.publicLookup()
                .unreflect(api.getMethod("isShaderPackInUse"))
                .bindTo(instance);
            return () -> {
                try {
                    // invokeExact needs the call site type to match the bound handle exactly, here
                    // a method taking nothing and returning boolean; the cast supplies that.
                    return (boolean) active.invokeExact();
                } catch (Throwable failure) {
                    // A failed query reaches the caller as an unchecked exception.
                    throw new IllegalStateException("Could not read Iris shader state", failure);
                }
            };
        } catch (ReflectiveOperationException invalid) {
            ViaFabricPlusBedrock.impl().logger().warn("Could not link the installed Iris API", invalid);
            return () -> false;
        }
    }

    /**
     * One entry of a draw list; emission marks the additive glow pass.
     */
    public record Pass(RenderType type, boolean emission) {
    }

    /**
     * Record equality compares every component, so registrations with equal data share one cached
     * pass list.
     */
    private record EmissionKey(Identifier texture,
                               BedrockActorMaterialDefinitions.Material material,
                               boolean unlit,
                               float multiplier,
                               BedrockActorUvTransform uv,
                               boolean nether,
                               boolean playerFade) {
    }

    /**
     * The lit and emission textures derived from one source, plus the source object and generation
     * that decide when they must be refilled.
     */
    private static final class Textures {
        private AbstractTexture source;
        private long generation;
        private final int width;
        private final int height;
        private final Identifier litId;
        private final Identifier emissionId;
        private final DynamicTexture lit;
        private final DynamicTexture emission;
        /**
         * Access-ordered map that keeps at most 256 pass lists; adding a 257th evicts the least
         * recently used one.
         */
        private final Map<EmissionKey, List<Pass>> passes = new LinkedHashMap<>(
            16, 0.75F, true
        ) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<EmissionKey, List<Pass>> eldest) {
                return size() > 256;
            }
        };

        private Textures(AbstractTexture source,
                         int width,
                         int height,
                         Identifier litId,
                         Identifier emissionId) {
            this.source = source;
            this.width = width;
            this.height = height;
            this.litId = litId;
            this.emissionId = emissionId;
            this.lit = new DynamicTexture("Bedrock lit surface", width, height, false);
            this.emission = new DynamicTexture("Bedrock emitted radiance", width, height, false);
        }

        /**
         * Unregisters both derived ids from the texture manager.
         */
        private void release(TextureManager manager) {
            manager.release(litId);
            manager.release(emissionId);
        }
    }
}
