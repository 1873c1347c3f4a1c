// Stand-in for the game's client class RenderTypes (plain).
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();

    private RenderTypes() {
    }

    private static RenderType textured(final String name, final RenderPipeline pipeline, final Identifier texture) {
        return CACHE.computeIfAbsent(name + ":" + texture, key -> RenderType.create(name, RenderSetup.builder(pipeline).withTexture("Sampler0", texture).useLightmap().useOverlay().createRenderSetup()));
    }

    public static RenderType entitySolid(final Identifier texture) {
        return textured("entity_solid", RenderPipelines.ENTITY_SOLID, texture);
    }

    public static RenderType entityCutout(final Identifier texture) {
        return textured("entity_cutout", RenderPipelines.ENTITY_CUTOUT, texture);
    }

    public static RenderType entityTranslucent(final Identifier texture) {
        return textured("entity_translucent", RenderPipelines.ENTITY_TRANSLUCENT, texture);
    }

    public static RenderType armorCutoutNoCull(final Identifier texture) {
        // Uses the entity cutout pipeline; the game gives this type its own armor pipeline without
        // face culling.
        return textured("armor_cutout_no_cull", RenderPipelines.ENTITY_CUTOUT, texture);
    }

    public static RenderType text(final Identifier texture) {
        return textured("text", RenderPipelines.GUI_TEXT, texture);
    }
}
