// Stand-in for the game's client class TranslucentFeatureRenderPhase (plain).
package net.minecraft.client.renderer.feature.phase;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.feature.TextFeatureRenderer;

public class TranslucentFeatureRenderPhase {
    private final List<TextFeatureRenderer.Submit> submits = new ArrayList<>();

    public void submit(final TextFeatureRenderer.Submit submit) {
        this.submits.add(submit);
    }

    public List<TextFeatureRenderer.Submit> submits() {
        return this.submits;
    }
}
