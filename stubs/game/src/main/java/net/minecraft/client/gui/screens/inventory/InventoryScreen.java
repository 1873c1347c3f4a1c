// Stand-in for the game's client class InventoryScreen (plain): only its static entity preview.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.LivingEntity;

public class InventoryScreen {
    public static void extractEntityInInventoryFollowsMouse(final GuiGraphicsExtractor graphics, final int x0, final int y0, final int x1, final int y1,
                                                            final int size, final float offsetY, final float mouseX, final float mouseY, final LivingEntity entity) {
    }
}
