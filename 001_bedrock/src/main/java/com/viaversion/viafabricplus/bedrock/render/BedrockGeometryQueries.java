/*
 * Builds two Molang query functions, one for default bone pivots and one for root locator offsets,
 * from a geometry model and an optional locator map. Each bone pivot and locator offset is copied
 * into a new float triple keyed by its lowercased name, once per call to of. Both returned queries
 * share component, which lowercases the first argument, reads the second as an axis and returns
 * that coordinate.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cube.converter.model.element.Parent;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;

/**
 * The Molang queries that read a geometry: query.get_default_bone_pivot(bone, axis) and
 * query.get_root_locator_offset(locator, axis). Unknown bones, locators or axes give 0.
 */
public final class BedrockGeometryQueries {
    private BedrockGeometryQueries() {
    }

    public static Map<String, Object> of(final BedrockGeometryModel model) {
        // With an empty locator map, get_root_locator_offset answers 0 for every locator.
        return of(model, Map.of());
    }

    public static Map<String, Object> of(final BedrockGeometryModel model, final Map<String, BedrockBoneAnimation.Vector> locators) {
        final Map<String, float[]> pivots = new HashMap<>();
        for (final Parent bone : model.getParents()) {
            // When two bones differ only in case, the later one in getParents replaces the earlier
            // pivot.
            pivots.put(key(bone.getName()), new float[]{bone.getPivot().getX(), bone.getPivot().getY(), bone.getPivot().getZ()});
        }
        final Map<String, float[]> offsets = new HashMap<>();
        locators.forEach((name, offset) -> offsets.put(key(name), new float[]{offset.x(), offset.y(), offset.z()}));
        return Map.of(
                "get_default_bone_pivot", (BedrockActorAnimation.Query) arguments -> component(pivots, arguments),
                "get_root_locator_offset", (BedrockActorAnimation.Query) arguments -> component(offsets, arguments)
        );
    }

    private static float component(final Map<String, float[]> values, final List<Object> arguments) {
        // With fewer than two arguments, or an axis that is not a Number, the result is 0; for
        // example ("head", "x") gives 0.
        if (arguments.size() < 2 || !(arguments.get(1) instanceof Number axis)) return 0.0F;
        final float[] value = values.get(key(String.valueOf(arguments.get(0))));
        // intValue truncates toward zero, so ("Head", 2) returns the z pivot of bone "head" and an
        // axis of 1.7 reads y.
        final int index = axis.intValue();
        return value == null || index < 0 || index > 2 ? 0.0F : value[index];
    }

    private static String key(final String name) {
        // Locale.ROOT keeps lowercasing independent of the default locale, so lookup keys and
        // stored keys always match.
        return name.toLowerCase(Locale.ROOT);
    }
}
