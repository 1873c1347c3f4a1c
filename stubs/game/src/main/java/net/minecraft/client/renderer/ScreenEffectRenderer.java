// Stand-in for the game's client class ScreenEffectRenderer (plain).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

public class ScreenEffectRenderer {
    private static void submitWater(final PlayerRenderState.WaterOverlay overlay, final PoseStack pose, final SubmitNodeCollector submit) {
    }
}
