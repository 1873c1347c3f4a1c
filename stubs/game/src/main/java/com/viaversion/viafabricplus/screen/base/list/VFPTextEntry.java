// Stand-in for the host mod's list entry that shows one line of text.
package com.viaversion.viafabricplus.screen.base.list;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class VFPTextEntry extends VFPListEntry {
    private final Component text;

    public VFPTextEntry(final Component text) {
        this.text = text;
    }

    @Override
    public Component getNarration() {
        return this.text;
    }

    @Override
    public void mappedRender(final GuiGraphicsExtractor graphics, final int entryWidth, final int entryHeight) {
        final Font font = Minecraft.getInstance().font;
        graphics.centeredText(font, this.text, entryWidth / 2, (entryHeight - font.lineHeight) / 2, -1);
    }
}
