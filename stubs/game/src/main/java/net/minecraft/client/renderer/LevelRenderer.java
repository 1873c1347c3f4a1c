// Stand-in for the game's client class LevelRenderer (plain).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public class LevelRenderer {
    private void submitEntities(final PoseStack poses, final LevelRenderState state, final SubmitNodeCollector nodes) {
    }
}
