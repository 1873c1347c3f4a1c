// Stand-in for the game's client class EntityModelSet (plain).
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntityModelSet {
    private final Map<ModelLayerLocation, ModelPart> roots = new HashMap<>();

    public ModelPart bakeLayer(final ModelLayerLocation layer) {
        return this.roots.computeIfAbsent(layer, key -> humanoidSkeleton());
    }

    /** Without the game's layer definitions, each layer bakes to the humanoid part tree (no cubes). */
    private static ModelPart humanoidSkeleton() {
        final Map<String, ModelPart> children = new LinkedHashMap<>();
        children.put("head", withChild("hat"));
        children.put("body", withChild("jacket"));
        children.put("right_arm", withChild("right_sleeve"));
        children.put("left_arm", withChild("left_sleeve"));
        children.put("right_leg", withChild("right_pants"));
        children.put("left_leg", withChild("left_pants"));
        return new ModelPart(List.of(), children);
    }

    private static ModelPart withChild(final String name) {
        return new ModelPart(List.of(), Map.of(name, new ModelPart(List.of(), Map.of())));
    }
}
