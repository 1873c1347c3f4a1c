// Stand-in for the game's client class LevelRenderState (plain).
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import org.jspecify.annotations.Nullable;

public class LevelRenderState {
    public CameraRenderState cameraRenderState = new CameraRenderState();
    public final List<EntityRenderState> entityRenderStates = new ArrayList<>();
    public @Nullable BlockOutlineRenderState blockOutlineRenderState;
    public PlayerRenderState playerRenderState = new PlayerRenderState();
    public long gameTime;
}
