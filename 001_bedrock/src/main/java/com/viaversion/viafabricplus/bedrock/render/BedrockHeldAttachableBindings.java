package com.viaversion.viafabricplus.bedrock.render;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.cube.converter.model.element.Parent;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;

/**
 * Which bones of a held attachable's geometry lead to something drawn: a bone with cubes or a
 * texture mesh, or an ancestor of one. Bone names compare case-insensitively.
 */
final class BedrockHeldAttachableBindings {
    private final Set<String> drawn = new HashSet<>();

    BedrockHeldAttachableBindings(final BedrockGeometryModel model) {
        this(model, Set.of());
    }

    BedrockHeldAttachableBindings(final BedrockGeometryModel model, final Set<String> meshBones) {
        if (model == null) return;
        final Map<String, String> parents = new HashMap<>();
        model.getParents().forEach(bone -> parents.put(key(bone.getName()), key(bone.getParent())));
        for (final Parent bone : model.getParents()) {
            if (bone.getCubes().isEmpty() && !meshBones.contains(bone.getName())) continue;
            // Walks up to the root, marking the bone and its ancestors; a cycle stops at a marked bone.
            for (String current = key(bone.getName()); current != null && !current.isEmpty() && this.drawn.add(current); ) {
                current = parents.get(current);
            }
        }
    }

    /**
     * With no declared bones any drawn bone will do; otherwise every declared bone must lead to
     * something drawn.
     */
    boolean hasBindingPath(final Set<String> bones) {
        if (bones.isEmpty()) return !this.drawn.isEmpty();
        for (final String bone : bones) {
            if (!this.drawn.contains(key(bone))) return false;
        }
        return true;
    }

    private static String key(final String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
