// Stand-in for the game's client class Model (plain).
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;

public abstract class Model<S> {
    protected final ModelPart root;
    protected final Function<Identifier, RenderType> renderType;
    private final List<ModelPart> allParts;

    public Model(final ModelPart root, final Function<Identifier, RenderType> renderType) {
        this.root = root;
        this.renderType = renderType;
        this.allParts = root.getAllParts();
    }

    public final RenderType renderType(final Identifier texture) {
        return this.renderType.apply(texture);
    }

    public void setupAnim(final S state) {
        this.resetPose();
    }

    public final void renderToBuffer(final PoseStack poses, final VertexConsumer vertices, final int light, final int overlay) {
        this.root.render(poses, vertices, light, overlay);
    }

    public final ModelPart root() {
        return this.root;
    }

    public final List<ModelPart> allParts() {
        return this.allParts;
    }

    public final void resetPose() {
        for (final ModelPart part : this.allParts) part.resetPose();
    }

    public static class Simple extends Model<Unit> {
        public Simple(final ModelPart root, final Function<Identifier, RenderType> renderType) {
            super(root, renderType);
        }
    }
}
