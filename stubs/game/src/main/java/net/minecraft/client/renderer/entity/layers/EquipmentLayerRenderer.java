// Stand-in for the game's client class EquipmentLayerRenderer (plain).
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;

public class EquipmentLayerRenderer {
    /**
     * Empty here; the game's method submits the equipment's layer models for rendering.
     */
    public <S> void renderLayers(final EquipmentClientInfo.LayerType layerType, final ResourceKey<?> asset, final Model<? super S> model, final S state, final ItemStack stack, final PoseStack poses, final SubmitNodeCollector nodes, final int light, final int outlineColor) {
    }
}
