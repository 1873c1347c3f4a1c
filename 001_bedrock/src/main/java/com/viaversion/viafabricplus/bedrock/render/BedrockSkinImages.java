/*
 * Builds a square, Java-layout head texture from a skin image and optional Bedrock geometry, and
 * compares skin values for equality. The two-argument javaHeadTexture picks a main head cube and a
 * hat cube from the model. It falls back to plain padding when the model's texture size is
 * unusable, a cube has an odd shape, or both cubes already sit at the standard positions.
 * Otherwise copyFaces resamples each face into the box-UV positions at v 0 (head) and 32 (hat).
 * abgrPixels swaps red and blue for consumers wanting that order, and sameSkin recursively
 * compares images, lists, records and plain values.
 */
package com.viaversion.viafabricplus.bedrock.render;

import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.RecordComponent;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.cube.converter.model.element.Cube;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;
import org.cube.converter.util.element.Direction;
import org.cube.converter.util.element.Position3V;
import org.cube.converter.util.element.UVMap;

final class BedrockSkinImages {
    private BedrockSkinImages() {
    }

    /**
     * The texture size must be finite and positive, because both sameCoordinates and copyFaces
     * divide by it to turn model UVs into image pixels.
     */
    static BufferedImage javaHeadTexture(final BufferedImage texture, final BedrockGeometryModel model) {
        if (model == null || !Float.isFinite(model.getTextureSize().getX()) || !Float.isFinite(model.getTextureSize().getY())
                || model.getTextureSize().getX() <= 0f || model.getTextureSize().getY() <= 0f) {
            return javaHeadTexture(texture);
        }

        final List<Cube> headCubes = cubes(model, "head");
        // The main head is the first cube with no inflation, taking parent groups in model order
        // and each group's cubes in key order.
        final Cube mainCube = headCubes.stream().filter(cube -> cube.getInflate() <= 0f).findFirst().orElse(null);
        // The hat comes from a "hat" group if one exists; otherwise it is the first inflated cube
        // of the head group, since the outer layer is usually an inflated copy.
        final Cube hatCube = cubes(model, "hat").stream().findFirst()
                .orElseGet(() -> headCubes.stream().filter(cube -> cube.getInflate() > 0f).findFirst().orElse(null));
        // ordinaryHead returns false for null, so a model without an uninflated head cube also
        // takes the padding path; a missing hat is allowed.
        if (!ordinaryHead(mainCube) || hatCube != null && !ordinaryHead(hatCube)) {
            return javaHeadTexture(texture);
        }

        // The output is at least 64 pixels square. A 128-wide skin gives a 128x128 image, so
        // copyFaces uses a scale of 2 against the 64-unit layout.
        final int size = Math.max(64, texture.getWidth());
        // Padding alone is enough only when both head and hat already match the target
        // coordinates; without a hat the faces are always redrawn.
        if (sameCoordinates(texture, model, mainCube, 0, size)
                && hatCube != null && sameCoordinates(texture, model, hatCube, 32, size)) {
            return javaHeadTexture(texture);
        }

        // A fresh ARGB image starts fully transparent, so faces that are never copied stay
        // transparent.
        final BufferedImage result = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        copyFaces(texture, result, model, mainCube, 0);
        if (hatCube != null) {
            copyFaces(texture, result, model, hatCube, 32);
        }
        return result;
    }

    /**
     * Collects the cubes of every parent whose name matches case-insensitively, with each parent's
     * cubes sorted by map key so "first" is repeatable.
     */
    private static List<Cube> cubes(final BedrockGeometryModel model, final String name) {
        return model.getParents().stream()
                .filter(parent -> parent.getName().equalsIgnoreCase(name))
                .flatMap(parent -> parent.getCubes().entrySet().stream()
                        .sorted(Map.Entry.comparingByKey())
                        .map(Map.Entry::getValue))
                .toList();
    }

    /**
     * Accepts only an 8x8x8 cube with no rotation whose face UV rotations are exact quarter turns
     * from 0 to 270, which copyFaces can handle as whole 90-degree steps.
     */
    private static boolean ordinaryHead(final Cube cube) {
        return cube != null
                && cube.getSize().getX() == 8f && cube.getSize().getY() == 8f && cube.getSize().getZ() == 8f
                && cube.getRotation().getX() == 0f && cube.getRotation().getY() == 0f && cube.getRotation().getZ() == 0f
                && cube.getUvMap().getUvRotation().values().stream().allMatch(rotation -> rotation == 0f || rotation == 90f || rotation == 180f || rotation == 270f);
    }

    /**
     * Gives the face rectangles of an 8x8x8 box-UV cube placed at (v, 0) in 64-unit skin space.
     */
    private static UVMap target(final int v) {
        return UVMap.fromBoxUV(new Position3V(8f, 8f, 8f), new Float[]{(float) v, 0f}, false);
    }

    /**
     * True only for unrotated box UVs whose four coordinates per face, once scaled to image
     * pixels, exactly equal the target coordinates scaled by size/64. With a 64-unit model on a
     * 64-pixel image, both scales are 1 and the values are compared directly.
     */
    private static boolean sameCoordinates(final BufferedImage texture, final BedrockGeometryModel model, final Cube cube, final int v, final int size) {
        if (cube.getUvMap().getUvType() != UVMap.UVType.BOX || cube.getUvMap().getUvRotation().values().stream().anyMatch(rotation -> rotation != 0f)) {
            return false;
        }
        for (Map.Entry<Direction, Float[]> entry : target(v).getUvMap().entrySet()) {
            final Float[] source = cube.getUvMap().getUvMap().get(entry.getKey());
            if (source == null) return false;
            for (int index = 0; index < 4; index++) {
                // Even indices are U values and scale with width; odd indices are V values and
                // scale with height.
                final float scale = index % 2 == 0 ? (float) texture.getWidth() / model.getTextureSize().getX() : (float) texture.getHeight() / model.getTextureSize().getY();
                if (source[index] * scale != entry.getValue()[index] * size / 64f) return false;
            }
        }
        return true;
    }

    /**
     * Fills each target face pixel by sampling the cube's matching source face. Faces with a
     * missing or non-finite source rectangle are skipped.
     */
    private static void copyFaces(final BufferedImage texture, final BufferedImage result, final BedrockGeometryModel model, final Cube cube, final int v) {
        final float resultScale = result.getWidth() / 64f;
        for (Map.Entry<Direction, Float[]> entry : target(v).getUvMap().entrySet()) {
            final Float[] source = cube.getUvMap().getUvMap().get(entry.getKey());
            if (source == null || Arrays.stream(source).anyMatch(value -> value == null || !Float.isFinite(value))) continue;
            final Float[] dest = entry.getValue();
            // Taking min and max lets reversed destination rectangles still give a forward pixel
            // loop.
            final int x0 = Math.round(Math.min(dest[0], dest[2]) * resultScale);
            final int y0 = Math.round(Math.min(dest[1], dest[3]) * resultScale);
            final int x1 = Math.round(Math.max(dest[0], dest[2]) * resultScale);
            final int y1 = Math.round(Math.max(dest[1], dest[3]) * resultScale);
            final boolean preserveZeroRotation = cube.getUvMap().getUvType() != UVMap.UVType.BOX && (entry.getKey() == Direction.UP || entry.getKey() == Direction.DOWN);
            final int rotations = (int) (cube.getUvMap().getUvRotation().getOrDefault(entry.getKey(), 0f) / 90f);
            for (int y = y0; y < y1; y++) {
                for (int x = x0; x < x1; x++) {
                    // u and v are measured from dest[0] and dest[1] at the pixel centre, so a
                    // reversed rectangle mirrors the sample. With scale 1 and dest x running from
                    // 8 to 16, pixel 8 gives u = (8.5 - 8) / 8 = 0.0625.
                    float u = ((x + 0.5f) / resultScale - dest[0]) / (dest[2] - dest[0]);
                    float v2 = ((y + 0.5f) / resultScale - dest[1]) / (dest[3] - dest[1]);
                    // For non-box UVs, the top and bottom faces are flipped on both axes before
                    // any rotation is applied.
                    if (preserveZeroRotation) {
                        u = 1f - u;
                        v2 = 1f - v2;
                    }
                    // Each quarter turn maps (u, v) to (v, 1 - u). For example, (0.25, 0.1)
                    // becomes (0.1, 0.75); a 270-degree rotation applies this three times.
                    for (int rotation = 0; rotation < rotations; rotation++) {
                        final float nextU = v2;
                        v2 = 1f - u;
                        u = nextU;
                    }
                    // The point is placed inside the source rectangle in model units, then scaled
                    // to image pixels and floored.
                    final int sourceX = (int) Math.floor((source[0] + u * (source[2] - source[0])) * texture.getWidth() / model.getTextureSize().getX());
                    final int sourceY = (int) Math.floor((source[1] + v2 * (source[3] - source[1])) * texture.getHeight() / model.getTextureSize().getY());
                    // Samples that land outside the source image are dropped and leave the output
                    // pixel transparent.
                    if (sourceX >= 0 && sourceY >= 0 && sourceX < texture.getWidth() && sourceY < texture.getHeight()) {
                        result.setRGB(x, y, texture.getRGB(sourceX, sourceY));
                    }
                }
            }
        }
    }

    /**
     * Only an image exactly twice as wide as it is tall (for example 64x32) is padded to a square,
     * with the original in the top half and a transparent bottom half. Any other image is returned
     * as the same object.
     */
    static BufferedImage javaHeadTexture(final BufferedImage skin) {
        final int width = skin.getWidth();
        final int height = skin.getHeight();
        if (width != height * 2) {
            return skin;
        }

        final BufferedImage result = new BufferedImage(width, width, BufferedImage.TYPE_INT_ARGB);
        result.setRGB(0, 0, width, height, skin.getRGB(0, 0, width, height, null, 0, width), 0, width);
        return result;
    }

    static int[] abgrPixels(final BufferedImage image) {
        final int width = image.getWidth();
        final int[] pixels = image.getRGB(0, 0, width, image.getHeight(), null, 0, width);
        for (int index = 0; index < pixels.length; index++) {
            // For example, 0xFF112233 becomes 0xFF332211; alpha and green keep their positions.
            final int argb = pixels[index];
            // Swap the red and blue channels
            pixels[index] = argb & 0xFF00FF00 | (argb & 0xFF) << 16 | (argb >>> 16) & 0xFF;
        }
        return pixels;
    }

    /**
     * Compares by identity first, then requires both values to be non-null and of the exact same
     * class. Images are compared by pixels, lists element by element and records component by
     * component, all recursively; anything else uses equals.
     */
    static boolean sameSkin(final Object oldValue, final Object newValue) {
        if (oldValue == newValue) {
            return true;
        }
        if (oldValue == null || newValue == null || oldValue.getClass() != newValue.getClass()) {
            return false;
        }
        if (oldValue instanceof BufferedImage oldImage) {
            return samePixels(oldImage, (BufferedImage) newValue);
        }
        if (oldValue instanceof List<?> oldList) {
            final List<?> newList = (List<?>) newValue;
            if (oldList.size() != newList.size()) {
                return false;
            }
            for (int index = 0; index < oldList.size(); index++) {
                if (!sameSkin(oldList.get(index), newList.get(index))) {
                    return false;
                }
            }
            return true;
        }
        if (oldValue instanceof Record) {
            for (RecordComponent component : oldValue.getClass().getRecordComponents()) {
                try {
                    // Both accessors come from the old value's class, which is valid because the
                    // classes were checked to be identical. A reflective failure counts as
                    // different.
                    if (!sameSkin(component.getAccessor().invoke(oldValue), component.getAccessor().invoke(newValue))) {
                        return false;
                    }
                } catch (IllegalAccessException | InvocationTargetException ignored) {
                    return false;
                }
            }
            return true;
        }
        return Objects.equals(oldValue, newValue);
    }

    /**
     * Reads one row at a time into two reused buffers and compares default ARGB values, so images
     * with different storage formats but equal colours compare as equal.
     */
    private static boolean samePixels(final BufferedImage oldImage, final BufferedImage newImage) {
        if (oldImage.getWidth() != newImage.getWidth() || oldImage.getHeight() != newImage.getHeight()) {
            return false;
        }
        final int width = oldImage.getWidth();
        final int[] oldPixels = new int[width];
        final int[] newPixels = new int[width];
        for (int y = 0; y < oldImage.getHeight(); y++) {
            oldImage.getRGB(0, y, width, 1, oldPixels, 0, width);
            newImage.getRGB(0, y, width, 1, newPixels, 0, width);
            if (!Arrays.equals(oldPixels, newPixels)) {
                return false;
            }
        }
        return true;
    }
}
