// Stand-in for the game's client class FaceBakery (plain): bakes one face of a model element into a quad.
package net.minecraft.client.resources.model.cuboid;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class FaceBakery {
    public static BakedQuad bakeQuad(final Vector3fc from, final Vector3fc to, final CuboidFace face, final TextureAtlasSprite sprite, final Direction facing, final boolean shade, final int lightEmission) {
        final int axis = facing.getAxis().ordinal();
        final int first = axis == 0 ? 1 : 0;
        final int second = axis == 2 ? 1 : 2;
        final float plane = facing.getAxisDirection() == Direction.AxisDirection.POSITIVE ? to.get(axis) : from.get(axis);
        final Vector3fc[] corners = new Vector3fc[4];
        for (int i = 0; i < 4; i++) {
            final Vector3f corner = new Vector3f();
            corner.setComponent(axis, plane);
            corner.setComponent(first, i < 2 ? from.get(first) : to.get(first));
            corner.setComponent(second, i == 0 || i == 3 ? from.get(second) : to.get(second));
            corners[i] = corner;
        }
        // Packs every UV as zero and applies no rotation or model transform; the game's baker
        // computes sprite UVs and rotates the corners.
        return new BakedQuad(corners[0], corners[1], corners[2], corners[3], 0L, 0L, 0L, 0L, facing, new BakedQuad.MaterialInfo(sprite, face.tintIndex(), lightEmission, shade));
    }
}
