// Stand-in for the game's client class MapRenderState (plain).
package net.minecraft.client.renderer.state;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

public class MapRenderState {
    public @Nullable Identifier texture;
    public final List<MapDecorationRenderState> decorations = new ArrayList<>();

    public static class MapDecorationRenderState {
        public @Nullable TextureAtlasSprite atlasSprite;
        public byte x;
        public byte y;
        public byte rot;
        public boolean renderOnFrame;
        public @Nullable Component name;
    }
}
