// Stand-in for the game's client class EntityModelSet (plain).
package net.minecraft.client.model.geom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EntityModelSet {
    private final Map<ModelLayerLocation, ModelPart> roots = new HashMap<>();

    public ModelPart bakeLayer(final ModelLayerLocation layer) {
        return this.roots.computeIfAbsent(layer, key -> new ModelPart(new ArrayList<>(), new HashMap<>()));
    }
}
