// Working replacement of the geometry library's client entity description (org.cube.converter).
package org.cube.converter.data.bedrock;

import java.util.List;
import java.util.Map;

/**
 * The short-name maps (textures, geometry, materials), the render controller references and the
 * scripts of a Bedrock client entity description.
 */
public class BedrockEntityData {
    private final Map<String, String> textures;
    private final Map<String, String> geometries;
    private final Map<String, String> materials;
    private final List<RenderController> controllers;
    private final Scripts scripts;

    public BedrockEntityData(final Map<String, String> textures, final Map<String, String> geometries,
                             final Map<String, String> materials, final List<RenderController> controllers, final Scripts scripts) {
        this.textures = textures;
        this.geometries = geometries;
        this.materials = materials;
        this.controllers = controllers;
        this.scripts = scripts;
    }

    public Map<String, String> getTextures() {
        return this.textures;
    }

    public Map<String, String> getGeometries() {
        return this.geometries;
    }

    public Map<String, String> getMaterials() {
        return this.materials;
    }

    public List<RenderController> getControllers() {
        return this.controllers;
    }

    public Scripts getScripts() {
        return this.scripts;
    }

    /**
     * A render controller reference; the condition is "" when the controller always applies.
     */
    public record RenderController(String identifier, String condition) {
    }

    /**
     * Script lines; a script given as one string is one line, and a missing script has none.
     */
    public record Scripts(List<String> initialize, List<String> pre_animation, List<String> parentSetup) {
    }
}
