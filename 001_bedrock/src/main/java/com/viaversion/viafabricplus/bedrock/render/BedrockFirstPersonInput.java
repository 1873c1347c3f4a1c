/*
 * Builds the animation frame for a first-person Bedrock arm model from an actor frame and item
 * animation. It works on copies of the queries, variables and context maps, so the input maps are
 * not modified. It zeroes the rotation queries, interpolates both arm heights by tickDelta, and
 * derives short-arm offsets from the actor's default bone pivot query when that query exists.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockItemAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockQueryLayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class BedrockFirstPersonInput {
    private BedrockFirstPersonInput() {
    }

    static BedrockActorAnimation.Frame bind(
        final BedrockActorAnimation.Frame actor,
        final BedrockItemAnimation items,
        final float oldMainArmHeight,
        final float mainArmHeight,
        final float oldOffhandArmHeight,
        final float offhandArmHeight,
        final float tickDelta
    ) {
        // Queries start from the item animation, not the actor frame; the actor's queries are
        // layered back in at the end.
        final Map<String, Object> queries = new HashMap<>(items.queries());
        final Map<String, Object> variables = new HashMap<>(actor.variables());
        final Map<String, Object> context = new HashMap<>(actor.context());

        variables.put("is_using_vr", 0.0F);

        // Zero the body and head rotation queries for the first-person model.
        queries.put("target_x_rotation", 0.0F);
        queries.put("target_y_rotation", 0.0F);
        queries.put("head_x_rotation", 0.0F);

        // Linear interpolation between ticks, e.g. old 0.2, new 0.6, tickDelta 0.5 gives 0.4.
        final float rawMainHeight = oldMainArmHeight + (mainArmHeight - oldMainArmHeight) * tickDelta;
        variables.put("player_arm_height", rawMainHeight);
        context.put("player_offhand_arm_height", oldOffhandArmHeight + (offhandArmHeight - oldOffhandArmHeight) * tickDelta);

        final Object defaultPivot = actor.queries().get("get_default_bone_pivot");
        // Without this query the offset variables keep whatever the actor frame already held.
        if (defaultPivot instanceof BedrockActorAnimation.Query defaultPivotQuery) {
            variables.put(
                "short_arm_offset_right",
                22.0F - ((Number) defaultPivotQuery.evaluate(List.of("rightarm", 1))).floatValue()
            );
            variables.put(
                "short_arm_offset_left",
                22.0F - ((Number) defaultPivotQuery.evaluate(List.of("leftarm", 1))).floatValue()
            );
        }
        return new BedrockActorAnimation.Frame(BedrockQueryLayer.owning(actor.queries(), queries), variables, context);
    }
}
