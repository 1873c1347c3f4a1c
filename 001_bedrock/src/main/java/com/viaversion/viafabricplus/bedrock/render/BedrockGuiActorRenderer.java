/*
 * Turns a GUI actor appearance frame into a render state holding ordered model draws, then submits
 * those draws. extract caches baked models per geometry and visible bone set, and registered
 * textures per image path. It discards both caches when the appearance reports a different
 * resource generation object. Textures stay registered until that happens or clear is called,
 * while models the current frame does not use are dropped at the end of each extract. submit only
 * replays the draws stored in the state, so extract must run first for each frame.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockGuiActorAppearance;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockPlayerControllers;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class BedrockGuiActorRenderer extends EntityRenderer<Entity, BedrockGuiActorRenderer.State> {
    /**
     * Baked models keyed by geometry name plus the exact set of visible bones, so one geometry
     * with different bones hidden gets separate models.
     */
    private final Map<ModelKey, Model<EntityRenderState>> models = new HashMap<>();
    private final Map<String, Identifier> textures = new HashMap<>();
    /**
     * Identity of the appearance's resource generation that the caches belong to; it is compared
     * with != rather than equals, and is null after clear so the next extract rebuilds.
     */
    private Object generation;
    /**
     * Random per-instance prefix, so texture ids from two renderers cannot share a path in the
     * texture manager.
     */
    private final String textureRoot = "gui_actors/" + UUID.randomUUID() + '/';

    public BedrockGuiActorRenderer(final EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    /**
     * Releases each registered texture from the shared texture manager before forgetting it, then
     * drops the models and the generation so the next extract starts fresh.
     */
    public void clear() {
        textures.values().forEach(Minecraft.getInstance().getTextureManager()::release);
        textures.clear();
        models.clear();
        generation = null;
    }

    public State extract(BedrockGuiActorAppearance appearance, BedrockGuiActorAppearance.Frame frame, Matrix4fc modelTransform, float opacity) throws IOException {
        // Opacity must be finite and within 0 to 1 because it becomes the alpha byte of the draw
        // colour.
        if (!Float.isFinite(opacity) || opacity < 0 || opacity > 1) throw new IllegalArgumentException("Invalid native portrait opacity");
        if (generation != appearance.resourceGeneration()) {
            clear();
            generation = appearance.resourceGeneration();
        }
        final State state = new State();
        state.pose = frame.pose();
        state.visibility = frame.visibility();
        // Scales about the point y = 1.5 in model space rather than the origin: shift up, scale,
        // shift back, all applied after the caller's transform.
        state.modelTransform.set(modelTransform).translate(0, 1.5F, 0).scale(frame.scale().x(), frame.scale().y(), frame.scale().z()).translate(0, -1.5F, 0);
        // Puts the alpha from opacity over opaque white; for example opacity 0.5 rounds to 128,
        // giving 0x80FFFFFF, and opacity 1 gives 0xFFFFFFFF, which is -1.
        state.color = Math.round(opacity * 255) << 24 | 0x00FFFFFF;
        // Constant packed light with both halves at 0xF0, so the draws never depend on world
        // light.
        state.lightCoords = 0x00F000F0;
        final List<Draw> draws = new ArrayList<>();
        final Set<ModelKey> activeModels = new HashSet<>();
        for (BedrockPlayerControllers.Surface surface : frame.draws().surfaces()) {
            final BedrockGeometryModel geometry = appearance.model(surface.geometry());
            // Each surface is split into groups of bones that share a material, and each group
            // becomes one draw with its own model and render type.
            for (Map.Entry<String, Set<String>> group : BedrockGeometry.partitionMaterials(geometry, Map.of(), surface.materials()).entrySet()) {
                // Hidden bones are filtered out before the key is built, so a visibility change
                // selects a different cached model.
                final Set<String> bones = group.getValue().stream().filter(surface::visible).collect(Collectors.toUnmodifiableSet());
                final ModelKey key = new ModelKey(surface.geometry(), bones);
                activeModels.add(key);
                final Model<EntityRenderState> model = models.computeIfAbsent(key, ignored -> BedrockGeometry.entityModel(geometry, bones));
                final BedrockActorMaterialDefinitions.Material material = appearance.materials().material(group.getKey()).orElseThrow(() -> new IOException("Unsupported native GUI actor material " + group.getKey()));
                final BedrockPlayerControllers.Uv uv = surface.uv();
                // A material needs one texture per sampler slot; surfaces with fewer bound
                // textures are rejected, and extra textures are ignored.
                if (surface.textures().size() < material.textureCount()) throw new IOException("Missing native GUI actor sampler binding");
                final List<Identifier> materialTextures = new ArrayList<>();
                for (int slot = 0; slot < material.textureCount(); slot++) materialTextures.add(texture(appearance, surface.textures().get(slot)));
                draws.add(new Draw(model, BedrockActorRenderTypes.createGui(materialTextures, material, surface.ignoreLighting(), surface.lightMultiplier(), new BedrockActorUvTransform(uv.offsetX(), uv.offsetY(), uv.scaleX(), uv.scaleY()))));
            }
        }
        // Keeps only the models this frame used, so the cache holds just the current bone
        // combinations.
        models.keySet().retainAll(activeModels);
        // Immutable list in surface order and then material-group order, which submit uses as the
        // draw order.
        state.draws = List.copyOf(draws);
        BedrockGuiActorContext.extracted(state);
        return state;
    }

    /**
     * Converts and registers an image once per path within a generation; later calls return the
     * cached id.
     */
    private Identifier texture(BedrockGuiActorAppearance appearance, String path) throws IOException {
        final Identifier cached = textures.get(path);
        if (cached != null) return cached;
        final BufferedImage image = appearance.image(path);
        final NativeImage pixels = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                final int argb = image.getRGB(x, y);
                // BufferedImage yields ARGB while NativeImage takes ABGR, so alpha and green stay
                // put and red and blue swap places.
                pixels.setPixelABGR(x, y, argb & 0xFF00FF00 | (argb & 0x000000FF) << 16 | argb >>> 16 & 0x000000FF);
            }
        }
        // Ids are numbered by the current cache size, giving 0, 1, 2 within a generation; the
        // numbering restarts after clear, once the earlier ids have been released.
        final Identifier id = Identifier.fromNamespaceAndPath("viafabricplus-bedrock", textureRoot + textures.size());
        Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, pixels));
        textures.put(path, id);
        return id;
    }

    @Override
    public void submit(final State state, final PoseStack pose, final SubmitNodeCollector nodes, final CameraRenderState camera) {
        // Pushing here and popping in finally keeps the caller's pose stack balanced even if a
        // submit throws.
        pose.pushPose();
        try {
            pose.mulPose(state.modelTransform);
            for (int order = 0; order < state.draws.size(); order++) {
                final Draw draw = state.draws.get(order);
                // The list index is passed as the submit order so that surfaces keep the order
                // extract gave them.
                nodes.order(order).submitModel(draw.model(), state, pose, draw.type(), state.lightCoords, OverlayTexture.NO_OVERLAY, state.color, null, 0);
            }
        } finally {
            pose.popPose();
        }
    }

    private record Draw(Model<EntityRenderState> model, RenderType type) {
    }

    private record ModelKey(String geometry, Set<String> bones) {
    }

    /**
     * Render state carrying the bone pose and visibility for the models plus this renderer's
     * draws, transform and colour; the defaults describe an empty, untransformed, opaque white
     * actor.
     */
    public static final class State extends EntityRenderState implements BedrockAnimatedEntityState {
        private Map<String, BedrockBoneAnimation.Transform> pose = Map.of();
        private BedrockActorAnimation.Visibility visibility = BedrockActorAnimation.Visibility.UNSPECIFIED;
        private final Matrix4f modelTransform = new Matrix4f();
        private List<Draw> draws = List.of();
        private int color = -1;

        @Override
        public Map<String, BedrockBoneAnimation.Transform> pose() {
            return pose;
        }

        @Override
        public BedrockActorAnimation.Visibility visibility() {
            return visibility;
        }
    }
}
