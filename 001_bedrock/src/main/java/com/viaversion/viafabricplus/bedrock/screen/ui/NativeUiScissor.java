package com.viaversion.viafabricplus.bedrock.screen.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Clips later drawing to a layout rect; the caller ends it with graphics.disableScissor(). */
public final class NativeUiScissor {
    private NativeUiScissor() {
    }

    public static void enable(final GuiGraphicsExtractor graphics, final NativeUiLayout.Rect clip) {
        // Outward rounding keeps partly covered edge pixels; an empty clip stays empty.
        final int x0 = (int) Math.floor(clip.x());
        final int y0 = (int) Math.floor(clip.y());
        graphics.enableScissor(x0, y0, Math.max(x0, (int) Math.ceil(clip.x() + clip.width())),
            Math.max(y0, (int) Math.ceil(clip.y() + clip.height())));
    }
}
