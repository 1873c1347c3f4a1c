// Stand-in for the game's class net.minecraft.world.entity.EntityType.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;

public class EntityType<T extends Entity> {
    private final String id;
    private final EntityDimensions dimensions;

    public EntityType(final String id, final EntityDimensions dimensions) {
        this.id = id;
        this.dimensions = dimensions;
    }

    public String id() {
        return this.id;
    }

    public EntityDimensions getDimensions() {
        return this.dimensions;
    }

    public float getWidth() {
        return this.dimensions.width();
    }

    public float getHeight() {
        return this.dimensions.height();
    }

    /**
     * Always puts in the minecraft namespace, while the game builds this key from the type's own
     * registry namespace and path.
     */
    public String getDescriptionId() {
        return "entity.minecraft." + this.id;
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public String toString() {
        return this.id;
    }
}
