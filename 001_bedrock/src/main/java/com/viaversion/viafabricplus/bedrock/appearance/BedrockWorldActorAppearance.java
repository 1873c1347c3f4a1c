/*
 * Turns a Bedrock entity definition from the loaded resource packs into draws and animated frames
 * for one actor in a world. The outer object holds the pack storage, animation graph, material
 * definitions, optional hardcoded renderer and two image caches, and every Playback it creates
 * shares them. Each Playback keeps its own tints, variant, enchanted state and last draw
 * selection. A caller feeds colors, animation commands and actor state into a Playback, then calls
 * sample, which advances the animation, selects draws through render controllers or the hardcoded
 * fallback, and returns a Frame or null. Multi-texture materials are flattened by composeLayers
 * into one baked ARGB image.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.viaversion.viafabricplus.bedrock.render.BedrockActorMaterialDefinitions;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorTint;
import com.viaversion.viafabricplus.bedrock.render.BedrockGeometry;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.NativeAnimationControllers;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

import org.cube.converter.data.bedrock.BedrockEntityData;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;

/**
 * Bedrock appearance of a native actor inside a loaded world. Render controllers are selected from the current queries,
 * falling back to a hardcoded renderer when no controller yields a surface.
 */
public final class BedrockWorldActorAppearance {

    /**
     * Pack images by short name, filled by image() on the first pack that has the name and shared
     * by all playbacks of this appearance; a miss is not stored, so a missing name is searched
     * again on each call.
     */
    private final Map<String, BufferedImage> images = new HashMap<>();
    /**
     * Tinted copies keyed by texture name plus the tint rounded to 0-255 per channel, as built by
     * tinted(); shared by all playbacks.
     */
    private final Map<String, BufferedImage> tintedImages = new HashMap<>();

    /**
     * Per-actor playback state; its field initializers read the outer graph, definition and packs,
     * which the constructor has assigned before playback() can be called.
     */
    public final class Playback {

        private final BedrockActorAnimation.Playback animation = graph.playback();
        /**
         * Controllers are built from the entity definition, the packs' render controllers, an
         * empty map and the graph's controller colors.
         */
        private final BedrockPlayerControllers controllers = new BedrockPlayerControllers(definition, packs.getRenderControllers().renderControllers(), Map.of(), graph.controllerColors());

        private BedrockActorTint tint;
        private BedrockActorTint secondaryTint;
        /**
         * Last successful selection; null before the first select() and after a failed one, which
         * makes sample reselect even when refresh is false.
         */
        private List<Draw> draws;

        private int variant;
        private boolean enchanted;
        private BedrockHardcodedActor selectedHardcoded;
        /**
         * Reason for the latest failed selection; select() clears it first, so it never describes
         * an older attempt.
         */
        private String unsupported;

        /**
         * Both tints are replaced on every call, and an absent value becomes null; a null
         * secondary tint turns off the slot-1 tinting in select().
         */
        public void colors(final NativeActorMessage.Colors colors) {
            this.tint = BedrockActorTint.palette(colors).orElse(null);
            this.secondaryTint = BedrockActorTint.secondary(colors).orElse(null);
        }

        public void commands(final NativeAnimationControllers commands) {
            this.animation.commands(commands);
        }

        /**
         * These values only reach the hardcoded renderer's surface and take effect at the next
         * select().
         */
        public void actor(final int variant, final boolean enchanted) {
            this.variant = variant;
            this.enchanted = enchanted;
        }

        public BedrockHardcodedActor hardcoded() {
            return this.selectedHardcoded;
        }

        public String unsupported() {
            return this.unsupported;
        }

        /**
         * Records the reason and returns null, so each failure path in select() can return this
         * call directly.
         */
        private List<Draw> unsupported(final String message) {
            this.unsupported = message;
            return null;
        }

        public List<String> missingQueries() {
            return this.animation.missingQueries();
        }

        public Frame sample(final float seconds, final BedrockActorAnimation.Frame input, final boolean emit) throws IOException {
            return sample(seconds, input, emit, true);
        }

        /**
         * The animation is sampled before selection, so sound and particle cues are gathered and
         * the animation advances even when the method then returns null, in which case those cues
         * are dropped.
         */
        public Frame sample(final float seconds, final BedrockActorAnimation.Frame input, final boolean emit, final boolean refresh) throws IOException {
            final List<BedrockActorAnimation.SoundCue> sounds = new ArrayList<>();
            final List<BedrockActorAnimation.ParticleCue> particles = new ArrayList<>();
            final Map<String, BedrockBoneAnimation.Transform> pose = this.animation.sample(
                    seconds,
                    renderVariables(input),
                    emit,
                    sounds::add,
                    particles::add
            );

            // Reuse the last selection unless a refresh is requested or nothing has been selected yet.
            final List<Draw> draws = refresh || this.draws == null ? select() : this.draws;
            final BedrockBoneAnimation.Vector scale = this.animation.scale();

            // Incomplete queries or an unsupported selection yield no frame.
            if (!this.animation.hasCompleteQueries() || draws == null) return null;
            // The cue buffers are copied so the Frame does not share the lists filled by the
            // callbacks.
            return new Frame(pose, scale, draws, List.copyOf(sounds), List.copyOf(particles));
        }

        /**
         * Example: variables {a=2} give a new frame with {a=2, gliding_speed_value=1.0}; an input
         * that already holds the key, whatever its value, is returned as is, and the input map is
         * never modified.
         */
        private static BedrockActorAnimation.Frame renderVariables(final BedrockActorAnimation.Frame input) {
            // Supply a default gliding speed when the input does not provide one.
            if (input.variables().containsKey(GLIDING_SPEED_VALUE)) return input;

            final Map<String, Object> variables = new HashMap<>(input.variables());
            variables.put(GLIDING_SPEED_VALUE, 1F);
            return new BedrockActorAnimation.Frame(input.queries(), variables, input.context(), input.parentSetup());
        }

        /**
         * Rebuilds the draw list from scratch, one Draw per surface per material partition of its
         * geometry; any failure records a reason and returns null, discarding the draws built so
         * far.
         */
        public List<Draw> select() throws IOException {
            this.draws = null;
            this.unsupported = null;
            this.selectedHardcoded = null;
            final BedrockPlayerControllers.Selection selection = this.animation.renderControllers(this.controllers);
            List<BedrockPlayerControllers.Surface> surfaces = selection.surfaces();
            // The hardcoded renderer is used only when the controllers yield no surface and one
            // exists for the definition identifier; its surface depends on variant and enchanted.
            if (surfaces.isEmpty() && hardcoded != null) {
                final BedrockPlayerControllers.Surface surface = hardcoded.surface(definition, variant, enchanted);
                if (surface == null) return unsupported("hardcoded renderer without its geometry or texture");
                surfaces = List.of(surface);
                this.selectedHardcoded = hardcoded;
            }
            if (surfaces.isEmpty()) return unsupported("no render controller surface");

            final List<Draw> result = new ArrayList<>();
            for (final BedrockPlayerControllers.Surface surface : surfaces) {
                BedrockGeometryModel geometry = packs.getModels().entityModels().get(surface.geometry());
                // Built-in geometry is consulted only for the hardcoded fallback; controller
                // surfaces must find their geometry in the packs.
                if (geometry == null && this.selectedHardcoded != null) {
                    geometry = BedrockHardcodedActor.builtinGeometry(surface.geometry());
                }
                if (geometry == null) {
                    return unsupported("missing geometry " + surface.geometry());
                }
                // Bones are split by material, and each entry becomes one Draw that owns those
                // bone names.
                final Map<String, Set<String>> materialBones = BedrockGeometry.partitionMaterials(geometry, Map.of(), surface.materials());
                for (final Map.Entry<String, Set<String>> materialEntry : materialBones.entrySet()) {
                    // The palette tint combined with the surface color is used both for the
                    // material lookup and as the draw's tint.
                    final BedrockActorTint tint = BedrockActorTint.combine(this.tint, surface.color());
                    BedrockActorMaterialDefinitions.Material material = materials.worldActorMaterial(materialEntry.getKey(), tint, this.secondaryTint).orElse(null);
                    if (material == null) return unsupported("unsupported material " + materialEntry.getKey());
                    final boolean composeTextures = material.multitexture() || material.multiplicativeTint();
                    // A surface may list more textures than the material needs; only the first
                    // textureCount are used, and fewer is a failure.
                    if (surface.textures().size() < material.textureCount()) {
                        return unsupported("material " + materialEntry.getKey() + " needs " + material.textureCount() + " textures");
                    }
                    final List<BufferedImage> images = new ArrayList<>();
                    final List<String> keys = new ArrayList<>();
                    for (int slot = 0; slot < material.textureCount(); slot++) {
                        final String name = surface.textures().get(slot);
                        BufferedImage image = BedrockWorldActorAppearance.this.image(name);
                        if (image == null) {
                            return unsupported("missing texture " + name);
                        }
                        String key = name;
                        // Only slot 1 of a multiplicative-tint material gets the secondary tint,
                        // and its key gains the rounded color: tint (1.0, 0.5, 0.0) on "a" gives
                        // "a#255_128_0", keeping differently tinted copies apart.
                        if (material.multiplicativeTint() && slot == 1 && this.secondaryTint != null) {
                            image = this.tinted(name, image, this.secondaryTint);
                            key = name + "#" + Math.round(this.secondaryTint.red() * 255F)
                                    + "_" + Math.round(this.secondaryTint.green() * 255F)
                                    + "_" + Math.round(this.secondaryTint.blue() * 255F);
                        }
                        images.add(image);
                        keys.add(key);
                    }
                    if (composeTextures) {
                        // Bake all layers into one texture; a second-texture material has its layer tinted while
                        // baking, and the baked material no longer carries the layer flags.
                        final BedrockActorTint layerTint = material.secondTexture() ? tint : null;
                        final BufferedImage baked = composeLayers(images, layerTint);
                        if (baked == null) {
                            return unsupported("shader pack layer size mismatch");
                        }
                        // Example: keys [a, b] with layer tint (1, 0, 0) give "baked:a|b#255_0_0";
                        // without a layer tint the suffix is left off.
                        final String key = "baked:" + String.join("|", keys)
                                + (layerTint == null ? "" : "#" + Math.round(layerTint.red() * 255F)
                                + "_" + Math.round(layerTint.green() * 255F)
                                + "_" + Math.round(layerTint.blue() * 255F));
                        images.clear();
                        images.add(baked);
                        keys.clear();
                        keys.add(key);
                        material = new BedrockActorMaterialDefinitions.Material(material.alphaTest(), material.cull(),
                                material.emissive(), material.uvAnimation(), material.masked(), material.glint(),
                                material.depth(), material.colorMask(), material.alphaWrite(), material.pattern(),
                                material.additive(), material.blend(), material.overlay(), false, false, false);
                    }
                    // Only materials using a color mask or a second texture carry the tint.
                    final boolean colorMask = material.colorMask() || material.secondTexture();
                    // Images and keys are copied, so each Draw holds fixed lists with keys[i]
                    // naming images[i].
                    result.add(new Draw(
                            surface,
                            geometry,
                            List.copyOf(images),
                            material,
                            materialEntry.getValue(),
                            List.copyOf(keys),
                            colorMask ? tint : null
                    ));
                }
            }
            // Stored only after every surface succeeded, so a later sample without refresh reuses
            // this exact list.
            this.draws = List.copyOf(result);
            return this.draws;
        }

        /**
         * Builds a separate rope draw for the hardcoded renderer using the fixed material
         * entity_loyalty_rope without tints; any missing piece gives null without setting a
         * failure reason, and the result has no geometry or bones and is not cached.
         */
        public Draw rope() {
            if (hardcoded == null) return null;
            final BedrockPlayerControllers.Surface surface = hardcoded.ropeSurface(definition);
            if (surface == null) return null;
            final BedrockActorMaterialDefinitions.Material material = materials
                    .worldActorMaterial("entity_loyalty_rope", null, null)
                    .orElse(null);
            if (material == null || surface.textures().size() < material.textureCount()) return null;

            final List<BufferedImage> images = new ArrayList<>();
            for (int slot = 0; slot < material.textureCount(); slot++) {
                final BufferedImage image = BedrockWorldActorAppearance.this.image(surface.textures().get(slot));
                if (image == null) return null;
                images.add(image);
            }
            return new Draw(surface, null, List.copyOf(images), material, Set.of(), surface.textures().subList(0, material.textureCount()), null);
        }

        /**
         * The cache key holds only the name and the rounded tint, not the image, so it relies on
         * image(name) returning the same cached image for a name; two tints equal after rounding
         * share one entry.
         */
        private BufferedImage tinted(final String name, final BufferedImage image, final BedrockActorTint tint) {
            final String key = name + "#" + Math.round(tint.red() * 255F)
                    + "_" + Math.round(tint.green() * 255F)
                    + "_" + Math.round(tint.blue() * 255F);
            return tintedImages.computeIfAbsent(key, $ -> tint.apply(image));
        }

    }

    private final ResourcePackStorage packs;
    private final BedrockActorAnimation graph;
    private final BedrockEntityData definition;
    private final BedrockActorMaterialDefinitions materials;
    private final BedrockHardcodedActor hardcoded;

    /**
     * Material definitions come from the same packs; the hardcoded renderer looked up by
     * identifier may be null, and then select() and rope() never use a fallback.
     */
    public BedrockWorldActorAppearance(final BedrockEntityResources.Definition resources, final String definitionIdentifier) throws IOException {
        this.packs = resources.packs();
        this.definition = this.packs.getEntities().get(definitionIdentifier).entityData();
        this.graph = resources.animation();
        this.materials = BedrockActorMaterialDefinitions.load(this.packs);
        this.hardcoded = BedrockHardcodedActor.of(definitionIdentifier);
    }

    /**
     * Each call gives independent playback state over the shared caches.
     */
    public BedrockWorldActorAppearance.Playback playback() {
        return new Playback();
    }

    /**
     * geometry is null only for the rope draw, textureKeys[i] names images[i] including tint or
     * baking suffixes, and tint is null unless the material uses a color mask or a second texture.
     */
    public record Draw(BedrockPlayerControllers.Surface surface,
                       BedrockGeometryModel geometry,
                       List<BufferedImage> images,
                       BedrockActorMaterialDefinitions.Material material,
                       Set<String> bones,
                       List<String> textureKeys,
                       BedrockActorTint tint) {
    }

    /**
     * One sampled state: bone pose, scale, the draws to render and the cues emitted while
     * sampling.
     */
    public record Frame(Map<String, BedrockBoneAnimation.Transform> pose,
                        BedrockBoneAnimation.Vector scale,
                        List<Draw> draws,
                        List<BedrockActorAnimation.SoundCue> sounds,
                        List<BedrockActorAnimation.ParticleCue> particles) {

        public Frame withDraws(final List<Draw> draws) {
            return new Frame(this.pose, this.scale, draws, this.sounds, this.particles);
        }

    }

    private static final String GLIDING_SPEED_VALUE = "gliding_speed_value";

    /**
     * Packs are searched from top to bottom, so a higher pack's image hides a lower one with the
     * same short name.
     */
    private BufferedImage image(final String path) {
        BufferedImage image = this.images.get(path);
        if (image == null) {
            for (final ResourcePack pack : packs.getPackStackTopToBottom()) {
                final Content.LazyImage loaded = pack.content().getShortnameImage(path);
                if (loaded == null) {
                    continue;
                }
                image = loaded.getImage();
                this.images.put(path, image);
                break;
            }
        }
        return image;
    }

    /**
     * Composes Bedrock shader layers into a single image by alpha-blending each layer over the first one.
     */
    static BufferedImage composeLayers(final List<BufferedImage> layers) {
        return composeLayers(layers, null);
    }

    /**
     * Blends layers 1..n over layer 0 in order; the layer at index 2 is tinted instead of blended
     * when elderSecondLayer is given, and an empty list gives null.
     */
    static BufferedImage composeLayers(final List<BufferedImage> layers, final BedrockActorTint elderSecondLayer) {
        if (layers.isEmpty()) return null;
        final BufferedImage base = layers.getFirst();
        final int width = base.getWidth();
        final int height = base.getHeight();
        // Fully transparent layers of a different size have no effect and are skipped; other layers are sampled
        // scaled to the base size.
        final List<BufferedImage> topLayers = new ArrayList<>();
        BufferedImage secondTexture = null;
        for (int index = 1; index < layers.size(); index++) {
            final BufferedImage layer = layers.get(index);
            // Same-sized layers are kept even when fully transparent; transparent() scans pixels
            // only for layers of another size, thanks to the short-circuit.
            if (layer.getWidth() == width && layer.getHeight() == height || !transparent(layer)) {
                topLayers.add(layer);
                // The layer at index 2 is the tinted second texture.
                if (index == 2 && elderSecondLayer != null) secondTexture = layer;
            }
        }

        // The result always has the base layer's size, whatever the sizes of the other layers.
        final BufferedImage composed = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = base.getRGB(x, y);
                float red = ((argb >>> 16) & 0xFF) / 255F;
                float green = ((argb >>> 8) & 0xFF) / 255F;
                float blue = (argb & 0xFF) / 255F;
                // The unsigned shift by 24 leaves only the alpha byte, so no mask is needed.
                float alpha = (argb >>> 24) / 255F;
                for (final BufferedImage layer : topLayers) {
                    // Nearest-pixel scaling: base width 64, layer width 32, x = 63 gives sourceX =
                    // 63 * 32 / 64 = 31.
                    final int sourceX = x * layer.getWidth() / width;
                    final int sourceY = y * layer.getHeight() / height;
                    argb = layer.getRGB(sourceX, sourceY);
                    final float layerRed = ((argb >>> 16) & 0xFF) / 255F;
                    final float layerGreen = ((argb >>> 8) & 0xFF) / 255F;
                    final float layerBlue = (argb & 0xFF) / 255F;
                    final float layerAlpha = (argb >>> 24) / 255F;
                    // The tinted layer replaces the color instead of blending over it: layerRed
                    // 0.8 with tint red 0.5 gives 0.4 at alpha 1 and 0.8 * 0.75 = 0.6 at alpha
                    // 0.5; a transparent pixel leaves the color underneath.
                    if (layer == secondTexture) {
                        if (layerAlpha > 0F) {
                            red = layerRed * (1F + (elderSecondLayer.red() - 1F) * layerAlpha);
                            green = layerGreen * (1F + (elderSecondLayer.green() - 1F) * layerAlpha);
                            blue = layerBlue * (1F + (elderSecondLayer.blue() - 1F) * layerAlpha);
                            alpha += (layerAlpha - alpha) * layerAlpha;
                        }
                        continue;
                    }
                    // Straight alpha blending: red 0.2 under layerRed 1.0 at alpha 0.5 becomes
                    // 0.6; an alpha of 0 leaves the pixel unchanged, and alpha 1 replaces it.
                    red += (layerRed - red) * layerAlpha;
                    green += (layerGreen - green) * layerAlpha;
                    blue += (layerBlue - blue) * layerAlpha;
                    alpha += (layerAlpha - alpha) * layerAlpha;
                }
                composed.setRGB(x, y,
                        channel(alpha) << 24 | channel(red) << 16 | channel(green) << 8 | channel(blue));
            }
        }
        return composed;
    }

    /**
     * Stops at the first pixel with nonzero alpha; an image with no pixels counts as transparent.
     */
    private static boolean transparent(final BufferedImage image) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (image.getRGB(x, y) >>> 24 != 0) return false;
            }
        }
        return true;
    }

    /**
     * Scales to 0-255 and clamps: 1.2 gives 306 and then 255, and -0.1 gives 0.
     */
    private static int channel(final float value) {
        return Math.max(0, Math.min(255, Math.round(value * 255F)));
    }

}
