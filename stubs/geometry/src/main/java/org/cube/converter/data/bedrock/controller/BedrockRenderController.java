// Working replacement of the geometry library's render controller (org.cube.converter).
package org.cube.converter.data.bedrock.controller;

import java.util.List;

/**
 * One Bedrock render controller, every value kept as its Molang expression text.
 */
public record BedrockRenderController(
        String identifier,
        String geometryExpression,
        List<String> textureExpressions,
        String lightColorMultiplierExpression,
        boolean ignoreLighting,
        UvAnimation uvAnimation,
        List<BoneVisibility> partVisibility,
        List<Array> geometries,
        List<Array> textures,
        List<Array> materials,
        List<MaterialAssignment> materialAssignments
) {

    public record UvAnimation(String offsetU, String offsetV, String scaleU, String scaleV) {
    }

    /**
     * A bone name pattern (with * wildcards) and the expression that decides its visibility.
     */
    public record BoneVisibility(String pattern, String expression) {
    }

    /**
     * A named array ("Array.skins") of expressions.
     */
    public record Array(String name, List<String> values) {
    }

    public record MaterialAssignment(String pattern, String expression) {
    }
}
