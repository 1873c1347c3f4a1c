// Stand-in for the game's client class ItemModelResolver (plain).
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public class ItemModelResolver {
    public void updateForTopItem(final ItemStackRenderState output, final ItemStack item, final ItemDisplayContext displayContext, final @Nullable Level level, final @Nullable Entity owner, final int seed) {
        output.clear();
        if (!item.isEmpty()) {
            output.setDisplayContext(displayContext);
            // Adds one blank layer instead of resolving the item's model as the game does.
            output.newLayer();
        }
    }

    public void updateForLiving(final ItemStackRenderState output, final ItemStack item, final ItemDisplayContext displayContext, final LivingEntity entity) {
        this.updateForTopItem(output, item, displayContext, entity.level(), entity, entity.getId() + displayContext.ordinal());
    }
}
