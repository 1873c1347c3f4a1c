// Stand-in for the game's client class GuiItemAtlas (plain).
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.item.ItemStackRenderState;

public class GuiItemAtlas {
    private final Lighting lighting = new Lighting();

    private void drawToSlot(final ItemStackRenderState item, final PoseStack poses, final int x, final int y, final int size) {
        // Sets lighting only; the item is never drawn.
        this.lighting.setupFor(item.usesBlockLight() ? Lighting.Entry.ITEMS_3D : Lighting.Entry.ITEMS_FLAT);
    }
}
