// Stand-in for the game's client class ItemQuads (plain).
package net.minecraft.client.resources.model.geometry;

import java.util.List;

public record ItemQuads(List<BakedQuad> all, List<BakedQuad> solid, List<BakedQuad> translucent) {
    public static final ItemQuads EMPTY = new ItemQuads(List.of(), List.of(), List.of());
}
