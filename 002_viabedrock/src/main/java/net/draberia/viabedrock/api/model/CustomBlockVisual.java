package net.draberia.viabedrock.api.model;

import java.util.List;
import java.util.Map;

/**
 * A custom Bedrock block compiled for the Java state that carries it: its model, textures by slot
 * with their render methods, and the physical properties the client needs (boxes in block
 * coordinates, occlusion, light and random offset).
 */
public record CustomBlockVisual(
    String identifier,
    int javaState,
    String particleTexture,
    String modelJson,
    String renderMethod,
    List<Box> collisionBoxes,
    List<Box> selectionBoxes,
    boolean occluding,
    int lightEmission,
    int lightDampening,
    Map<String, String> textures,
    Map<String, String> textureRenderMethods,
    CustomBlockOffset randomOffset
) {

    public CustomBlockVisual {
        collisionBoxes = List.copyOf(collisionBoxes);
        selectionBoxes = List.copyOf(selectionBoxes);
        textures = Map.copyOf(textures);
        textureRenderMethods = Map.copyOf(textureRenderMethods);
    }

    public record Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {

        Box offset(final double x, final double y, final double z) {
            return new Box(this.minX + x, this.minY + y, this.minZ + z, this.maxX + x, this.maxY + y, this.maxZ + z);
        }

    }

}
