// Stand-in for the game's client class HumanoidArmorLayer (plain).
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;

public class HumanoidArmorLayer {
    public static boolean shouldRender(final ItemStack stack, final EquipmentSlot slot) {
        final Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        // Unlike the game's method, ignores whether the equippable has an asset id.
        return equippable != null && equippable.slot() == slot;
    }
}
