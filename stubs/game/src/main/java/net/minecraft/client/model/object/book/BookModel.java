// Stand-in for the game's client class BookModel (plain).
package net.minecraft.client.model.object.book;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderTypes;

/**
 * Only resets the pose; the game turns the covers and pages from State.
 */
public class BookModel extends Model<BookModel.State> {
    public BookModel(final ModelPart root) {
        super(root, RenderTypes::entitySolid);
    }

    public record State(float animationPos, float pageFlip1, float pageFlip2, float open) {
    }
}
