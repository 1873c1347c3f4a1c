/*
 * Replaces vanilla held-item render types with Bedrock-style ones while a Bedrock dimension is
 * known, for both the plain item cutout and the enchantment glint. Only first-person and
 * third-person hand contexts are affected, and every other case returns the given type unchanged.
 * Plain item types are cached per nether-lighting flag. Glint types are built per atlas sprite and
 * kept only for the current animation frame. The glint texture and material are reloaded whenever
 * the accepted item texture packs change, releasing the previous texture.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockItemTextures;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockLightmapExtractor;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemDisplayContext;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

import org.jetbrains.annotations.Nullable;

public final class BedrockHeldItemShading {
    /**
     * Path of the glint image, looked up in the item texture packs.
     */
    private static final String ITEM_GLINT = "textures/misc/enchanted_item_glint";
    /**
     * Keyed only by the nether-lighting flag, because the atlas, material and UV transform passed
     * in are the same on every call.
     */
    private static final Map<Boolean, RenderType> TYPES = new ConcurrentHashMap<>();
    /**
     * Glint types per sprite, valid only for the frame stored in glintFrame; cleared when the
     * frame or the packs change.
     */
    private static final Map<TextureAtlasSprite, RenderType> GLINT_TYPES = new HashMap<>();
    private static @Nullable Object glintFrame;
    private static @Nullable ResourcePackStorage glintPacks;
    private static @Nullable Glint glint;

    private BedrockHeldItemShading() {
    }

    public static RenderType renderType(final RenderType type, final ItemDisplayContext context) {
        // A null dimension means no Bedrock lighting is active, so vanilla rendering is kept.
        if (BedrockLightmapExtractor.dimension(Minecraft.getInstance()) == null) return type;
        final Identifier atlas = nativeAtlas(type, context);
        if (atlas == null) return type;
        return TYPES.computeIfAbsent(BedrockActorRenderTypes.usesNetherLighting(), nether -> BedrockActorRenderTypes.create(
                java.util.List.of(atlas),
                BedrockActorMaterialDefinitions.Material.CUTOUT,
                false,
                1F,
                BedrockActorUvTransform.IDENTITY,
                nether
        ));
    }

    public static RenderType glintRenderType(final RenderType type, final ItemDisplayContext context, final net.minecraft.client.renderer.texture.TextureAtlasSprite sprite) {
        if (BedrockLightmapExtractor.dimension(Minecraft.getInstance()) == null
                || !held(context)
                || type != Sheets.cutoutItemGlintSheet()) return type;
        final Glint resources = glint();
        if (resources == null) return type;
        final BedrockActorGlintFrames.Frame current = BedrockActorGlintFrames.current();
        // Without a current glint frame, a frame is built from wall-clock seconds with 0.5 for its
        // other two values.
        final BedrockActorGlintFrames.Frame frame = current != null ? current
                : new BedrockActorGlintFrames.Frame(Util.getMillis() / 1_000F, 0.5F, 0.5F);
        // A current frame is its own key; otherwise the seconds value is the key, so the fallback
        // cache is cleared whenever the millisecond clock has moved.
        final Object frameKey = current != null ? current : frame.seconds();
        if (!frameKey.equals(glintFrame)) {
            GLINT_TYPES.clear();
            glintFrame = frameKey;
        }
        // Each sprite gets its own type because the UV transform maps that sprite's atlas
        // rectangle.
        return GLINT_TYPES.computeIfAbsent(sprite, value -> BedrockActorRenderTypes.createFrameGlint(
                java.util.List.of(TextureAtlas.LOCATION_ITEMS, resources.texture()),
                resources.material(), false, 1F, frame, 0.5F, 0.5F,
                BedrockActorRenderTypes.usesNetherLighting(),
                iconUv(value.getU0(), value.getV0(), value.getU1(), value.getV1())
        ));
    }

    static @Nullable Identifier nativeAtlas(final RenderType type, final ItemDisplayContext context) {
        return held(context) && type == Sheets.cutoutItemSheet() ? TextureAtlas.LOCATION_ITEMS : null;
    }

    /**
     * The offset -u0/width and scale 1/width satisfy u0·scale+offset = 0 and u1·scale+offset = 1;
     * for example u0 0.25 and u1 0.5 give width 0.25, offset -1 and scale 4, and 0.5·4-1 = 1.
     */
    static BedrockActorUvTransform iconUv(final float u0, final float v0, final float u1, final float v1) {
        final float width = u1 - u0;
        final float height = v1 - v0;
        return new BedrockActorUvTransform(-u0 / width, -v0 / height, 1F / width, 1F / height);
    }

    /**
     * Counts as held for any first-person context and for the two third-person hand contexts.
     */
    private static boolean held(final ItemDisplayContext context) {
        return context.firstPerson()
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
    }

    /**
     * Returns null when no packs are accepted or no item textures exist. The packs' identity is
     * checked on each call, and a change releases the old texture and loads a new one. A failed
     * load leaves null cached until the packs change again.
     */
    private static @Nullable Glint glint() {
        final ResourcePackStorage accepted = BedrockActorResources.get();
        if (accepted == null) return null;
        final BedrockItemTextures icons = BedrockItemTextures.get(accepted);
        if (icons == null) return null;
        if (glintPacks != icons.packs()) {
            glintPacks = icons.packs();
            GLINT_TYPES.clear();
            if (glint != null) Minecraft.getInstance().getTextureManager().release(glint.texture());
            glint = load(icons);
        }
        return glint;
    }

    private static @Nullable Glint load(final BedrockItemTextures icons) {
        final BedrockActorMaterialDefinitions.Material material = BedrockActorMaterialDefinitions.load(icons.packs())
                .worldActorMaterial("entity_alphatest_glint", null, null)
                .orElse(null);
        final BufferedImage item = icons.image(ITEM_GLINT);
        if (material == null || item == null) return null;
        final NativeImage pixels = new NativeImage(item.getWidth(), item.getHeight(), false);
        for (int y = 0; y < item.getHeight(); y++) {
            for (int x = 0; x < item.getWidth(); x++) {
                final int argb = item.getRGB(x, y);
                // Converts ARGB to ABGR: red and blue swap, alpha and green stay.
                pixels.setPixelABGR(x, y, argb & 0xFF00FF00 | (argb & 0x000000FF) << 16 | argb >>> 16 & 0x000000FF);
            }
        }
        // The id is tied to the packs object's identity hash, so each pack set registers its own
        // texture path.
        final Identifier id = Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "held_item_glint/" + System.identityHashCode(icons.packs()));
        Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, pixels));
        return new Glint(material, id);
    }

    private record Glint(BedrockActorMaterialDefinitions.Material material, Identifier texture) {
    }
}
