// Stand-in for the host mod's list entry: draws its content in coordinates relative to its own row.
package com.viaversion.viafabricplus.screen.base.list;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ObjectSelectionList;

public abstract class VFPListEntry extends ObjectSelectionList.Entry<VFPListEntry> {

    /**
     * Draws the row with (0, 0) at its top left corner.
     */
    public abstract void mappedRender(GuiGraphicsExtractor graphics, int entryWidth, int entryHeight);

    @Override
    public void extractContent(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final boolean hovered, final float partialTick) {
        graphics.pose().pushMatrix();
        graphics.pose().translate(this.getContentX(), this.getContentY());
        try {
            this.mappedRender(graphics, this.getContentWidth(), this.getContentHeight());
        } finally {
            graphics.pose().popMatrix();
        }
    }
}
