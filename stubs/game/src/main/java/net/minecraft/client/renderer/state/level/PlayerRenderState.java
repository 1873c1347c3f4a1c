// Stand-in for the game's client class PlayerRenderState (plain).
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import org.jspecify.annotations.Nullable;

public class PlayerRenderState {
    public boolean hasPlayer;
    public @Nullable AvatarRenderState avatarRenderState;
    public final FirstPersonHandsAndItemsRenderState firstPersonHandsAndItems = new FirstPersonHandsAndItemsRenderState();
    public @Nullable WaterOverlay waterOverlay;

    public record WaterOverlay(float brightness, float uOffset, float vOffset) {
    }
}
