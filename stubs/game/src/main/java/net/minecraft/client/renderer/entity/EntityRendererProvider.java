// Stand-in for the game's client class EntityRendererProvider (plain).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /**
     * Carries five services; the game's context also holds others, such as the resource manager
     * and the block and map renderers.
     */
    class Context {
        private final EntityRenderDispatcher entityRenderDispatcher;
        private final ItemModelResolver itemModelResolver;
        private final EntityModelSet modelSet;
        private final EquipmentLayerRenderer equipmentRenderer;
        private final Font font;

        public Context(final EntityRenderDispatcher entityRenderDispatcher, final ItemModelResolver itemModelResolver, final EntityModelSet modelSet, final EquipmentLayerRenderer equipmentRenderer, final Font font) {
            this.entityRenderDispatcher = entityRenderDispatcher;
            this.itemModelResolver = itemModelResolver;
            this.modelSet = modelSet;
            this.equipmentRenderer = equipmentRenderer;
            this.font = font;
        }

        public EntityRenderDispatcher getEntityRenderDispatcher() {
            return this.entityRenderDispatcher;
        }

        public ItemModelResolver getItemModelResolver() {
            return this.itemModelResolver;
        }

        public EntityModelSet getModelSet() {
            return this.modelSet;
        }

        public EquipmentLayerRenderer getEquipmentRenderer() {
            return this.equipmentRenderer;
        }

        public Font getFont() {
            return this.font;
        }

        public ModelPart bakeLayer(final ModelLayerLocation layer) {
            return this.modelSet.bakeLayer(layer);
        }
    }
}
