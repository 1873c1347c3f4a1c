// Stand-in for the game's client class LevelExtractor (plain).
package net.minecraft.client.renderer.extract;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.gizmos.Gizmos;

public class LevelExtractor {
    private boolean needsFullUpdate;

    public void allChanged() {
        this.needsFullUpdate = true;
    }

    private void extractBlockOutline(final Camera camera, final LevelRenderState state) {
    }

    private void extractVisibleEntities(final Camera camera, final Frustum frustum, final DeltaTracker delta, final LevelRenderState state) {
    }

    private Gizmos.TemporaryCollection collectPerFrameMainThreadGizmos() {
        return Gizmos.withCollector();
    }
}
