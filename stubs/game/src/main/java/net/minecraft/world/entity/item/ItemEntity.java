// Stand-in for the game's class net.minecraft.world.entity.item.ItemEntity.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity implements ItemOwner {
    /**
     * This uses Math.random, not the entity's own random source as the game does.
     */
    public final float bobOffs = (float) (Math.random() * Math.PI * 2.0);
    private ItemStack item = ItemStack.EMPTY;
    private int age;

    public ItemEntity(final EntityType<? extends ItemEntity> type, final Level level) {
        super(type, level);
    }

    public ItemStack getItem() {
        return this.item;
    }

    public void setItem(final ItemStack item) {
        this.item = item;
    }

    public int getAge() {
        return this.age;
    }
}
