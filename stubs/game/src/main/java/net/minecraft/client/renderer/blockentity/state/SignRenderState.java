// Stand-in for the game's client class SignRenderState (plain).
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.world.level.block.entity.SignText;
import org.jspecify.annotations.Nullable;

public class SignRenderState {
    public @Nullable SignText frontText;
    public @Nullable SignText backText;
    public int textLineHeight = 10;
    public int maxTextLineWidth = 90;
    public boolean isTextFilteringEnabled;
    public int lightCoords;
}
