// Stand-in for the game's client class ItemStackRenderState (plain).
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Arrays;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.world.item.ItemDisplayContext;
import org.jspecify.annotations.Nullable;

public class ItemStackRenderState {
    ItemDisplayContext displayContext = ItemDisplayContext.NONE;
    private int activeLayerCount;
    private LayerRenderState[] layers = {new LayerRenderState()};

    public void clear() {
        this.displayContext = ItemDisplayContext.NONE;
        for (int i = 0; i < this.activeLayerCount; i++) this.layers[i].clear();
        this.activeLayerCount = 0;
    }

    public void setDisplayContext(final ItemDisplayContext displayContext) {
        this.displayContext = displayContext;
    }

    public boolean isEmpty() {
        return this.activeLayerCount == 0;
    }

    public boolean usesBlockLight() {
        for (int i = 0; i < this.activeLayerCount; i++) {
            if (this.layers[i].usesBlockLight) return true;
        }
        return false;
    }

    public LayerRenderState newLayer() {
        if (this.activeLayerCount == this.layers.length) {
            this.layers = Arrays.copyOf(this.layers, this.layers.length * 2);
            for (int i = this.activeLayerCount; i < this.layers.length; i++) this.layers[i] = new LayerRenderState();
        }
        return this.layers[this.activeLayerCount++];
    }

    public void submit(final PoseStack poses, final SubmitNodeCollector nodes, final int light, final int overlay, final int outlineColor) {
        for (int i = 0; i < this.activeLayerCount; i++) this.layers[i].submit(poses, nodes, light, overlay, outlineColor);
    }

    public class LayerRenderState {
        private ItemTransform itemTransform = ItemTransform.NO_TRANSFORM;
        private ItemQuads quads = ItemQuads.EMPTY;
        private boolean usesBlockLight;
        private @Nullable RenderType renderType;

        public void clear() {
            this.itemTransform = ItemTransform.NO_TRANSFORM;
            this.quads = ItemQuads.EMPTY;
            this.usesBlockLight = false;
            this.renderType = null;
        }

        public void setQuads(final ItemQuads quads) {
            this.quads = quads;
        }

        public void setItemTransform(final ItemTransform transform) {
            this.itemTransform = transform;
        }

        public void setUsesBlockLight(final boolean usesBlockLight) {
            this.usesBlockLight = usesBlockLight;
        }

        public void submit(final PoseStack poses, final SubmitNodeCollector nodes, final int light, final int overlay, final int outlineColor) {
            // Unlike the game, the stored item transform is never applied to the pose stack, and
            // no tints, foil or special renderer are passed.
            if (this.renderType != null) nodes.submitItem(poses, ItemStackRenderState.this.displayContext, light, overlay, outlineColor, this.quads, this.renderType);
        }
    }
}
