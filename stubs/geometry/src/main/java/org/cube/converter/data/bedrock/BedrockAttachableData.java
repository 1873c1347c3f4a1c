// Working replacement of the geometry library's attachable description (org.cube.converter).
package org.cube.converter.data.bedrock;

import java.util.List;
import java.util.Map;

/**
 * A Bedrock attachable description: the same maps, references and scripts as a client entity.
 */
public final class BedrockAttachableData extends BedrockEntityData {
    public BedrockAttachableData(final Map<String, String> textures, final Map<String, String> geometries,
                                 final Map<String, String> materials, final List<RenderController> controllers, final Scripts scripts) {
        super(textures, geometries, materials, controllers, scripts);
    }
}
