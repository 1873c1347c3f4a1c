package com.viaversion.viafabricplus.bedrock.screen;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockCharacterProfiles;
import com.viaversion.viafabricplus.bedrock.visual.BedrockImageCache;
import com.viaversion.viafabricplus.screen.base.VFPScreen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.NonNull;

/**
 * Shows one wardrobe emote large: its picture from the catalog, its name and whether it can be
 * used or what it costs.
 */
public final class BedrockEmotePreviewScreen extends VFPScreen {
    private final BedrockCharacterProfiles.WardrobeItem emote;

    public BedrockEmotePreviewScreen(final BedrockCharacterProfiles.WardrobeItem emote) {
        super(Component.literal(emote.name()), true);
        this.emote = emote;
    }

    @Override
    public void renderTitle(final GuiGraphicsExtractor graphics) {
        BedrockScreenLayout.title(graphics, this.font, this.width, this.title);
    }

    @Override
    public void extractRenderState(final @NonNull GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        final int top = BedrockScreenLayout.TOP_BAR + 4;
        final int bottom = BedrockScreenLayout.statusTop(this.height, false) - BedrockScreenLayout.GAP;
        // The picture is square and as large as the free area allows.
        final int size = Math.max(0, Math.min(this.width - BedrockScreenLayout.MARGIN * 2, bottom - top));
        final int left = (this.width - size) / 2;
        BedrockScreenLayout.panel(graphics, left, top, size, size);
        if (!this.emote.thumbnailUrl().isBlank()) BedrockImageCache.drawRemote(graphics, this.emote.thumbnailUrl(), left + 1, top + 1, size - 2, size - 2);
        // Free emotes say they are available; others show what buying would cost.
        BedrockScreenLayout.status(graphics, this.font, this.width, this.height, false, this.emote.canEquip()
            ? Component.translatable("bedrock_character_slots.viafabricplus.emote_available")
            : Component.translatable("bedrock_character_slots.viafabricplus.buy_explanation", this.emote.price()));
    }
}
