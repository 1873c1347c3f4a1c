// Stand-in for the game's client class MapRenderer (plain).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.MapRenderState;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class MapRenderer {
    /**
     * Only clears decorations here; the game also sets the map texture and adds the map's
     * decorations.
     */
    public void extractRenderState(final MapId id, final MapItemSavedData data, final MapRenderState state) {
        state.decorations.clear();
    }

    public void render(final MapRenderState state, final PoseStack poses, final SubmitNodeCollector nodes, final boolean active, final int packedLight) {
        if (state.texture != null) nodes.submitCustomGeometry(poses, RenderTypes.text(state.texture), (pose, vertices) -> {
        });
        for (final MapRenderState.MapDecorationRenderState decoration : state.decorations) {
            if (decoration.atlasSprite != null) nodes.submitCustomGeometry(poses, RenderTypes.text(decoration.atlasSprite.atlasLocation()), (pose, vertices) -> {
            });
        }
    }
}
